/*
 * Tests DriverTestService and benchmarkDriver under Robolectric, using a lavapipe library from
 * NativeVulkanBridgeTest. The service is built and given one start command on the test thread, and
 * each result is read from the JSON file resultFile names for a resultId. benchmarkDriver starts
 * the service and waits, so it runs on its own thread. The test then picks up the recorded start
 * intent and runs the service itself.
 */
package com.privazo.app

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DriverTestServiceTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /**
     * create followed by startCommand invokes onStartCommand directly, with flags 0 and start id
     * 1.
     */
    private fun start(intent: Intent) =
        Robolectric.buildService(DriverTestService::class.java, intent).create().startCommand(0, 1)

    /**
     * Polls every 100 ms for up to 30 s; if the file never appears, readText throws and the test
     * fails.
     */
    private fun awaitResult(resultId: String): JSONObject {
        val file = DriverTestService.resultFile(ctx, resultId)
        val deadline = System.currentTimeMillis() + 30_000
        while (!file.exists() && System.currentTimeMillis() < deadline) Thread.sleep(100)
        return JSONObject(file.readText())
    }

    @Test fun missingExtrasWriteBadArgs() {
        start(Intent(ctx, DriverTestService::class.java).putExtra("resultId", "x").putExtra("driverDir", "/tmp/"))
        // The file is read at once, with no waiting, so the failure must be written before
        // startCommand returns.
        val o = JSONObject(DriverTestService.resultFile(ctx, "x").readText())
        assertFalse(o.getBoolean("success"))
        assertEquals("BAD_ARGS", o.getString("errorCode"))
    }

    @Test fun benchmarkDriverRunsTheServiceOnADriverPackage() {
        val so = NativeVulkanBridgeTest.lavapipeSo()
        val zip = NativeVulkanBridgeTest.driverZip(ctx, so.name, so)
        val results = mutableStateOf(mapOf<String, BenchmarkResult>())
        val running = mutableStateOf<String?>("d")
        val caller = Thread {
            runBlocking {
                benchmarkDriver({ id, path -> extractSoFor(ctx, id, path) }, "d", zip.path, adrenotoolsDirs(ctx), ctx,
                    mutableStateOf(mapOf()), results, running)
            }
        }
        caller.start()
        // Robolectric records startService; the service is run here as Android would run it.
        var intent: Intent? = null
        // Polling stops early if the caller thread ends without starting the service.
        while (intent == null && caller.isAlive) { Thread.sleep(50); intent = shadowOf(ctx as Application).nextStartedService }
        // driverDir is drivers/d/ under filesDir, with a trailing slash.
        assertEquals(File(ctx.filesDir, "drivers/d/").path + "/", intent!!.getStringExtra("driverDir"))
        start(intent)
        caller.join(30_000)
        val r = results.value.getValue("d")
        // Expects success on llvmpipe with positive fill bandwidth; running is cleared, and the
        // extracted library has the source's length.
        assertTrue(r.errorMessage, r.success && r.deviceName.contains("llvmpipe") && r.fillBandwidthGBs > 0)
        assertNull(running.value)
        assertEquals(so.length(), File(ctx.filesDir, "drivers/d/${so.name}").length())
    }

    @Test fun renderStageWritesTheReadBackPixels() {
        val so = NativeVulkanBridgeTest.lavapipeSo()
        val (tmp, hookLib) = adrenotoolsDirs(ctx)
        start(Intent(ctx, DriverTestService::class.java).putExtra("driverDir", ensureTrailingSlash(so.parent))
            .putExtra("driverName", so.name).putExtra("tmpDir", tmp).putExtra("hookLibDir", hookLib)
            .putExtra("resultId", "r").putExtra("stage", "render"))
        // A 64-pixel-wide render is read back, and the centre and corner pixels must hold their
        // two distinct expected colours.
        val render = awaitResult("r").getJSONObject("render")
        assertTrue(render.toString(), render.getBoolean("success"))
        assertEquals(64, render.getInt("width"))
        assertEquals("#FF0000FF", render.getString("centerPixel"))
        assertEquals("#0000FFFF", render.getString("cornerPixel"))
    }

    @Test fun stepLogTailNamesTheLastNativeStep() {
        // With no step file yet the tail is empty.
        assertEquals("", stepLogTail(ctx, "s"))
        val step = File(ctx.filesDir, "driver_test_s.step")
        // Loading a missing library records its dlopen step in driver_test_s.step, the file
        // stepLogTail reads for id s.
        NativeVulkanBridge.collectDriverAdrenotoolsInProcess(ctx.filesDir.path, "missing.so", "", "", step.path)
        assertTrue(step.readLines().first().startsWith("dlopen ${ctx.filesDir.path}/missing.so"))
        assertTrue(stepLogTail(ctx, "s").startsWith("error DLOPEN_FAILED: "))
    }

    @Test fun packageWithoutSoIsExtractFailed() {
        val zip = NativeVulkanBridgeTest.driverZip(ctx, "libvulkan_x.so", null)
        val flags = mutableStateOf(mapOf<String, Boolean>())
        val results = mutableStateOf(mapOf<String, BenchmarkResult>())
        val running = mutableStateOf<String?>("b")
        runBlocking {
            benchmarkDriver({ id, path -> extractSoFor(ctx, id, path) }, "b", zip.path, adrenotoolsDirs(ctx), ctx, flags, results, running)
        }
        // With no library in the package, benchmarkDriver finishes on the test thread without a
        // service run, recording EXTRACT_FAILED, flag b false and no running id.
        assertEquals("EXTRACT_FAILED", results.value.getValue("b").errorCode)
        assertEquals(false, flags.value["b"])
        assertNull(running.value)
    }
}
