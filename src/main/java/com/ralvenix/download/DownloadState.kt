package com.ralvenix.download

import java.io.File

/**
 * 定义下载过程中的所有可能状态。
 */
sealed class DownloadState {
    /** 初始闲置状态，可用于UI显示初始文本。*/
    object Idle : DownloadState()

    /** 下载进行中。*/
    data class InProgress(val progress: Int, val downloadedBytes: Long, val totalBytes: Long, val speed: String) : DownloadState()

    /** 下载成功完成。*/
    data class Success(val file: File) : DownloadState()

    /** 下载失败。*/
    data class Failure(val errorType: ErrorType, val throwable: Throwable) : DownloadState()

    /** 下载被取消。*/
    object Canceled : DownloadState()
}
