/*
 * Deletes a completed download's file, drops it from the download list, and closes the delete
 * dialog.
 */
package com.privazo.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

/** 删除下载文件后刷新列表 */
suspend fun deleteDownloadAndRefresh(
    context: Context,
    file: DownloadsManager.CompletedDownload,
    showDeleteDialog: MutableState<Boolean>,
) {
    val ok = deleteFile(context, file)
    // The entry is removed even when deletion failed, so the toast below tells the user they can
    // re-download.
    DownloadsManager.removeCompleted(file.id)
    if (!ok) {
        Toast.makeText(context, "文件已删除失败（权限不足），但已从列表移除，可重新下载", Toast.LENGTH_LONG).show()
    }
    showDeleteDialog.value = false
}
