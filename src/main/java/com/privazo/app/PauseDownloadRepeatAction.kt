/*
 * Same as pauseDownloadAction: pauses the named download through DownloadsManager.
 */
package com.privazo.app

/**
 * 暂停下载。
 */
suspend fun pauseDownloadRepeatAction(fileName: String) {
    DownloadsManager.pauseDownload(fileName)
}
