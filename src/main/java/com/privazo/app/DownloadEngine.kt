/*
 * Runs every file download in the app: the public entry points choose a target name and subfolder
 * under the app's Downloads directory and hand off to one shared loop. downloadToFile reserves a
 * unique file, registers it, then awaits downloadLoop on a scope that outlives callers; the loop
 * calls transfer again and again, and each transfer resumes by byte range from the file's length.
 * A DownloadControl per file name, kept in DownloadsManager.controls while the loop runs, carries
 * the pause and cancel flags that the copy checks between reads and turns into exceptions the loop
 * tells apart.
 */
package com.privazo.app

import android.content.Context
import android.net.Uri
import android.os.Environment
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit

// Downloads run in their own scope, so they go on when the screen that started them is left.
private val downloadScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
private val downloadClient = OkHttpClient.Builder()
    .connectTimeout(20, TimeUnit.SECONDS)
    .readTimeout(30, TimeUnit.SECONDS)
    .build()
private const val MAX_RETRIES = 3
/**
 * Guards name choice and file creation together, so two concurrent downloads cannot take the same
 * free name.
 */
private val nameLock = Any()

suspend fun downloadAsset(ctx: Context, release: GithubRelease, asset: GithubAsset) {
    downloadToFile(ctx, asset.downloadUrl, asset.name, "drivers")
}

suspend fun downloadComponent(ctx: Context, component: Component) {
    downloadToFile(ctx, component.remoteUrl, fileNameFromUrl(component.remoteUrl), "components")
}

suspend fun downloadEmulatorAsset(ctx: Context, entryName: String, url: String, name: String) {
    downloadToFile(ctx, url, name, "emulators")
}

suspend fun downloadRuntimeLibrary(ctx: Context, comp: RuntimeComponent) {
    downloadToFile(ctx, comp.downloadUrl, comp.primaryFile?.fileName ?: fileNameFromUrl(comp.downloadUrl), "runtime")
}

/** Downloads every component of a source's manifest, one after another; for a GitHub releases listing, the newest release's assets. */
suspend fun downloadSourceBundle(ctx: Context, manifestUrl: String, name: String): BundleResult {
    // Only an api.github.com URL ending in /releases is read as a release listing, and first()
    // takes the listing's first entry as the newest.
    val release = if (manifestUrl.startsWith("https://api.github.com/repos/") && manifestUrl.endsWith("/releases"))
        fetchGithubReleasesFromUrl(manifestUrl).first() else null
    // Each item: its name in the result, its URL, its file name.
    val items = release?.assets?.map { Triple(it.name, it.downloadUrl, it.name) }
        ?: fetchComponentsFromUrl(manifestUrl).values.flatten().map { Triple(it.verName, it.remoteUrl, fileNameFromUrl(it.remoteUrl)) }
    val success = mutableListOf<String>()
    val failed = mutableListOf<String>()
    // Items download one at a time; a failure is recorded by its label and the loop goes on.
    for ((label, url, file) in items) {
        if (downloadToFile(ctx, url, file, "components")) success += label
        else failed += label
    }
    return BundleResult(success, failed, release?.tagName, release?.prerelease ?: false, release?.publishedAt.orEmpty(), items.size)
}

/** The Downloads tab's Resume: the same loop goes on with the paused download's file. */
suspend fun resumeDownload(ctx: Context, fileName: String) {
    val state = ResumeActiveDownloadLookup(fileName)() ?: return
    // Only a paused download with no running loop is resumed; a control still registered means a
    // loop already owns that name.
    if (state.status != DownloadStatus.PAUSED || DownloadsManager.controls.containsKey(fileName)) return
    val file = File(outputPath(Uri.parse(state.outputUri)))
    val context = ctx.applicationContext
    downloadScope.async { downloadLoop(context, fileName, state.url, file) }.await()
}

