/*
 * Marks a download complete and then shows a long toast; any exception from completion propagates
 * here, and the toast is then skipped.
 */
package com.privazo.app

import android.content.Context
import android.net.Uri
import android.widget.Toast

/**
 * 记录下载完成并提示。
 */
suspend fun downloadCompleteToast(fileName: String, outputUri: Uri, requestedOffset: Long, state: DownloadsManager.ActiveDownload, context: Context) {
    // Note that requestedOffset is what gets stored as totalBytes.
    DownloadsManager.completeDownload(
        fileName = fileName,
        outputPath = outputPath(outputUri),
        totalBytes = requestedOffset,
        subPath = state.subPath
    )
    Toast.makeText(context, "Download complete: $fileName", Toast.LENGTH_LONG).show()
}
