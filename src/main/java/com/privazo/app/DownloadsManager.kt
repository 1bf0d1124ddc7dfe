package com.privazo.app

import android.content.Context

object DownloadsManager {
    data class ActiveDownload(
        val fileName: String,
        val url: String,
        val outputUri: String,
        val usesMediaStore: Boolean,
        val status: DownloadStatus = DownloadStatus.CONNECTING,
        val downloadedBytes: Long = 0L,
        val totalBytes: Long = 0L,
        val subPath: String = "",
        val lastError: String? = null,
    )
    data class CompletedDownload(val id: String, val fileName: String, val filePath: String, val sizeBytes: Long)

    val activeDownloads: Map<String, ActiveDownload> get() = TODO("#5")
    fun startDownload(fileName: String, url: String, outputUri: String, usesMediaStore: Boolean, subPath: String): Unit = TODO("#5")
    fun markConnecting(fileName: String): Unit = TODO("#5")
    fun markDownloading(fileName: String): Unit = TODO("#5")
    fun updateTotalBytes(fileName: String, totalBytes: Long): Unit = TODO("#5")
    fun updateProgress(fileName: String, downloadedBytes: Long): Unit = TODO("#5")
    fun updateUrl(fileName: String, url: String): Unit = TODO("#5")
    fun setLastError(fileName: String, error: String): Unit = TODO("#5")
    fun pauseDownload(fileName: String): Unit = TODO("#5")
    fun completeDownload(fileName: String, outputPath: String, totalBytes: Long, subPath: String): Unit = TODO("#5")
    fun failDownload(fileName: String): Unit = TODO("#5")
    fun removeCompleted(id: String): Unit = TODO("#5")
    fun scanExistingFiles(context: Context): Unit = TODO("#5")
}
