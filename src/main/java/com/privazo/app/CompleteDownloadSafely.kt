/*
 * Records a finished download and, if that bookkeeping throws, deletes the written output and
 * marks the download failed, so no finished-looking file is left behind. The Result from
 * runCatching is returned as is, so callers still see the original success or exception after any
 * cleanup.
 */
package com.privazo.app

import android.content.Context
import android.net.Uri
import android.util.Log
import android.widget.Toast

/**
 * 持久化下载完成状态；回写失败时删除输出文件并标记失败。
 */
suspend fun completeDownloadSafely(fileName: String, outputUri: Uri, totalWritten: Long, state: DownloadsManager.ActiveDownload, context: Context): Result<Unit> {
    val completeResult = runCatching {
        forceFreshResume.remove(fileName)
        DownloadsManager.completeDownload(
            fileName = fileName,
            outputPath = outputPath(outputUri),
            totalBytes = totalWritten,
            subPath = state.subPath
        )
        // The toast is inside runCatching, so a failure here also triggers the file deletion and
        // failure marking below.
        Toast.makeText(context, "Download complete: $fileName", Toast.LENGTH_LONG).show()
    }
    // 回写失败时删除输出文件并标记下载失败
    completeResult.exceptionOrNull()?.let { error ->
        Log.e("PrivaZoDownload", "completeDownload 回写失败，清理文件防死文件", error)
        deletePartialOutput(context, outputUri)
        DownloadsManager.failDownload(fileName)
    }
    // On success this is Result.success(Unit); on failure it still carries the exception that
    // broke completion.
    return completeResult
}
