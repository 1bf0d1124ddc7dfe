/*
 * Resets the download's stored progress to zero and shows a short toast saying the transfer
 * restarts from the beginning.
 */
package com.privazo.app

import android.content.Context
import android.widget.Toast

/**
 * 进度归零并提示从头下载。
 */
suspend fun restartFromZero(fileName: String, context: Context) {
    DownloadsManager.updateProgress(fileName, 0L)
    Toast.makeText(context, "This source cannot resume $fileName; restarting from 0%", Toast.LENGTH_SHORT).show()
}
