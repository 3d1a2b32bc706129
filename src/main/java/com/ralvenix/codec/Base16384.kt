/*
 * Encodes text as Base16384 and back. The encoder packs each group of up to seven bytes into a
 * Long, high byte first, and slices it into 14-bit characters. The decoder rebuilds that Long one
 * character at a time and writes its bytes out when a group ends.
 */
package com.ralvenix.codec

import java.io.ByteArrayOutputStream

/**
 * Base16384: every 7 bytes of the text's UTF-8 become 4 characters, each 0x4E00 plus 14 of the
 * bits, most significant first. A shorter last group takes as many characters as its bits need,
 * zero-padded, and then a marker 0x3D00 + n, n being how many bytes it held.
 */
object Base16384 {
    private const val FIRST = 0x4E00
    private const val MARKER = 0x3D00

    fun encodeToString(text: String): String {
        val bytes = text.toByteArray()
        val out = StringBuilder()
        for (start in bytes.indices step 7) {
            val count = minOf(7, bytes.size - start)
            var bits = 0L
            for (i in 0 until 7) {
                // For "a", 0x61 ends up at bits 48 to 55 and the six missing bytes stay zero; (8 +
                // 13) / 14 gives one character, 0x1840 + 0x4E00 = 0x6640, followed by the marker
                // 0x3D01.
                bits = bits shl 8 or (if (i < count) bytes[start + i].toLong() and 0xFF else 0L)
            }
            for (i in 0 until (count * 8 + 13) / 14) {
                out.append((FIRST + (bits shr (42 - 14 * i) and 0x3FFF).toInt()).toChar())
            }
            if (count < 7) out.append((MARKER + count).toChar())
        }
        return out.toString()
    }

    fun decodeFromString(encoded: String): String {
        val out = ByteArrayOutputStream()
        var bits = 0L
        var chars = 0
        fun flush(count: Int) {
            for (i in 0 until count) out.write((bits shr (48 - 8 * i)).toInt() and 0xFF)
            bits = 0L
            chars = 0
        }
        for (char in encoded) {
            when (char.code) {
                in FIRST..FIRST + 0x3FFF -> {
                    // A fifth character means the previous group held a full seven bytes, because
                    // a partial group ends with its marker, which resets chars.
                    if (chars == 4) flush(7)
                    bits = bits or ((char.code - FIRST).toLong() shl (42 - 14 * chars++))
                }
                in MARKER + 1..MARKER + 6 -> flush(char.code - MARKER)
                else -> throw IllegalArgumentException("'$char' is not Base16384")
            }
        }
        // A last full group carries no marker, so its bytes are written here.
        if (chars > 0) flush(7)
        return String(out.toByteArray())
    }
}
