/*
 * Stores the known total size first, then switches the download's state to downloading.
 */
package com.privazo.app

/**
 * 更新总字节数并标记为下载中。
 */
suspend fun markDownloadingWithTotal(fileName: String, totalBytes: Long) {
    DownloadsManager.updateTotalBytes(fileName, totalBytes)
    DownloadsManager.markDownloading(fileName)
}
