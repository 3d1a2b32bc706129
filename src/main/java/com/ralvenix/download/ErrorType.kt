package com.ralvenix.download

/**
 * 定义下载错误的类型，以便于进行程序化的错误处理。
 */
enum class ErrorType {
    /** 网络连接问题，如无网络、DNS解析失败、连接超时等。*/
    NETWORK_ERROR,

    /** 存储问题，如磁盘空间不足、写入权限不足。*/
    DISK_IO_ERROR,

    /** 未知错误，其他未分类的异常。*/
    UNKNOWN_ERROR
}
