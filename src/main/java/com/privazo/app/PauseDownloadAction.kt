/*
 * Suspending wrapper that pauses the named download through DownloadsManager.
 */
package com.privazo.app

/**
 * 暂停下载。
 */
suspend fun pauseDownloadAction(fileName: String) {
    DownloadsManager.pauseDownload(fileName)
}
