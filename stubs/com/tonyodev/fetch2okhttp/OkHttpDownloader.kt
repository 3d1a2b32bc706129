// Stand-in for com.tonyodev.fetch2okhttp, which no registry here serves: the fetch2 stand-in's
// downloader, over the OkHttp client that it is given.
package com.tonyodev.fetch2okhttp

import com.tonyodev.fetch2.Downloader
import com.tonyodev.fetch2.Request
import java.io.File
import java.io.IOException
import okhttp3.OkHttpClient

class OkHttpDownloader(private val client: OkHttpClient) : Downloader {
    override fun download(request: Request) {
        val call = client.newCall(okhttp3.Request.Builder().url(request.url).build())
        call.execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} from ${request.url}")
            val file = File(request.file)
            file.parentFile?.mkdirs()
            // The file is always rewritten whole; Fetch2 can resume a partial download.
            file.outputStream().use { response.body!!.byteStream().copyTo(it) }
        }
    }
}
