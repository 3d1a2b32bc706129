package com.ralvenix.download

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object DownloadManager {

    // OkHttpClient 全局单例
    private val okHttpClient = OkHttpClient.Builder()
        .build()

    // 使用一个专用的协程作用域来管理所有下载任务
    private val downloadScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // 存储正在运行的下载任务，以URL为键，方便取消
    private val downloadJobs = ConcurrentHashMap<String, Job>()

    /**
     * 开始一个下载任务
     *
     * @param url 文件的URL
     * @param fileName 本地保存的文件名
     * @param directoryPath 本地保存的目录路径
     * @param listener 用于接收状态更新的回调
     */
    fun download(
        url: String,
        fileName: String,
        directoryPath: String,
        listener: (DownloadState) -> Unit
    ) {
        // Only one job per URL. Later calls are ignored until the job's finally block removes the
        // entry; a job runs only once it holds the entry.
        if (downloadJobs.containsKey(url)) {
            println("Task for $url is already running.")
            return
        }

        val job = downloadScope.launch(start = CoroutineStart.LAZY) {
            val destinationFile = File(directoryPath, fileName)

            try {
                // 发送 HEAD 请求获取文件元数据
                val headRequest = Request.Builder().url(url).head().build()
                val headResponse = okHttpClient.newCall(headRequest).execute()

                if (!headResponse.isSuccessful) {
                    headResponse.close()
                    throw IOException("HEAD request failed: ${headResponse.code}")
                }

                // -1 marks an unknown size, and every later size check tests for it.
                val totalBytesFromServer = headResponse.header("Content-Length")?.toLongOrNull() ?: -1L
                val isResumable = headResponse.header("Accept-Ranges") == "bytes"
                headResponse.close() // HEAD 请求完成

                // 检查本地文件
                var downloadedBytes = 0L
                if (destinationFile.exists()) {
                    if (isResumable) {
                        downloadedBytes = destinationFile.length()
                        // A local file longer than the server's size cannot be a prefix of it, so
                        // the download restarts from zero.
                        if (totalBytesFromServer != -1L && downloadedBytes > totalBytesFromServer) {
                            destinationFile.delete()
                            downloadedBytes = 0L
                        }
                    } else {
                        // Without byte ranges the server resends from the first byte, so a partial
                        // file is deleted rather than appended to.
                        destinationFile.delete()
                        downloadedBytes = 0L
                    }
                }

                // The file is already complete, so no GET request is sent.
                if (totalBytesFromServer != -1L && downloadedBytes == totalBytesFromServer) {
                    dispatchState(listener, DownloadState.Success(destinationFile))
                    return@launch // 任务完成，直接返回
                }

                // 发起真正的下载请求
                val requestBuilder = Request.Builder().url(url)
                if (isResumable && downloadedBytes > 0) {
                    requestBuilder.header("RANGE", "bytes=$downloadedBytes-")
                }
                val request = requestBuilder.build()

                // 执行请求并处理响应 (循环检查 coroutineContext.isActive)
                val response = okHttpClient.newCall(request).execute()
                // Only a 206 answer continues the bytes on disk; a 200 answer carries the whole file,
                // which replaces them.
                handleResponse(response, destinationFile, if (response.code == 206) downloadedBytes else 0L, totalBytesFromServer, listener)

            } catch (e: Exception) {
                // Cancellation arrives as a CancellationException and is reported as Canceled, not
                // as a failure.
                if (e is CancellationException) {
                    // 捕获取消异常，并通知 UI
                    withContext(NonCancellable) { dispatchState(listener, DownloadState.Canceled) }
                } else {
                    val errorType =
                        if (e is IOException) ErrorType.NETWORK_ERROR else ErrorType.UNKNOWN_ERROR
                    dispatchState(listener, DownloadState.Failure(errorType, e))
                }
            } finally {
                // 任务结束后，从Map中移除
                downloadJobs.remove(url)
            }
        }
        // 存储任务以便取消
        if (downloadJobs.putIfAbsent(url, job) == null) job.start() else job.cancel()
    }

    // 处理网络响应和文件写入
    private suspend fun handleResponse(
        response: Response,
        targetFile: File,
        downloadedBytes: Long,
        totalBytesFromServer: Long,
        listener: (DownloadState) -> Unit
    ) {
        if (!response.isSuccessful) {
            response.close()
            throw IOException("Request failed: ${response.code}")
        }

        val body = response.body ?: throw IOException("Response body is null")
        // With no Content-Length from HEAD, the body length covers only the remaining range, so
        // the bytes on disk are added back. For example, 4000 bytes on disk and a 6000-byte body
        // give 10000. With no length anywhere, this is -1 and progress is reported as -1.
        val totalBytes = if (totalBytesFromServer != -1L) totalBytesFromServer else if (body.contentLength() != -1L) body.contentLength() + downloadedBytes else -1L
        var reading = false

        try {
            // With bytes on disk the file is opened in append mode, so new bytes land after the ones
            // already counted in downloadedBytes; otherwise it is rewritten from the start.
            body.byteStream().use { inputStream ->
                FileOutputStream(targetFile, downloadedBytes > 0).use { fileOutputStream ->
                    val buffer = ByteArray(8 * 1024)
                    var bytesRead: Long
                    var totalBytesWritten = downloadedBytes
                    var lastEmitTime = System.currentTimeMillis()
                    // Speed starts from the resumed offset, so the first reading counts only this
                    // session's bytes.
                    var bytesAtLastEmit = downloadedBytes

                    // 在循环中检查协程是否已取消
                    while (coroutineContext.isActive) {
                        // read returns -1 at end of stream. Cancellation is only seen between
                        // reads, when the loop condition is rechecked.
                        reading = true
                        bytesRead = inputStream.read(buffer).toLong()
                        reading = false
                        if (bytesRead == -1L) {
                            break // 下载完成
                        }

                        fileOutputStream.write(buffer, 0, bytesRead.toInt())
                        totalBytesWritten += bytesRead

                        // 实时计算并定期更新进度
                        val currentTime = System.currentTimeMillis()
                        val timeElapsed = currentTime - lastEmitTime

                        // 每隔500毫秒或下载完成时，更新一次状态
                        if (timeElapsed > 500 || totalBytesWritten == totalBytes) {
                            // Integer division floors the percentage: 2500 of 10000 gives 25. The
                            // totalBytes > 0 guard avoids dividing by zero.
                            val progress = if (totalBytes > 0) {
                                (totalBytesWritten * 100 / totalBytes).toInt()
                            } else {
                                -1 // 大小未知
                            }

                            // 计算速度
                            val bytesChange = totalBytesWritten - bytesAtLastEmit
                            // For example, 512000 bytes over 500 ms gives 1024000 B/s, shown as
                            // "1000.00 KB/s".
                            val speedBps = calculateSpeed(bytesChange, timeElapsed)
                            val speedFormatted = formatSpeed(speedBps)

                            // 发送包含速度的进度更新
                            dispatchState(
                                listener,
                                DownloadState.InProgress(
                                    progress,
                                    totalBytesWritten,
                                    totalBytes,
                                    speedFormatted
                                )
                            )

                            // 重置计时器和字节计数
                            lastEmitTime = currentTime
                            bytesAtLastEmit = totalBytesWritten
                        }
                    }
                }
            }
            dispatchState(listener, DownloadState.Success(targetFile))
        } catch (e: IOException) {
            // A failed read is rethrown for the job's catch to report as a network error. A failed
            // write is reported here, once, as a disk error.
            if (reading) throw e
            val diskError = IOException("Failed to write to disk", e)
            dispatchState(listener, DownloadState.Failure(ErrorType.DISK_IO_ERROR, diskError))
        }
    }

    /**
     * 取消一个指定的下载任务
     */
    fun cancel(url: String) {
        downloadJobs[url]?.cancel()
    }

    /**
     * 将状态更新发送到主线程
     */
    private suspend fun dispatchState(
        listener: (DownloadState) -> Unit,
        state: DownloadState
    ) {
        // The listener always runs on the Main dispatcher, which must exist at runtime.
        withContext(Dispatchers.Main) {
            listener(state)
        }
    }

    private fun calculateSpeed(bytes: Long, timeMillis: Long): Double {
        // A zero interval yields 0.0 instead of dividing by zero.
        return if (timeMillis > 0) bytes / (timeMillis / 1000.0) else 0.0 // 返回 bytes/sec
    }

    private fun formatSpeed(bytesPerSecond: Double): String {
        return when {
            bytesPerSecond < 1024 -> "%.2f B/s".format(bytesPerSecond)
            bytesPerSecond < 1024 * 1024 -> "%.2f KB/s".format(bytesPerSecond / 1024)
            else -> "%.2f MB/s".format(bytesPerSecond / (1024 * 1024))
        }
    }
}
