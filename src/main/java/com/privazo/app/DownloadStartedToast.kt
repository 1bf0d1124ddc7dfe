/*
 * Registers a new download with the downloads manager, then confirms it with a short toast naming
 * the file.
 */
package com.privazo.app

import android.content.Context
import android.net.Uri
import android.widget.Toast

class DownloadStartedToast(
    private val uniqueFileName: String,
    private val url: String,
    private val outputUri: Uri,
    private val usesMediaStore: Boolean,
    private val subPath: String,
    private val context: Context
) {
    suspend operator fun invoke() {
        // The Uri is passed in its string form, together with the usesMediaStore flag and the
        // sub-path.
        DownloadsManager.startDownload(uniqueFileName, url, outputUri.toString(),
            usesMediaStore, subPath = subPath)
        Toast.makeText(context, "Download started: $uniqueFileName", Toast.LENGTH_SHORT).show()
    }
}
