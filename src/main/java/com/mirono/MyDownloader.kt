/*
 * Queues file downloads through the Fetch library, which sends its requests with a default OkHttp
 * client; the constructor builds one Fetch instance and each call to new adds one request to it.
 */
package com.mirono

import android.content.Context

import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchConfiguration
import com.tonyodev.fetch2.NetworkType
import com.tonyodev.fetch2.Priority
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2okhttp.OkHttpDownloader

import okhttp3.OkHttpClient

class MyDownloader(context: Context) {
    private var fetch: Fetch

    init {
         val client = OkHttpClient.Builder()
             .build()
         val fetchConfiguration = FetchConfiguration.Builder(context)
            .setDownloadConcurrentLimit(10)
            .setHttpDownloader(OkHttpDownloader(client))
            .build()
         fetch = Fetch.Impl.getInstance(fetchConfiguration)
    }

    fun new(url: String, path: String) {
        // The file at url is saved to path at high priority and may download on any network type.
        val request = Request(url, path)
        request.priority = Priority.HIGH
        request.networkType = NetworkType.ALL
        fetch.enqueue(
            request,
            {
            },
            {
            })
    }


}
