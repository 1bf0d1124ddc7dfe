/*
 * Asks DownloadsManager to scan existing files using the given context.
 */
package com.privazo.app

import android.content.Context

suspend fun scanDownloadsFolder(context: Context) {
    DownloadsManager.scanExistingFiles(context)
}