/** The Downloads tab's Cancel: a running loop stops and reports it; a paused download is failed here. */
suspend fun cancelActiveDownload(ctx: Context, fileName: String) {
    val state = DownloadsManager.activeDownloads[fileName] ?: return
    if (!DownloadsManager.cancelDownload(fileName)) {
        cancelDownloadAction(fileName, ctx)
        deletePartialOutputAction(ctx, Uri.parse(state.outputUri))
    }
}

/** The last path segment of a URL, without query. */
fun fileNameFromUrl(url: String): String =
    Uri.decode(url.substringBefore('?').substringBefore('#').trimEnd('/').substringAfterLast('/')).ifBlank { "download" }

// name, or "name (1).ext" etc. when a file or an active download already has it.
private fun uniqueFileName(dir: File, name: String): String {
    // Numbering starts at 1 and checks both disk and active downloads; e.g. with "a.zip" taken the
    // result is "a (1).zip", then "a (2).zip". A name without a dot gets no extension, and for
    // "x.tar.gz" only ".gz" counts as extension.
    val base = name.substringBeforeLast('.')
    val ext = if ('.' in name) "." + name.substringAfterLast('.') else ""
    var candidate = name
    var i = 1
    while (File(dir, candidate).exists() || DownloadsManager.activeDownloads.containsKey(candidate)) {
        candidate = "$base (${i++})$ext"
    }
    return candidate
}

// Registers the download under a unique name in the Downloads folder's subPath, then runs the loop. True when completed.
private suspend fun downloadToFile(ctx: Context, url: String, name: String, subPath: String): Boolean {
    val context = ctx.applicationContext
    val dir = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), subPath)
    // The name is reserved by creating the file, so two downloads of one name get two files.
    val (fileName, file, created) = synchronized(nameLock) {
        val n = uniqueFileName(dir, name)
        val f = File(dir, n)
        // A failure to create the directory or the file gives created = false instead of throwing,
        // and the download is then failed at once.
        Triple(n, f, runCatching { dir.mkdirs(); f.createNewFile() }.getOrDefault(false))
    }
    withContext(Dispatchers.Main) { DownloadStartedToast(fileName, url, Uri.fromFile(file), false, subPath, context)() }
    if (!created) {
        LastErrorSetter(fileName, "Cannot create output file")()
        DownloadsManager.failDownload(fileName)
        withContext(Dispatchers.Main) { CannotCreateOutputToast(context)() }
        return false
    }
    // async followed by await runs the loop in the download scope while this caller still waits
    // for its result.
    return downloadScope.async { downloadLoop(context, fileName, url, file) }.await()
}

private fun checkControl(control: DownloadControl) {
    // Cancel is checked before pause, so a download flagged both ways counts as cancelled.
    if (control.cancelled) throw IOException("Download cancelled")
    if (control.paused) throw DownloadPausedException()
}

// The one download loop: attempts with retries and backoff, pause, cancel. True when completed.
private suspend fun downloadLoop(context: Context, fileName: String, url: String, file: File): Boolean {
    val control = DownloadControl()
    // Registered under the file name; the finally removes it only while it is still this control,
    // so a newer loop's control stays in place.
    DownloadsManager.controls[fileName] = control
    val outputUri = Uri.fromFile(file)
    suspend fun fail(brief: String): Boolean {
        LastErrorSetter(fileName, brief)()
        deletePartialOutputAction(context, outputUri)
        withContext(Dispatchers.Main) { DownloadFailedToast(fileName, context)() }
        return false
    }
    try {
        var retries = 0
        while (true) {
            try {
                // A null from transfer, after a 416, starts over without counting a retry.
                return transfer(context, fileName, url, file, control) ?: continue
            } catch (e: IOException) {
                // IOExceptions are read through the control's flags first, so a pause or cancel is
                // never retried.
                when {
                    control.cancelled -> {
                        deletePartialOutputAction(context, outputUri)
                        withContext(Dispatchers.Main) { CancelledDownloadToast(fileName, context)() }
                        return false
                    }
                    control.paused -> {
                        // The partial file is kept; Resume goes on from its length.
                        DownloadsManager.updateProgress(fileName, file.length())
                        pauseDownloadRepeatAction(fileName)
                        return false
                    }
                    retries >= MAX_RETRIES -> return fail(e.message ?: e.javaClass.simpleName)
                    else -> {
                        // Backoff doubles per retry: 2000 shifted by 0, 1 and 2 gives 2 s, 4 s and
                        // 8 s; after the third retry the next failure is final.
                        val backoffMs = 2000L shl retries
                        LastErrorSetter(fileName, e.message ?: e.javaClass.simpleName)()
                        withContext(Dispatchers.Main) { RetryBackoffToast(context, backoffMs, retries, MAX_RETRIES)() }
                        retries++
                        delay(backoffMs)
                    }
                }
            } catch (e: CancellationException) {
                // Coroutine cancellation is rethrown so the catch-all below does not turn it into
                // a failed download.
                throw e
            } catch (e: Exception) {
                return fail(e.message ?: e.javaClass.simpleName)
            }
        }
    } finally {
        DownloadsManager.controls.remove(fileName, control)
    }
}

