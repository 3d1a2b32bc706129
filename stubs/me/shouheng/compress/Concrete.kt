// Adds to the served compressor 1.3.9 what LuaCoding.compressImage calls and 1.3.9 lacks:
// concrete { } with withScaleMode and withIgnoreIfSmaller. 1.3.9's Compressor strategy does the work.
package me.shouheng.compress

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import kotlin.coroutines.CoroutineContext
import me.shouheng.compress.strategy.compress.Compressor

class Concrete : Compressor() {
    fun withScaleMode(mode: Int) = setScaleMode(mode)

    fun withIgnoreIfSmaller(ignore: Boolean) = setIgnoreIfSmaller(ignore)

    /** 1.3.9 only logs a failure and gives the output file all the same: here the failure is thrown. */
    override suspend fun get(context: CoroutineContext): File {
        srcFile?.let { if (!it.isFile) throw FileNotFoundException("${it.path} is not a file") }
        return super.get(context).also { if (!it.isFile) throw IOException("No image was written to ${it.path}") }
    }
}

fun Compress.concrete(configure: (Concrete) -> Unit): Concrete = strategy(Concrete()).also(configure)
