/*
 * Marks the named download as failed in the downloads manager when it is cancelled, then shows a
 * short toast naming the file.
 */
package com.privazo.app

import android.content.Context
import android.widget.Toast

class CancelledDownloadToast(
    private val fileName: String,
    private val appContext: Context
) {
    suspend operator fun invoke() {
        DownloadsManager.failDownload(fileName)
        Toast.makeText(appContext, "Download cancelled: $fileName", Toast.LENGTH_SHORT).show()
    }
}
