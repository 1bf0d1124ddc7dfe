/*
 * Gathers a snapshot of the device: Android version with SDK level, total RAM, GPU renderer and
 * the GPU details derived from it, brand, model and soc name. collect runs on the IO dispatcher
 * and reads the renderer once, then passes that one string to each GPU detector.
 */
package com.privazo.app

import android.content.Context
import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

data class DeviceInfo(
    val androidVersion: String,
    val ram: String,
    val gpuRenderer: String,
    val adrenoSeries: String,
    val gpuModel: String,
    val gpuVendor: GpuVendor,
    val deviceBrand: String = "",
    val deviceModel: String = "",
    val socName: String = ""
) {
    companion object {
        suspend fun collect(context: Context): DeviceInfo = withContext(Dispatchers.IO) {
            val renderer = getGpuRenderer()
            // The model is computed once because both gpuModel and the soc lookup use it.
            val gpuModel = detectGpuModel(renderer)
            DeviceInfo(
                androidVersion = Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")",
                ram = getTotalRam(context),
                gpuRenderer = renderer,
                adrenoSeries = detectAdrenoSeries(renderer),
                gpuModel = gpuModel,
                gpuVendor = detectGpuVendor(renderer),
                deviceBrand = Build.MANUFACTURER.ifBlank { Build.BRAND },
                deviceModel = Build.MODEL.ifBlank { Build.DEVICE },
                socName = SocNameMapper.getCurrentSocName(context, gpuModel)
            )
        }
    }
}
