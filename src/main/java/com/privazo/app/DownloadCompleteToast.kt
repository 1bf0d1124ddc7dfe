package com.privazo.app

import android.content.Context
import android.net.Uri
import android.widget.Toast
import kotlin.jvm.internal.Ref

/**
 * 对 download complete toast 操作。
 */
suspend fun downloadCompleteToast(fileName: String, outputUri: Uri, requestedOffset: Ref.LongRef, state: DownloadsManager.ActiveDownload, context: Context) {
                // totalBytes comes from the resume offset reached, so the recorded size is the
                // offset the transfer ended at.
                DownloadsManager.completeDownload(
                    fileName = fileName,
                    outputPath = outputPath(outputUri),
                    totalBytes = requestedOffset.element,
                    subPath = state.subPath
                )
                // Shown only after completeDownload returns; if it throws, no toast appears.
                Toast.makeText(context, "Download complete: $fileName", Toast.LENGTH_LONG).show()
 }
