/*
 * Runs the real native Vulkan bridge against the host's system Vulkan loader and the lavapipe
 * software device. It collects device info, runs the benchmark through the screen-state helper,
 * and loads the lavapipe .so as a driver through the adrenotools entry points. The companion finds
 * lavapipe from its ICD manifest and builds driver zip packages.
 */
package com.privazo.app

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The native library on Debian's Vulkan loader and Mesa's software device (lavapipe). */
@RunWith(RobolectricTestRunner::class)
class NativeVulkanBridgeTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test fun collectsTheSystemDevice() {
        val info = collectDeviceVulkanInfo()
        // The error message is the assertion message, so a native failure shows its own reason.
        assertTrue(info.errorMessage, info.success)
        assertTrue(info.loader.startsWith("libvulkan.so.1 1."))
        assertEquals(info.instanceExtCount, info.instanceExtensions.size)
        assertEquals(info.deviceCount, info.devices.size)
        // Picked by name because the host may expose more devices than the software one.
        val dev = info.devices.first { "llvmpipe" in it.deviceName }
        assertEquals("CPU", dev.deviceType)
        assertTrue(dev.apiVersion, dev.apiVersion.matches(Regex("""1\.\d+\.\d+""")))
        assertTrue(dev.limits.getValue("maxImageDimension2D").toInt() >= 4096)
        assertTrue(dev.memoryHeaps.all { it.size > 0 } && dev.memoryTypes.isNotEmpty())
        assertTrue("COMPUTE" in dev.queueFamilies[0].queueFlags)
        // The granularity is expected as three components (width, height, depth).
        assertEquals(3, dev.queueFamilies[0].minImageTransferGranularity.size)
        assertTrue(dev.extensions.any { it.name == "VK_KHR_swapchain" })
        assertTrue(dev.formats.any { it.format == "R8G8B8A8_UNORM" && it.optimalTilingFeatures > 0 })
    }

    @Test fun systemBenchmarkFillsTheScreenStates() {
        // An unconfined Main dispatcher runs the state updates inline, so the states are final
        // when runBlocking returns.
        Dispatchers.setMain(UnconfinedTestDispatcher())
        try {
            val result = mutableStateOf<BenchmarkResult?>(null)
            val error = mutableStateOf<String?>(null)
            val loading = mutableStateOf(true)
            runBlocking { runBenchmarkWithTimeout(result, error, loading) }
            val r = result.value!!
            assertTrue(r.errorMessage, r.success)
            assertNull(error.value)
            assertFalse(loading.value)
            assertTrue(r.fillBandwidthGBs > 0 && r.copyBandwidthGBs > 0)
            assertTrue(r.computeError, r.computeGFLOPS > 0 && r.computeError.isEmpty())
            assertTrue(r.cpuIntMIPS > 0 && r.cpuFloatMFLOPS > 0 && r.cpuThreads >= 1)
            assertTrue(r.totalScore > 0 && r.bufferSizeMB > 0 && r.fillIterations > 0 && r.timestampPeriodNs > 0)
        } finally {
            // Reset in finally so a failed assertion cannot leave the test dispatcher installed
            // for later tests.
            Dispatchers.resetMain()
        }
    }

    @Test fun driverSoRunsThroughTheIcdEntry() {
        val so = lavapipeSo()
        // Returns a temp directory that must exist and a hook library path equal to the runtime
        // dir plus a trailing slash.
        val (tmp, hookLib) = adrenotoolsDirs(ctx)
        assertTrue(File(tmp).isDirectory && hookLib == RuntimeBootstrap.runtimeDir(ctx).path + "/")
        // The library directory needs a trailing slash, and the file name is passed separately.
        val (info, bench) = NativeVulkanBridge.testDriverAdrenotools(ensureTrailingSlash(so.parent), so.name, tmp, hookLib)
        assertTrue(info.errorMessage, info.success)
        assertTrue(info.loader, "vk_icdGetInstanceProcAddr" in info.loader)
        assertTrue(info.devices.any { "llvmpipe" in it.deviceName })
        assertTrue(bench.errorMessage, bench.success && bench.copyBandwidthGBs > 0)

        // A library name that does not exist gives the DLOPEN_FAILED code instead of throwing.
        val missing = VulkanInfoPayload.fromJson(NativeVulkanBridge.collectDriverAdrenotools(tmp, "none.so", tmp, hookLib))
        assertEquals("DLOPEN_FAILED", missing.errorCode)
        // An empty library name makes the benchmark report failure.
        val notVulkan = BenchmarkResult.fromJson(NativeVulkanBridge.benchmarkDriverAdrenotools(tmp, "", tmp, hookLib))
        assertFalse(notVulkan.success)
    }

    companion object {
        /** Mesa's software driver .so as its ICD manifest names it (no arch-specific path). */
        fun lavapipeSo(): File = File("/usr/share/vulkan/icd.d").listFiles { f -> f.name.startsWith("lvp_icd") }!!
            .map { File(JSONObject(it.readText()).getJSONObject("ICD").getString("library_path")) }
            .first { it.isFile }

        /** A driver package: meta.json naming [libraryName], plus [so] under that name when given. */
        fun driverZip(ctx: Context, libraryName: String, so: File?): File {
            // Named after the library in the cache dir, so a repeated call with the same name
            // overwrites the earlier zip.
            val zip = File(ctx.cacheDir, "$libraryName.zip")
            ZipOutputStream(zip.outputStream()).use { z ->
                z.putNextEntry(ZipEntry("meta.json"))
                // The library name is inserted into the JSON without escaping.
                z.write("""{"schemaVersion":1,"libraryName":"$libraryName"}""".toByteArray())
                // Passing null builds a package whose meta.json names a library the zip does not
                // contain.
                if (so != null) {
                    z.putNextEntry(ZipEntry(libraryName))
                    so.inputStream().use { it.copyTo(z) }
                }
            }
            return zip
        }
    }
}
