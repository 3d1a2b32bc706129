// Stand-in for org.komputing.kbase58, which no registry here serves: Base58 with the Bitcoin
// alphabet, each leading zero byte written as '1'.
package org.komputing.kbase58

import java.math.BigInteger

private const val ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"
private val BASE = BigInteger.valueOf(58)

fun encodeToBase58String(input: ByteArray): String {
    val out = StringBuilder()
    var number = BigInteger(1, input)
    while (number.signum() > 0) {
        val (quotient, remainder) = number.divideAndRemainder(BASE)
        out.append(ALPHABET[remainder.toInt()])
        number = quotient
    }
    repeat(input.takeWhile { it == 0.toByte() }.size) { out.append('1') }
    return out.reverse().toString()
}

fun String.decodeBase58(): ByteArray {
    var number = BigInteger.ZERO
    for (char in this) {
        val digit = ALPHABET.indexOf(char)
        require(digit >= 0) { "'$char' is not a Base58 digit" }
        number = number * BASE + BigInteger.valueOf(digit.toLong())
    }
    // toByteArray may lead with a sign byte; the leading zero bytes are the leading '1's.
    val magnitude = number.toByteArray().dropWhile { it == 0.toByte() }
    return ByteArray(takeWhile { it == '1' }.length) + magnitude
}
