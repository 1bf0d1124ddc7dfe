package com.privazo.app

import android.content.Context
import android.net.Uri
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/** File names whose next attempt ignores the partial file and downloads from zero (set after HTTP 416). */
val forceFreshResume: MutableSet<String> = ConcurrentHashMap.newKeySet()

/** The file path of a file:// output Uri. */
fun outputPath(uri: Uri): String = uri.path ?: error("no file path in $uri")

fun deletePartialOutput(context: Context, uri: Uri) {
    File(outputPath(uri)).delete()
}

/** Deletes a downloaded file; false (after the error toast) when it could not be deleted. */
suspend fun deleteFile(context: Context, completed: DownloadsManager.CompletedDownload): Boolean {
    return try {
        val file = File(completed.filePath)
        // A file that is already gone counts as deleted; a false from delete() means the file
        // stayed.
        !file.exists() || file.delete()
    } catch (e: Exception) {
        showDeleteFileError(context, e)
        false
    }
}
