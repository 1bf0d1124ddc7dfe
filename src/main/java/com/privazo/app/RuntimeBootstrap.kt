package com.privazo.app

import android.content.Context
import java.io.File
import java.io.FileOutputStream

/**
 * Copies the runtime .so files from assets/fauxvktest-runtime/ in the APK into the
 * app's private files dir, then registers that directory with the bridge.
 * Extraction happens only while the ready marker is missing; once it exists,
 * the directory is just registered again.
 */
object RuntimeBootstrap {
    private const val RUNTIME_ASSET_DIR = "fauxvktest-runtime"
    private const val READY_MARKER = ".ready"

    private val soNames = listOf(
        "libvulkan_samples.so",
        "libhook_impl.so",
        "libmain_hook.so",
        "libgsl_alloc_hook.so",
        "libfile_redirect_hook.so"
    )

    fun runtimeDir(context: Context) = File(context.filesDir, RUNTIME_ASSET_DIR)

    fun ensure(context: Context) {
        try {
            val dir = runtimeDir(context)
            val marker = File(dir, READY_MARKER)
            // While the marker exists, files are never copied again, even if the assets change.
            if (marker.exists()) {
                // Already extracted. Just (re)wire the path.
                NativeVulkanBridge.setExternalRuntimeDir(dir.absolutePath)
                return
            }

            dir.mkdirs()
            for (name in soNames) {
                // FileOutputStream truncates, so a retry overwrites any partially copied file.
                context.assets.open("$RUNTIME_ASSET_DIR/$name").use { input ->
                    FileOutputStream(File(dir, name)).use { output ->
                        input.copyTo(output)
                    }
                }
            }
            // Written only after every copy succeeds. If any copy throws, the next call extracts
            // everything again.
            marker.writeText("1")
            // Any exception is swallowed, so ensure() never throws.
            NativeVulkanBridge.setExternalRuntimeDir(dir.absolutePath)
        } catch (e: Exception) {
            // Missing or unreadable assets: leave the runtime dir unregistered.
        }
    }
}