// One attempt: true when completed, false when failed for good, null to start again from zero (after 416).
private suspend fun transfer(context: Context, fileName: String, url: String, file: File, control: DownloadControl): Boolean? {
    checkControl(control)
    ConnectingMarker(fileName)()
    // Resumes from the file's length unless the name is marked for a fresh start; e.g. 5 MiB on
    // disk sends "Range: bytes=5242880-".
    val offset = if (fileName in forceFreshResume || !file.exists()) 0L else file.length()
    val request = Request.Builder().url(Accelerator.rewriteUrl(url))
        .apply { if (offset > 0) header("Range", "bytes=$offset-") }
        .build()
    val call = downloadClient.newCall(request)
    control.call = call
    // Checked again after the call is stored, so a pause or cancel set between the two checks
    // stops before the request is sent.
    checkControl(control)
    var written: Long
    call.execute().use { response ->
        if (response.code == 416 && offset > 0) {
            markRangeNotSatisfiable(fileName)
            deletePartialOutput(context, Uri.fromFile(file))
            forceFreshResume.add(fileName)
            return null
        }
        if (!response.isSuccessful) {
            setHttpError(fileName, response)
            deletePartialOutputAction(context, Uri.fromFile(file))
            withContext(Dispatchers.Main) { DownloadFailedToast(fileName, context)() }
            return false
        }
        // A redirect moves the download to the URL that answered.
        if (response.request.url != request.url) UrlUpdater(fileName, response.request.url.toString())()
        // Only 206 means the server honoured the range; a 200 to a ranged request carries the
        // whole file, which then overwrites from zero.
        val append = offset > 0 && response.code == 206
        if (offset > 0 && !append) withContext(Dispatchers.Main) { restartFromZero(fileName, context) }
        val body = response.body ?: throw IOException("empty body")
        written = if (append) offset else 0L
        val length = body.contentLength()
        // The total is the offset plus the remaining length; an unknown length (-1) is recorded as
        // 0.
        markDownloadingWithTotal(fileName, if (length >= 0) written + length else 0L)
        DownloadsManager.updateProgress(fileName, written)
        var reportAt = System.currentTimeMillis()
        var reportBytes = written
        FileOutputStream(file, append).use { out ->
            body.byteStream().use { input ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    checkControl(control)
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    written += n
                    DownloadsManager.updateProgress(fileName, written)
                    val now = System.currentTimeMillis()
                    // Speed is reported at most once a second, as bytes per second; e.g. 3,000,000
                    // bytes in 1500 ms gives 2,000,000.
                    if (now - reportAt >= 1000) {
                        SlowDownloadDetector.report(fileName, (written - reportBytes) * 1000 / (now - reportAt))
                        reportAt = now
                        reportBytes = written
                    }
                }
            }
        }
    }
    // A finished copy whose download state is gone counts as failed.
    val state = ActiveDownloadLookup(fileName)() ?: return false
    return withContext(Dispatchers.Main) { completeDownloadSafely(fileName, Uri.fromFile(file), written, state, context) }.isSuccess
}
