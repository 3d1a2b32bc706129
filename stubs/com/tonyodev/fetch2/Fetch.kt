// Stand-in for com.tonyodev.fetch2, which no registry here serves: a download queue that hands each
// request to the configured downloader on its own thread, at most the concurrent limit at once, the
// higher priority first and otherwise in the order queued.
package com.tonyodev.fetch2

import android.content.Context
import android.util.Log
import java.net.URL
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

enum class Priority { NORMAL, HIGH }

enum class NetworkType { ALL }

class Request(val url: String, val file: String) {
    var priority = Priority.NORMAL
    var networkType = NetworkType.ALL
}

/** Moves the bytes at a request's URL into its file. */
interface Downloader {
    fun download(request: Request)
}

class FetchConfiguration private constructor(val concurrentLimit: Int, val downloader: Downloader) {
    class Builder(context: Context) {
        private var concurrentLimit = 1
        private lateinit var downloader: Downloader

        fun setDownloadConcurrentLimit(limit: Int) = apply { concurrentLimit = limit }

        fun setHttpDownloader(downloader: Downloader) = apply { this.downloader = downloader }

        /**
         * Without setHttpDownloader this throws, the lateinit being unset; Fetch2 falls back to
         * its HttpURLConnection downloader.
         */
        fun build() = FetchConfiguration(concurrentLimit, downloader)
    }
}

interface Fetch {
    /** Queues the request and returns: func gets it once queued, func2 the error if it cannot be. */
    fun enqueue(request: Request, func: ((Request) -> Unit)?, func2: ((Throwable) -> Unit)?): Fetch

    object Impl {
        fun getInstance(configuration: FetchConfiguration): Fetch = DownloadQueue(configuration)
    }
}

private class DownloadQueue(private val configuration: FetchConfiguration) : Fetch {
    private val queued = AtomicLong()
    private val executor = configuration.concurrentLimit.let { limit ->
        ThreadPoolExecutor(limit, limit, 0, TimeUnit.MILLISECONDS, PriorityBlockingQueue()) { task ->
            Thread(task, "fetch").apply { isDaemon = true }
        }
    }

    override fun enqueue(request: Request, func: ((Request) -> Unit)?, func2: ((Throwable) -> Unit)?): Fetch {
        // A bad URL reaches func2 as a Throwable; Fetch2 gives that callback its own Error value.
        runCatching { URL(request.url) }.onFailure { func2?.invoke(it); return this }
        executor.execute(Download(request, queued.getAndIncrement()))
        func?.invoke(request)
        return this
    }

    private inner class Download(val request: Request, val order: Long) : Runnable, Comparable<Download> {
        override fun run() {
            // Failures are only logged; Fetch2 reports them to its listeners' onError.
            runCatching { configuration.downloader.download(request) }
                .onFailure { Log.w("Fetch", "Download of ${request.url} failed", it) }
        }

        override fun compareTo(other: Download) =
            compareValuesBy(this, other, { -it.request.priority.ordinal }, { it.order })
    }
}
