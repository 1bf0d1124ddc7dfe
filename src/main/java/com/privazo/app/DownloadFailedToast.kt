/*
 * Marks the download failed in the downloads manager, then shows a long toast.
 */
package com.privazo.app

import android.content.Context
import android.widget.Toast

class DownloadFailedToast(
    private val uniqueFileName: String,
    private val context: Context
) {
    suspend operator fun invoke() {
        DownloadsManager.failDownload(uniqueFileName)
        // The message is a string resource formatted with the unique file name.
        Toast.makeText(context, context.getString(R.string.toast_download_failed, uniqueFileName), Toast.LENGTH_LONG).show()
    }
}
