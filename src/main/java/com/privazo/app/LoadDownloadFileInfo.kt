/*
 * Fills dialog state with parsed driver metadata or an archive entry listing for a completed
 * download, then ends loading and opens the info dialog.
 */
package com.privazo.app

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState

/** 加载下载文件信息 */
fun loadDownloadFileInfo(
    isDriverPkg: Boolean,
    context: Context,
    file: DownloadsManager.CompletedDownload,
    metaInfo: MutableState<DriverMetaParser.DriverMeta?>,
    archiveScan: MutableState<ArchiveScan?>,
    metaLoading: MutableState<Boolean>,
    showMetaDialog: MutableState<Boolean>,
) {
    try {
        metaInfo.value =
            if (isDriverPkg) DriverMetaParser.parse(context, file.filePath) else null
        archiveScan.value =
            if (!isDriverPkg && (file.fileName.endsWith(".zip", true) || file.fileName.endsWith(".adpkg", true))) {
                scanArchiveEntries(file.filePath)
            } else null
    } catch (e: Throwable) {
        // Catching Throwable lets the lines below still run, so the dialog opens with whatever was
        // set before the failure.
        Log.w("PrivaZo", "parse file info failed", e)
        Toast.makeText(context, context.appStringFor(SettingsManager.appLanguage, R.string.file_info_error), Toast.LENGTH_LONG).show()
    }
    metaLoading.value = false
    showMetaDialog.value = true
}
