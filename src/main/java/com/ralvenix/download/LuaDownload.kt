/*
 * Passes Lua download and cancel calls through to DownloadManager, turning each DownloadState it
 * reports into a string-keyed map for the Lua function. The "state" key names the case, and the
 * other keys depend on it. cancelDownload hands only the URL to DownloadManager.cancel.
 */
package com.ralvenix.download

import com.luajava.LuaFunction

/**
 * 一个只负责调用DownloadManager的极简桥梁。
 */
object LuaDownload {
    /**
     * Lua调用的启动下载方法。
     * 它会将状态作为一个原始的 Map<String, Any> 传回给Lua回调。
     */
    @JvmStatic
    fun startDownload(
        url: String,
        fileName: String,
        directoryPath: String,
        luaCallback: LuaFunction<*>
    ) {
        // This lambda runs for each state DownloadManager reports, and it builds a new map every
        // time.
        DownloadManager.download(url, fileName, directoryPath) { state ->
            val payload = hashMapOf<String, Any>()
            // Every DownloadState subtype has its own branch, so each payload carries a "state"
            // key.
            when (state) {
                is DownloadState.InProgress -> {
                    payload["state"] = "progress"
                    payload["progress"] = state.progress
                    payload["downloaded"] = state.downloadedBytes
                    payload["total"] = state.totalBytes
                    payload["speed"] = state.speed
                }
                is DownloadState.Success -> {
                    payload["state"] = "success"
                    // The File is sent as its absolute path string, so Lua gets a plain value.
                    payload["file"] = state.file.absolutePath
                }
                is DownloadState.Failure -> {
                    payload["state"] = "failure"
                    // The enum constant name is sent as text, for example "NETWORK_ERROR".
                    payload["error"] = state.errorType.name
                    // A throwable can have a null message, so a fixed text takes its place.
                    payload["message"] = state.throwable.message ?: "Unknown error"
                }
                is DownloadState.Canceled -> {
                    payload["state"] = "canceled"
                }
                is DownloadState.Idle -> {
                    payload["state"] = "idle"
                }
            }
            // 回调中的异常被忽略
            try {
                // If the Lua function throws, the exception goes no further than this lambda.
                luaCallback.call(payload)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Lua调用的取消下载方法。
     */
    @JvmStatic
    fun cancelDownload(url: String) {
        DownloadManager.cancel(url)
    }
}
