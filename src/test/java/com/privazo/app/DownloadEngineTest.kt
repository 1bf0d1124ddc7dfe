/*
 * Drives downloadAsset, pause, resume, cancel and a release bundle against a MockWebServer reached
 * through the custom node. It checks the files on disk, DownloadsManager's lists, Range headers
 * and toasts. The dispatcher serves a fixed 200,000-byte payload and answers a Range start with
 * 206, unless a scripted response is queued, which lets a test make one request stall, drop, fail
 * or ignore Range. Downloads run on GlobalScope's IO dispatcher while waitFor idles the main
 * looper, so toasts and main-thread work can run.
 */
package com.privazo.app

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.Looper
import androidx.compose.runtime.mutableStateMapOf
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DownloadEngineTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()
    /**
     * Each byte is (index × 31) mod 251, so any misplaced range shows up when whole files are
     * compared; index 9 gives 28.
     */
    private val content = ByteArray(200_000) { (it * 31 % 251).toByte() }
    // Answers queued here first; otherwise the content, honouring Range (206).
    private val scripted = ConcurrentLinkedQueue<MockResponse>()
    private val release = GithubRelease("v1", "v1", emptyList())

    @Before fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // A scripted response is used once and then dropped, so later requests fall back
                // to the payload.
                scripted.poll()?.let { return it }
                // "bytes=1000-" gives 1000 and a 206 with content from byte 1000; with no Range
                // the start is 0 and the status is 200.
                val from = request.getHeader("Range")?.substringAfter("=")?.substringBefore("-")?.toInt() ?: 0
                return MockResponse().setResponseCode(if (from > 0) 206 else 200)
                    .setBody(Buffer().write(content, from, content.size - from))
            }
        }
        server.start()
        SettingsManager.init(ctx)
        SettingsManager.customNode = server.url("/").toString()
    }

    @After fun tearDown() = server.shutdown()

    private fun start(name: String): Deferred<Unit> = GlobalScope.async(Dispatchers.IO) {
        // The asset's size is the payload's length, so progress and the completed size can be
        // compared with it.
        downloadAsset(ctx, release, GithubAsset(name, "https://github.com/o/r/releases/download/v1/$name", content.size.toLong()))
    }

    // Lets main-thread toasts run while the download works.
    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            // Idling the main looper runs the queued toasts and any main-thread work the download
            // posts.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
            check(System.currentTimeMillis() < end) { "timed out" }
        }
    }

    /**
     * await after completion rethrows any failure from the job, so a crashed download fails the
     * test.
     */
    private fun finish(job: Deferred<Unit>) { waitFor { job.isCompleted }; runBlocking { job.await() } }
    private fun resume(name: String) = finish(GlobalScope.async(Dispatchers.IO) { resumeDownload(ctx, name) })
    /**
     * single fails if the name is missing or listed twice.
     */
    private fun completedBytes(name: String) =
        File(DownloadsManager.completedDownloads.single { it.fileName == name }.filePath).readBytes()

    // Starts a download that stalls after its first bytes, pauses it, returns the partial file's length.
    private fun running(name: String): Deferred<Unit> {
        // At 50,000 bytes a second the 200,000 bytes take about four seconds, leaving time to
        // pause mid-transfer.
        scripted.add(MockResponse().setBody(Buffer().write(content)).throttleBody(50_000, 1, TimeUnit.SECONDS))
        val job = start(name)
        // The wait ends once the first bytes are counted, so a pause lands on a partial file.
        waitFor { (DownloadsManager.activeDownloads[name]?.downloadedBytes ?: 0) > 0 }
        return job
    }
    private fun paused(name: String): Long {
        val job = running(name)
        runBlocking { pauseDownloadAction(name) }
        // The job returns after the pause rather than completing the download.
        finish(job)
        val d = DownloadsManager.activeDownloads.getValue(name)
        assertEquals(DownloadStatus.PAUSED, d.status)
        // The partial file's length is the offset that the resume's Range should carry.
        return File(outputPath(Uri.parse(d.outputUri))).length()
    }

    @Test fun twoDownloadsCompleteUnderUniqueNames() {
        finish(start("a.bin"))
        // The second download of the same name is stored as "a (1).bin".
        finish(start("a.bin"))
        // The path is the original download URL after the node's slash.
        assertEquals("/https://github.com/o/r/releases/download/v1/a.bin", server.takeRequest(5, TimeUnit.SECONDS)!!.path)
        val dir = File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "drivers")
        for (name in listOf("a.bin", "a (1).bin")) {
            val done = DownloadsManager.completedDownloads.single { it.fileName == name }
            assertEquals(File(dir, name).path, done.filePath)
            assertEquals(content.size.toLong(), done.sizeBytes)
            assertArrayEquals(content, completedBytes(name))
        }
        assertEquals("Download complete: a (1).bin", ShadowToast.getTextOfLatestToast())
        // A rescan from disk keeps both names without duplicating either.
        DownloadsManager.scanExistingFiles(ctx)
        assertEquals(setOf("a.bin", "a (1).bin"), DownloadsManager.completedDownloads.map { it.fileName }.toSet())
        // Ids name the driver tests' result files: one plain file-name token, the same after a rescan.
        assertEquals(setOf("drivers_a.bin", "drivers_a__1_.bin"), DownloadsManager.completedDownloads.map { it.id }.toSet())
    }

    @Test fun resumeAfterPauseSendsRangeFromOffset() {
        val partial = paused("r.bin")
        assertFalse(DownloadsManager.completedDownloads.any { it.fileName == "r.bin" })
        resume("r.bin")
        // The first recorded request is the stalled original; the second is the resume.
        server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("bytes=$partial-", server.takeRequest(5, TimeUnit.SECONDS)!!.getHeader("Range"))
        assertArrayEquals(content, completedBytes("r.bin"))
    }

    @Test fun resumeRestartsFromZeroOn200AndOn416() {
        paused("z.bin")
        // A plain 200 to a Range request means the source ignored the offset, so the download
        // starts over from byte 0 and says so in a toast.
        scripted.add(MockResponse().setBody(Buffer().write(content)))
        resume("z.bin")
        assertEquals(true, ShadowToast.showedToast("This source cannot resume z.bin; restarting from 0%"))
        assertArrayEquals(content, completedBytes("z.bin"))

        paused("q.bin")
        // A 416 answer to the resume also makes it start over.
        scripted.add(MockResponse().setResponseCode(416))
        resume("q.bin")
        // The four requests skipped are z.bin's start and resume and q.bin's start and 416 resume;
        // the fifth is q.bin's restart.
        repeat(4) { server.takeRequest(5, TimeUnit.SECONDS)!! }
        assertNull(server.takeRequest(5, TimeUnit.SECONDS)!!.getHeader("Range"))
        assertArrayEquals(content, completedBytes("q.bin"))
        // The fresh-restart mark is removed once the file completes.
        assertFalse("q.bin" in forceFreshResume)
    }

    @Test fun droppedConnectionIsRetriedFromItsOffset() {
        // The connection drops partway through the body, so only part of the file arrives.
        scripted.add(MockResponse().setBody(Buffer().write(content)).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))
        finish(start("d.bin"))
        server.takeRequest(5, TimeUnit.SECONDS)!!
        val range = server.takeRequest(5, TimeUnit.SECONDS)!!.getHeader("Range")!!
        // The retry's Range start is above zero, so the bytes already written are kept.
        assertEquals(true, range.removePrefix("bytes=").removeSuffix("-").toLong() > 0)
        assertArrayEquals(content, completedBytes("d.bin"))
    }

    @Test fun notFoundEndsFailedWithHttp404() {
        scripted.add(MockResponse().setResponseCode(404))
        finish(start("missing.bin"))
        val failed = DownloadsManager.failedDownloads.getValue("missing.bin")
        // The failed entry keeps the HTTP status as its error, and the partial file is deleted.
        assertEquals("HTTP 404", failed.lastError)
        assertNull(DownloadsManager.activeDownloads["missing.bin"])
        assertFalse(File(outputPath(Uri.parse(failed.outputUri))).exists())
        assertEquals("Download failed: missing.bin", ShadowToast.getTextOfLatestToast())
    }

    @Test fun cancelStopsRunningAndPausedDownloads() {
        val job = running("c.bin")
        // Cancelling a running download ends the job and moves the entry to the failed list.
        runBlocking { cancelActiveDownload(ctx, "c.bin") }
        finish(job)
        paused("p.bin")
        runBlocking { cancelActiveDownload(ctx, "p.bin") }
        for (name in listOf("c.bin", "p.bin")) {
            val failed = DownloadsManager.failedDownloads.getValue(name)
            // Cancelled entries keep the CANCELLING status in the failed list.
            assertEquals(DownloadStatus.CANCELLING, failed.status)
            assertFalse(File(outputPath(Uri.parse(failed.outputUri))).exists())
            assertNull(DownloadsManager.activeDownloads[name])
        }
        assertEquals("Download cancelled: p.bin", ShadowToast.getTextOfLatestToast())
    }

    @Test fun bundleOfAReleaseSourceDownloadsTheNewestReleasesAssets() {
        // Builds one asset object with a download URL under the given tag.
        val asset = { tag: String, name: String -> """{"name":"$name","browser_download_url":"https://github.com/o/r/releases/download/$tag/$name"}""" }
        // The listing has a prerelease v2 first and v1 after it; only v2's asset is expected.
        scripted.add(MockResponse().setBody("""[{"tag_name":"v2","prerelease":true,"published_at":"2026-02-01T00:00:00Z",""" +
            """"assets":[${asset("v2", "new.bin")}]},{"tag_name":"v1","assets":[${asset("v1", "old.bin")}]}]"""))
        val results = mutableStateMapOf<String, BundleResult>()
        // busy starts true for the source, so the final check shows the bundle cleared it.
        val busy = mutableStateMapOf("s" to true)
        val source = ComponentSource("s", "S", "https://api.github.com/repos/o/r/releases", "", false)
        // runComponentBundle runs on the Main dispatcher, and finish's looper idling lets it
        // proceed.
        finish(GlobalScope.async(Dispatchers.Main) { runComponentBundle(results, source, ctx, "All downloaded", busy) })
        assertEquals("/https://api.github.com/repos/o/r/releases", server.takeRequest(5, TimeUnit.SECONDS)!!.path)
        assertEquals(BundleResult(listOf("new.bin"), emptyList(), "v2", true, "2026-02-01T00:00:00Z", 1), results["s"])
        assertArrayEquals(content, completedBytes("new.bin"))
        // Two requests, the listing and new.bin, show that old.bin was never fetched.
        assertEquals(2, server.requestCount)
        assertEquals("All downloaded", ShadowToast.getTextOfLatestToast())
        assertEquals(false, busy["s"])
    }
}
