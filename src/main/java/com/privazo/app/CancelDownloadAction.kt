/*
 * Cancels a download by recording it as failed, then shows a short cancellation toast.
 */
package com.privazo.app

import android.content.Context
import android.widget.Toast

/**
 * 将下载标记为失败并提示已取消。
 */
suspend fun cancelDownloadAction(fileName: String, context: Context) {
    DownloadsManager.failDownload(fileName)
    Toast.makeText(context, "Download cancelled: $fileName", Toast.LENGTH_SHORT).show()
}
