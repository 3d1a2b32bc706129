/*
 * Exposes helpers to Lua scripts: image compression run in a coroutine that reports back through
 * Lua callbacks, edge-to-edge display, and pairs of text encoders and decoders. Most pairs turn
 * text into UTF-8 bytes, transform the bytes, and read the result back as UTF-8. The functions
 * keep no state except the shared Morse coder, which is created on first use.
 */
package com.mirono

import android.content.Intent
import android.net.Uri
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.lifecycleScope
import com.luajava.LuaFunction
import com.ralvenix.codec.Base16384
import com.takwolf.morsecoder.MorseCoder
import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import me.shouheng.compress.Compress
import me.shouheng.compress.concrete
import org.komputing.kbase58.decodeBase58
import org.komputing.kbase58.encodeToBase58String

object LuaCoding {

    /**
     * 压缩图片
     * @param mode 压缩模式 参考 ScaleMode
     * @param quality 压缩质量
     * @param input 输入文件路径
     * @param output 输出文件夹路径
     * @return context
     */
    fun compressImage(
        context: LuaActivity,
        mode: Int,
        quality: Int,
        input: String,
        output: String,
        onError: LuaFunction<*>,
        onSuccess: LuaFunction<*>,
    ) = context.also {
        // The coroutine is bound to the activity's lifecycle, so it is cancelled if the activity
        // is destroyed; the context is returned at once, before any result exists.
        it.lifecycleScope.launch {
            // A failure while building or running the compression is captured here instead of
            // escaping the coroutine; the compression itself runs on the IO dispatcher.
            val compressed = runCatching {
                val composer = Compress.with(it, File(input))
                    .setQuality(quality)
                // The mode number is passed to withScaleMode as given.
                composer.concrete {
                    it.withScaleMode(mode)
                    it.withIgnoreIfSmaller(true)
                }.get(Dispatchers.IO)
            }
            // On failure onError receives the exception message, which may be null; an exception
            // thrown by the Lua callback itself is passed to sendError.
            compressed.exceptionOrNull()?.let { exception ->
                runCatching { onError.call(exception.message) }.exceptionOrNull()?.let { e ->
                    it.sendError("compressImage error", e as Exception)
                }
            }
            if (compressed.isSuccess) {
                val file = compressed.getOrThrow()
                // The compressed file keeps its name but moves into the output folder, and the
                // copy fallback replaces any file of the same name.
                val outputFile = File(output, file.name)
                // A rename fails across storage volumes, so the file is then copied and removed.
                if (!file.renameTo(outputFile)) file.copyTo(outputFile, true).also { file.delete() }
                // 刷新图库以显示新插入的图片
                it.sendBroadcast(
                    Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.fromFile(outputFile)
                    )
                )
                // onSuccess receives the moved File object, not a path string.
                runCatching { onSuccess.call(outputFile) }.exceptionOrNull()?.let { e ->
                    it.sendError("compressImage error", e as Exception)
                }
            }
        }
    }

    fun edgeToEdge(context: LuaActivity) {
        context.enableEdgeToEdge()
    }

    /**
     * 获取md5
     */
    fun getMD5(input: String): String {
        // Each byte is masked to 0..255 before formatting, so a byte of -1 prints as ff, giving 32
        // lowercase hex characters; if no MD5 provider exists, an empty string is returned.
        return try {
            MessageDigest.getInstance("MD5").run {
                update(input.toByteArray())
                digest().joinToString("") { "%02x".format(it.toInt() and 0xFF) }
            }
        } catch (e: NoSuchAlgorithmException) {
            ""
        }
    }

    /**
     * 编码base64
     */
    @OptIn(ExperimentalEncodingApi::class)
    fun encodeToBase64(input: String): String =
        input.toByteArray().run {
            // Uses the standard alphabet with = padding.
            Base64.Default.encode(this)
        }

    /**
     * 解码base64
     */
    @OptIn(ExperimentalEncodingApi::class)
    fun decodeFromBase64(encoded: String): String =
        Base64.Default.decode(encoded).run {
            String(this)
        }


    /**
     * 编码url
     */
    fun encodeToUrl(input: String) = URLEncoder.encode(input, "UTF-8")

    /**
     * 解码url
     */
    fun decodeFromUrl(encoded: String) = URLDecoder.decode(encoded, "UTF-8")

    /**
     * 编码base58
     */
    fun encodeToBase58(input: String) = encodeToBase58String(input.toByteArray())

    /**
     * 解码base58
     */
    fun decodeFromBase58(encoded: String) = String(encoded.decodeBase58())

    /**
     * 编码unicode字符
     */
    fun encodeToUnicode(input: String) = input.toCharArray().joinToString("") {
        "\\u" + it.code.toString(16).padStart(4, '0')
    }

    /**
     * 解码unicode字符
     */
    fun decodeFromUnicode(encoded: String): String {
        val result = StringBuilder()
        var i = 0
        while (i < encoded.length) {
            if (encoded[i] == '\\' && i + 1 < encoded.length && encoded[i + 1] == 'u' && i + 5 < encoded.length) {
                val hex = encoded.substring(i + 2, i + 6)
                try {
                    val codePoint = hex.toInt(16)
                    result.append(codePoint.toChar())
                    i += 6
                } catch (e: NumberFormatException) {
                    // Text that is not valid hex is kept exactly as written, and all six
                    // characters are skipped.
                    result.append("\\u" + hex)
                    i += 6
                }
            } else {
                result.append(encoded[i])
                i++
            }
        }
        return result.toString()
    }


    /**
     * 编码 des
     */
    @OptIn(ExperimentalEncodingApi::class)
    fun encodeToDes(input: String, originKey: String) =
        SecretKeySpec(originKey.toByteArray(), "DES").run {
            // ECB with PKCS5 padding fills the input out to 8-byte blocks and uses no IV, so the
            // same input and key always give the same Base64 output; the key is originKey's UTF-8
            // bytes, so its length must suit DES.
            val cipher = Cipher.getInstance("DES/ECB/PKCS5Padding")
            cipher.init(Cipher.ENCRYPT_MODE, this)
            Base64.Default.encode(cipher.doFinal(input.toByteArray()))
        }


    /**
     * 解码 des
     */
    @OptIn(ExperimentalEncodingApi::class)
    fun decodeFromDes(encoded: String, originKey: String) =
        SecretKeySpec(originKey.toByteArray(), "DES").run {
            // Reverses encodeToDes: the Base64 text is decoded first, then decrypted with the same
            // key, and the result is read as UTF-8.
            val cipher = Cipher.getInstance("DES/ECB/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, this)
            String(cipher.doFinal(Base64.Default.decode(encoded)))
        }

    /**
     * 编码成base16384
     */
    fun encodeToBase16384(input: String) = Base16384.encodeToString(input)

    /**
     * 解码base16384
     */
    fun decodeFromBase16384(encoded: String) = Base16384.decodeFromString(encoded)

    /**
     * Built on the first Morse call and then shared by both directions.
     */
    val morseCoder by lazy {
        MorseCoder()
    }

    /**
     * 编码成morse
     */
    fun encodeToMorse(input: String) = morseCoder.encode(input)

    /**
     * 解码morse
     */
    fun decodeFromMorse(encoded: String) = morseCoder.decode(encoded)


}
