/*
 * Holds download state in Compose snapshot maps and a list, so the screen recomposes on every
 * change. startDownload puts an entry into active, the running loop refreshes it through the
 * status and progress setters, and it finally moves to completed or failed. Changes to active, and
 * moves out of it, take a lock on the active map; completed is changed without that lock. Each
 * running loop registers a DownloadControl in controls, whose flags and call pause and cancel act
 * on.
 */
package com.privazo.app

import android.content.Context
import android.net.Uri
import android.os.Environment
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/** Downloads the UI observes: running or paused ones, failed ones, and the files in the Downloads folder. */
object DownloadsManager {
    /**
     * One download's state. It is never mutated: every change puts a copy() into the map, and a
     * totalBytes of 0 stands for an unknown size.
     */
    data class ActiveDownload(
        val fileName: String,
        val url: String,
        val outputUri: String,
        val usesMediaStore: Boolean,
        val status: DownloadStatus = DownloadStatus.CONNECTING,
        val downloadedBytes: Long = 0L,
        val totalBytes: Long = 0L,
        val subPath: String = "",
        val lastError: String? = null,
    )
    data class CompletedDownload(val id: String, val fileName: String, val filePath: String, val sizeBytes: Long)

    private val active = mutableStateMapOf<String, ActiveDownload>()
    private val failed = mutableStateMapOf<String, ActiveDownload>()
    private val completed = mutableStateListOf<CompletedDownload>()

    /** Running or paused downloads, by file name. */
    val activeDownloads: Map<String, ActiveDownload> get() = active
    /** Failed or cancelled downloads, by file name; lastError says why. */
    val failedDownloads: Map<String, ActiveDownload> get() = failed
    /** Downloaded files, newest first. */
    val completedDownloads: List<CompletedDownload> get() = completed
    /** The running download loops' controls, by file name. */
    val controls: MutableMap<String, DownloadControl> = ConcurrentHashMap()

    /**
     * Changes the entry only while the name is still active, so progress reported after completion
     * or failure is dropped.
     */
    private fun update(fileName: String, change: (ActiveDownload) -> ActiveDownload) {
        synchronized(active) { active[fileName]?.let { active[fileName] = change(it) } }
    }

    fun startDownload(fileName: String, url: String, outputUri: String, usesMediaStore: Boolean, subPath: String) {
        synchronized(active) {
            failed.remove(fileName)
            // The new entry resets status, byte counts and lastError. Removing the name from
            // failed first keeps a retried name from being listed in both sections.
            active[fileName] = ActiveDownload(fileName, url, outputUri, usesMediaStore, subPath = subPath)
        }
    }
    fun markConnecting(fileName: String) = update(fileName) { it.copy(status = DownloadStatus.CONNECTING) }
    fun markDownloading(fileName: String) = update(fileName) { it.copy(status = DownloadStatus.DOWNLOADING) }
    fun updateTotalBytes(fileName: String, totalBytes: Long) = update(fileName) { it.copy(totalBytes = totalBytes) }
    fun updateProgress(fileName: String, downloadedBytes: Long) = update(fileName) { it.copy(downloadedBytes = downloadedBytes) }
    fun updateUrl(fileName: String, url: String) = update(fileName) { it.copy(url = url) }
    fun setLastError(fileName: String, error: String) = update(fileName) { it.copy(lastError = error) }

    /** Marks the download paused and stops its running loop; the partial file stays. */
    fun pauseDownload(fileName: String) {
        update(fileName) { it.copy(status = DownloadStatus.PAUSED) }
        // paused is set before the call is cancelled. Without a registered control, only the
        // status changes.
        controls[fileName]?.let { it.paused = true; it.call?.cancel() }
    }

    /** Marks the download cancelling and stops its loop; false when no loop runs (a paused download). */
    fun cancelDownload(fileName: String): Boolean {
        update(fileName) { it.copy(status = DownloadStatus.CANCELLING) }
        // Returning false leaves the entry in active with CANCELLING status.
        val control = controls[fileName] ?: return false
        control.cancelled = true
        control.call?.cancel()
        return true
    }

    fun completeDownload(fileName: String, outputPath: String, totalBytes: Long, subPath: String) {
        synchronized(active) { active.remove(fileName) }
        // Dropping any older entry with the same path keeps one row per file. Inserting at index 0
        // keeps the list newest first.
        completed.removeAll { it.filePath == outputPath }
        // For example, subPath "drv/a" and fileName "x y.zip" give the id "drv_a_x_y.zip"; an
        // empty subPath gives "x.zip" because the slash is trimmed.
        completed.add(0, CompletedDownload(idOf(subPath, fileName), fileName, outputPath, totalBytes))
    }

    // The id names result and extraction files of driver tests, so it is a plain file-name token.
    private fun idOf(subPath: String, fileName: String) =
        "$subPath/$fileName".trim('/').replace(Regex("[^A-Za-z0-9._-]"), "_")

    fun failDownload(fileName: String) {
        // Only an entry that is still active moves, keeping its last status and error. A cancelled
        // entry keeps CANCELLING, which the screen shows as cancelled.
        synchronized(active) { active.remove(fileName)?.let { failed[fileName] = it } }
    }

    fun removeCompleted(id: String) {
        completed.removeAll { it.id == id }
    }

    /** Rebuilds the completed list from the Downloads folder (subfolders too), leaving out the files of active downloads. */
    fun scanExistingFiles(context: Context) {
        val root = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: return
        // Paths of running or paused downloads are excluded, so their partial files are not listed
        // as finished.
        val activePaths = active.values.map { outputPath(Uri.parse(it.outputUri)) }.toSet()
        val found = root.walkTopDown()
            .filter { it.isFile && it.absolutePath !in activePaths }
            .sortedByDescending(File::lastModified)
            .map { CompletedDownload(idOf(it.parentFile!!.relativeTo(root).path, it.name), it.name, it.absolutePath, it.length()) }
            .toList()
        // The whole list is replaced, so files deleted outside the app drop out.
        completed.clear()
        completed.addAll(found)
    }
}
