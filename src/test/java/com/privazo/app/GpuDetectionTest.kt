/*
 * Checks GPU detection. DeviceInfo.collect builds its renderer, model, series, vendor and RAM
 * fields from Robolectric's shadowed Build hardware and ActivityManager memory. The pure helpers
 * detectGpuModel, detectAdrenoSeries and detectGpuVendor turn a renderer string into those three
 * fields.
 */
package com.privazo.app

import android.app.ActivityManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class GpuDetectionTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test fun deviceInfoCollectsGpuFromThePlatform() = runBlocking {
        // Before any hardware is set, the renderer lookup reports "unknown".
        assertEquals("unknown", getGpuRenderer())
        ShadowBuild.setHardware("kalama")
        // 7.5 billion bytes of total memory is expected to be reported as "7 GB".
        val memory = ActivityManager.MemoryInfo().apply { totalMem = 7_500_000_000L }
        shadowOf(ctx.getSystemService(ActivityManager::class.java)).setMemoryInfo(memory)
        val info = DeviceInfo.collect(ctx)
        assertEquals(listOf("Adreno (TM) 740", "740", "7xx", GpuVendor.ADRENO, "7 GB"),
            listOf(info.gpuRenderer, info.gpuModel, info.adrenoSeries, info.gpuVendor, info.ram))
    }

    @Test fun rendererStringsGiveModelSeriesAndVendor() {
        val cases = mapOf(
            "Mali-G715 MC11" to listOf("G715", "unknown", GpuVendor.MALI),
            "Immortalis-G720 MC12" to listOf("G720", "unknown", GpuVendor.MALI),
            "Samsung Xclipse 940" to listOf("unknown", "unknown", GpuVendor.XCLIPSE),
            "PowerVR Rogue GE8320" to listOf("unknown", "unknown", GpuVendor.POWERVR),
            "unknown" to listOf("unknown", "unknown", GpuVendor.UNKNOWN),
        )
        cases.forEach { (renderer, expected) ->
            assertEquals(renderer, expected, listOf(detectGpuModel(renderer), detectAdrenoSeries(renderer), detectGpuVendor(renderer)))
        }
    }
}
