/*
 * Tests the LuaCoding helpers under Robolectric. Each text codec is checked against a known output
 * and by a round trip over ASCII and multibyte text, and DES is checked against its key. The image
 * compressor and edgeToEdge are checked through the files and window they change. compressImage
 * reports later through the given LuaFunctions, so its test polls with waitFor.
 */
package com.mirono

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Environment
import com.luajava.LuaFunction
import java.io.File
import java.nio.file.Files
import kotlin.random.Random
import me.shouheng.compress.strategy.config.ScaleMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class LuaCodingTest {
    /**
     * The second text has CJK punctuation and an emoji outside the Basic Multilingual Plane, so a
     * codec must handle multi-byte UTF-8 and surrogate pairs.
     */
    private val texts = listOf("Hello, World 42!", "你好，世界 🌏")

    private fun assertRoundTrip(encode: (String) -> String, decode: (String) -> String) {
        for (text in texts) {
            val encoded = encode(text)
            // This fails a codec that returns its input unchanged, which would otherwise pass the
            // round trip trivially.
            assertNotEquals(text, encoded)
            assertEquals(text, decode(encoded))
        }
    }

    @Test
    fun md5() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", LuaCoding.getMD5("abc"))
        assertEquals("a7bac2239fcdcb3a067903d8077c4a07", LuaCoding.getMD5("中文"))
    }

    @Test
    fun base64() {
        assertEquals("aGVsbG8=", LuaCoding.encodeToBase64("hello"))
        assertRoundTrip(LuaCoding::encodeToBase64, LuaCoding::decodeFromBase64)
    }

    @Test
    fun url() {
        // Spaces become '+', and each UTF-8 byte of 中 becomes its own %XX, as in form encoding.
        assertEquals("a+b%26%E4%B8%AD", LuaCoding.encodeToUrl("a b&中"))
        assertRoundTrip(LuaCoding::encodeToUrl, LuaCoding::decodeFromUrl)
    }

    @Test
    fun base58() {
        assertEquals("StV1DL6CwTryKyV", LuaCoding.encodeToBase58("hello world"))
        assertRoundTrip(LuaCoding::encodeToBase58, LuaCoding::decodeFromBase58)
        // Each leading zero byte is a leading '1'.
        assertEquals("112g", LuaCoding.encodeToBase58("\u0000\u0000a"))
        assertEquals("\u0000\u0000a", LuaCoding.decodeFromBase58("112g"))
    }

    @Test
    fun unicodeEscapes() {
        assertEquals("\\u4e2d\\u0041", LuaCoding.encodeToUnicode("中A"))
        assertRoundTrip(LuaCoding::encodeToUnicode, LuaCoding::decodeFromUnicode)
        // An escape with too few hex digits, or with non-hex ones, is kept verbatim rather than
        // rejected.
        assertEquals("a\\u12", LuaCoding.decodeFromUnicode("a\\u12"))
        assertEquals("\\uZZZZ!", LuaCoding.decodeFromUnicode("\\uZZZZ!"))
    }

    @Test
    fun des() {
        assertRoundTrip({ LuaCoding.encodeToDes(it, "12345678") }, { LuaCoding.decodeFromDes(it, "12345678") })
        // Different keys must give different ciphertext, which shows that the key is actually
        // used.
        assertNotEquals(LuaCoding.encodeToDes("text", "12345678"), LuaCoding.encodeToDes("text", "87654321"))
    }

    @Test
    fun base16384() {
        assertRoundTrip(LuaCoding::encodeToBase16384, LuaCoding::decodeFromBase16384)
        // One byte: 0x61 in the top bits of one character, then the marker for a 1-byte group.
        assertEquals("\u6640\u3d01", LuaCoding.encodeToBase16384("a"))
        // Groups of 7 bytes take 4 characters; every shorter last group has its marker.
        for (length in 1..15) {
            val text = "abcdefghijklmno".take(length)
            val encoded = LuaCoding.encodeToBase16384(text)
            // For 10 letters: 10 / 7 * 4 = 4 characters, (3 * 8 + 13) / 14 = 2 for the remaining 3
            // bytes, plus 1 marker, 7 in all. Exactly 7 letters give 4.
            assertEquals(length / 7 * 4 + (length % 7 * 8 + 13) / 14 + if (length % 7 > 0) 1 else 0, encoded.length)
            assertEquals(text, LuaCoding.decodeFromBase16384(encoded))
        }
    }

    @Test
    fun morse() {
        assertEquals(".../---/...", LuaCoding.encodeToMorse("sos"))
        assertRoundTrip(LuaCoding::encodeToMorse, LuaCoding::decodeFromMorse)
    }

    @Test
    fun compressImage() {
        val activity = Robolectric.buildActivity(LuaActivity::class.java).setup().get()
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED) // the compressor's cache is there
        val folder = Files.createTempDirectory("compress").toFile()
        val input = File(folder, "photo.jpg")
        val random = Random(1)
        // Random pixels keep a quality-100 JPEG large, so a smaller output shows that the
        // compressor really recompressed it.
        val bitmap = Bitmap.createBitmap(IntArray(1600 * 1200) { random.nextInt() }, 1600, 1200, Bitmap.Config.ARGB_8888)
        input.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        val output = File(folder, "out").apply { mkdirs() }
        val results = mutableListOf<Any?>()
        val onError = LuaFunction { results += "error: ${it[0]}" }
        val onSuccess = LuaFunction { results += it[0] }

        LuaCoding.compressImage(activity, ScaleMode.SCALE_LARGER, 60, input.path, output.path, onError, onSuccess)
        waitFor { results.isNotEmpty() }
        val compressed = results.single() as File
        assertEquals(output, compressed.parentFile)
        assertTrue(compressed.length() in 1 until input.length())
        // Compression ends by asking the media scanner to index the new file, which shows up here
        // as the last broadcast.
        val scan = shadowOf(activity.application).broadcastIntents.last()
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.action)
        assertEquals(compressed.path, scan.data!!.path)

        results.clear()
        // A missing input must come back through onError, with its path in the message, rather
        // than through onSuccess.
        LuaCoding.compressImage(activity, ScaleMode.SCALE_LARGER, 60, "$folder/missing.jpg", output.path, onError, onSuccess)
        waitFor { results.isNotEmpty() }
        assertTrue(results.single().toString().startsWith("error: ") && "missing.jpg" in results.single().toString())
    }

    @Test
    fun edgeToEdge() {
        val activity = Robolectric.buildActivity(LuaActivity::class.java).setup().get()
        // A fresh activity fits its decor to the system windows; edgeToEdge must turn that off and
        // make the status bar transparent.
        assertTrue(activity.window.decorFitsSystemWindows())
        LuaCoding.edgeToEdge(activity)
        assertFalse(activity.window.decorFitsSystemWindows())
        assertEquals(Color.TRANSPARENT, activity.window.statusBarColor)
    }
}
