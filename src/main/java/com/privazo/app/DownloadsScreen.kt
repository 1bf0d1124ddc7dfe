/*
 * Shows DownloadsManager's active, failed and completed downloads as keyed cards in one
 * LazyColumn. Its buttons launch helpers to pause, resume, cancel, inspect or delete a download.
 * Because the screen reads the manager's snapshot state, it recomposes whenever a download
 * changes. For completed .zip/.adpkg files it parses meta.json off the main thread, and for those
 * packages it offers an export test and a benchmark, whose results are kept in remembered maps
 * keyed by the completed id. Two dialogs, delete confirmation and file info, open from remembered
 * flags that card buttons set.
 */
package com.privazo.app

import android.text.format.Formatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The suffix check ignores case, and only these files are checked for a meta.json.
 */
private fun isPackageName(name: String) = name.endsWith(".zip", true) || name.endsWith(".adpkg", true)

/** The Downloads tab: active, failed and downloaded files; driver packages can be inspected and tested. */
@Composable
fun DownloadsScreen(activity: MainActivity) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The delete dialog shows only when this flag is set and deleteTarget is non-null.
    val showDeleteDialog = remember { mutableStateOf(false) }
    val deleteTarget = remember { mutableStateOf<DownloadsManager.CompletedDownload?>(null) }
    val metaInfo = remember { mutableStateOf<DriverMetaParser.DriverMeta?>(null) }
    val archiveScan = remember { mutableStateOf<ArchiveScan?>(null) }
    val metaLoading = remember { mutableStateOf(false) }
    val showMetaDialog = remember { mutableStateOf(false) }
    // Its keys are the ids already read. The value type allows null, and the check below treats
    // any present key as read.
    val driverMetas = remember { mutableStateOf<Map<String, DriverMetaParser.DriverMeta?>>(emptyMap()) }
    val exportFlags = remember { mutableStateOf<Map<String, Boolean>>(emptyMap()) }
    val benchmarkResults = remember { mutableStateOf<Map<String, BenchmarkResult>>(emptyMap()) }
    // While this holds an id, every benchmark button is disabled, so only one benchmark runs at a
    // time.
    val benchmarkingId = remember { mutableStateOf<String?>(null) }
    // Sorting by name keeps card order stable whatever order the map yields.
    val active = DownloadsManager.activeDownloads.values.sortedBy { it.fileName }
    val failed = DownloadsManager.failedDownloads.values.sortedBy { it.fileName }
    // A plain copy is used as the LaunchedEffect key; the effect restarts only when the copy
    // differs by equals from the previous one.
    val completed = DownloadsManager.completedDownloads.toList()
    fun size(bytes: Long) = Formatter.formatFileSize(context, bytes)

    // Driver packages are the .zip / .adpkg files whose meta.json parses; each is read once.
    LaunchedEffect(completed) {
        // Only packages not yet in driverMetas are read, so each is parsed once for as long as
        // this screen's remembered state lives.
        val pending = completed.filter { isPackageName(it.fileName) && it.id !in driverMetas.value }
        if (pending.isNotEmpty()) {
            // The new results are merged into the existing map rather than replacing it, so
            // earlier entries stay.
            driverMetas.value = driverMetas.value + withContext(Dispatchers.IO) { parseDriverMetas(pending, context) }
        }
    }

    LazyColumn(Modifier.fillMaxSize().padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Card(Modifier.fillMaxWidth()) {
                Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(appString(R.string.downloads_title), style = MaterialTheme.typography.titleMedium)
                    TextButton(onClick = { scope.launch { scanDownloadsFolder(context) } }) {
                        Text(appString(R.string.downloads_rescan))
                    }
                }
                // The empty-state text appears only when all three sections are empty.
                if (active.isEmpty() && failed.isEmpty() && completed.isEmpty()) {
                    Text(appString(R.string.downloads_empty), Modifier.padding(12.dp))
                }
            }
        }
        if (active.isNotEmpty()) item { Text(appString(R.string.downloads_active), style = MaterialTheme.typography.titleSmall) }
        // The a:, f: and c: prefixes keep keys unique across sections, because a file name could
        // equal a completed id.
        items(active, key = { "a:" + it.fileName }) { d ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text(d.fileName, style = MaterialTheme.typography.titleSmall)
                    // This when is an expression, so it must cover every DownloadStatus value.
                    val status = when (d.status) {
                        DownloadStatus.CONNECTING -> R.string.download_status_connecting
                        DownloadStatus.DOWNLOADING -> R.string.download_status_downloading
                        DownloadStatus.PAUSED -> R.string.download_status_paused
                        DownloadStatus.CANCELLING -> R.string.download_status_cancelling
                    }
                    Text(appString(status) + " · " + appString(R.string.download_progress,
                        size(d.downloadedBytes), if (d.totalBytes > 0) size(d.totalBytes) else "?"))
                    LinearProgressIndicator(
                        progress = { if (d.totalBytes > 0) (d.downloadedBytes.toFloat() / d.totalBytes).coerceIn(0f, 1f) else 0f },
                        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                    )
                    d.lastError?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                    Row {
                        // A paused download offers Resume, a cancelling one offers neither Resume
                        // nor Pause, and Cancel is always shown.
                        if (d.status == DownloadStatus.PAUSED) {
                            TextButton(onClick = { scope.launch { resumeDownload(context, d.fileName) } }) {
                                Text(appString(R.string.download_resume))
                            }
                        } else if (d.status != DownloadStatus.CANCELLING) {
                            TextButton(onClick = { scope.launch { pauseDownloadAction(d.fileName) } }) {
                                Text(appString(R.string.download_pause))
                            }
                        }
                        TextButton(onClick = { scope.launch { cancelActiveDownload(context, d.fileName) } }) {
                            Text(appString(R.string.download_cancel))
                        }
                    }
                }
            }
        }
        if (failed.isNotEmpty()) item { Text(appString(R.string.downloads_failed), style = MaterialTheme.typography.titleSmall) }
        items(failed, key = { "f:" + it.fileName }) { d ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text(d.fileName, style = MaterialTheme.typography.titleSmall)
                    // failDownload keeps the last status, so a CANCELLING entry here is a
                    // cancelled download, not an error.
                    Text(
                        if (d.status == DownloadStatus.CANCELLING) appString(R.string.download_cancelled)
                        else appString(R.string.download_failed_reason, d.lastError ?: "?")
                    )
                }
            }
        }
        if (completed.isNotEmpty()) item { Text(appString(R.string.downloads_completed), style = MaterialTheme.typography.titleSmall) }
        items(completed, key = { "c:" + it.id }) { d ->
            val meta = driverMetas.value[d.id]
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text(d.fileName, style = MaterialTheme.typography.titleSmall)
                    Text(size(d.sizeBytes))
                    if (meta != null) Text(appString(R.string.download_driver_package, meta.name))
                    exportFlags.value[d.id]?.let {
                        Text(appString(if (it) R.string.download_exports_yes else R.string.download_exports_no))
                    }
                    if (benchmarkingId.value == d.id) Text(appString(R.string.download_benchmarking))
                    // A failed benchmark shows its code and message, with empty text for missing
                    // parts.
                    benchmarkResults.value[d.id]?.let { r ->
                        Text(
                            if (r.success) appString(R.string.download_bench_score, r.totalScore)
                            else appString(R.string.download_bench_failed, r.errorCode.orEmpty(), r.errorMessage.orEmpty())
                        )
                    }
                    Row {
                        TextButton(onClick = {
                            metaLoading.value = true
                            loadDownloadFileInfo(meta != null, context, d, metaInfo, archiveScan, metaLoading, showMetaDialog)
                        }) { Text(appString(R.string.download_info)) }
                        // The target is stored before the flag, so the dialog finds it on the next
                        // composition.
                        TextButton(onClick = { deleteTarget.value = d; showDeleteDialog.value = true }) {
                            Text(appString(R.string.download_delete))
                        }
                    }
                    if (meta != null) {
                        Row {
                            TextButton(onClick = {
                                scope.launch(Dispatchers.IO) {
                                    // Runs on the IO dispatcher. Its result lands in exportFlags
                                    // under this card's id.
                                    checkExportable({ id, path -> extractSoFor(context, id, path) }, d.id, d.filePath, exportFlags)
                                }
                            }) { Text(appString(R.string.download_test_export)) }
                            TextButton(enabled = benchmarkingId.value == null, onClick = {
                                benchmarkingId.value = d.id
                                scope.launch(Dispatchers.IO) {
                                    benchmarkDriver({ id, path -> extractSoFor(context, id, path) }, d.id, d.filePath,
                                        adrenotoolsDirs(context), context, exportFlags, benchmarkResults, benchmarkingId)
                                }
                            }) { Text(appString(R.string.download_benchmark)) }
                        }
                    }
                }
            }
        }
    }

    // Copying the target into a local val lets the dialog's lambdas use it as non-null.
    val target = deleteTarget.value
    if (showDeleteDialog.value && target != null) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog.value = false },
            title = { Text(appString(R.string.download_delete_confirm, target.fileName)) },
            confirmButton = {
                TextButton(onClick = { scope.launch { deleteDownloadAndRefresh(context, target, showDeleteDialog) } }) {
                    Text(appString(R.string.download_delete))
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog.value = false }) { Text(appString(R.string.download_cancel)) }
            },
        )
    }
    if (showMetaDialog.value) {
        val m = metaInfo.value
        val scan = archiveScan.value
        AlertDialog(
            onDismissRequest = { showMetaDialog.value = false },
            title = { Text(appString(R.string.download_info_title)) },
            text = {
                Column {
                    // Package metadata takes precedence over the archive scan; with neither, a "no
                    // info" line is shown.
                    when {
                        m != null -> {
                            Text(appString(R.string.download_meta_name, m.name))
                            Text(appString(R.string.download_meta_description, m.description))
                            Text(appString(R.string.download_meta_author, m.author))
                            Text(appString(R.string.download_meta_package_version, m.packageVersion))
                            Text(appString(R.string.download_meta_vendor, m.vendor))
                            Text(appString(R.string.download_meta_driver_version, m.driverVersion))
                            Text(appString(R.string.download_meta_min_api, m.minApi))
                            Text(appString(R.string.download_meta_library, m.libraryName))
                        }
                        scan != null -> {
                            Text(appString(R.string.download_archive_entries, scan.totalEntries))
                            Text(appString(R.string.download_archive_kind, scan.kind))
                            if (scan.keyFiles.isNotEmpty()) {
                                // At most 20 key files are listed, joined by commas.
                                Text(appString(R.string.download_archive_key_files, scan.keyFiles.take(20).joinToString(", ")))
                            }
                        }
                        else -> Text(appString(R.string.download_info_none))
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { showMetaDialog.value = false }) { Text(appString(R.string.dialog_close)) }
            },
        )
    }
}
