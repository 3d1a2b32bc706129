// Stand-in for com.takwolf.morsecoder, which no registry here serves. Lower-case letters, digits
// and punctuation take their international Morse codes; any other character (capitals, Chinese) is
// its code point in binary, '.' for 0 and '-' for 1, at least eight symbols long so that it never
// reads as one of those codes. Characters are split by '/'.
package com.takwolf.morsecoder

private val CODES: Map<Int, String> = (
    "a.- b-... c-.-. d-.. e. f..-. g--. h.... i.. j.--- k-.- l.-.. m-- n-. o--- p.--. q--.- r.-. " +
        "s... t- u..- v...- w.-- x-..- y-.-- z--.. 0----- 1.---- 2..--- 3...-- 4....- 5..... " +
        "6-.... 7--... 8---.. 9----. ..-.-.- ,--..-- ?..--.. '.----. !-.-.-- /-..-. (-.--. " +
        ")-.--.- &.-... :---... ;-.-.-. =-...- +.-.-. --....- _..--.- \".-..-. \$...-..- @.--.-."
    ).split(' ').associate { it[0].code to it.substring(1) }

private val CHARACTERS = CODES.entries.associate { (char, code) -> code to char }

class MorseCoder {
    fun encode(text: String): String = text.codePoints().toArray().joinToString("/") { char ->
        CODES[char] ?: Integer.toBinaryString(char).padStart(8, '0').replace('0', '.').replace('1', '-')
    }

    fun decode(morse: String): String = buildString {
        for (code in morse.split('/').filter { it.isNotEmpty() }) {
            appendCodePoint(
                if (code.length >= 8) code.replace('.', '0').replace('-', '1').toInt(2)
                else CHARACTERS[code] ?: throw IllegalArgumentException("Unknown Morse code $code")
            )
        }
    }
}
