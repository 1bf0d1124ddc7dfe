/*
 * Works out the device GPU and memory for display. The renderer string comes from a throwaway
 * EGL/GLES context or, failing that, from a lookup of platform names. The detect functions then
 * parse that string for model, Adreno series and vendor. The parsers are pure string functions and
 * can be fed any renderer text.
 */
package com.privazo.app

import android.app.ActivityManager
import android.content.Context
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.GLES20
import android.os.Build
import kotlin.math.ceil

// Platform names the system reports (board platform, Build.HARDWARE / BOARD / SOC_MODEL) with the
// GPU renderer string of that SoC, for when no GL context can be made.
private val boardRenderers: Map<String, String> = mapOf(
    "kona" to "Adreno (TM) 650", "sm8250" to "Adreno (TM) 650",
    "lahaina" to "Adreno (TM) 660", "sm8350" to "Adreno (TM) 660",
    "taro" to "Adreno (TM) 730", "sm8450" to "Adreno (TM) 730",
    "kalama" to "Adreno (TM) 740", "sm8550" to "Adreno (TM) 740",
    "pineapple" to "Adreno (TM) 750", "sm8650" to "Adreno (TM) 750",
    "sun" to "Adreno (TM) 830", "sm8750" to "Adreno (TM) 830",
    "mt6983" to "Mali-G710 MC10", "mt6985" to "Immortalis-G715 MC11",
    "s5e9925" to "Samsung Xclipse 920", "s5e9945" to "Samsung Xclipse 940",
)

/** The GPU renderer string: from GLES when a context can be made, else from the platform name; "unknown" when neither gives one. */
fun getGpuRenderer(): String {
    glesRenderer()?.let { return it }
    // Build.SOC_MODEL exists only from API 31, so older systems skip it.
    val socModel = if (Build.VERSION.SDK_INT >= 31) Build.SOC_MODEL else ""
    val names = listOf(systemProperty("ro.board.platform"), Build.HARDWARE, Build.BOARD, socModel)
    // Names are tried in list order and the first one found in the table wins; a null property is
    // passed over.
    return names.firstNotNullOfOrNull { it?.trim()?.lowercase()?.let(boardRenderers::get) } ?: "unknown"
}

// An off-screen 1x1 GLES 2 context, only to read GL_RENDERER.
private fun glesRenderer(): String? = try {
    val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
    if (display == null || display == EGL14.EGL_NO_DISPLAY) null
    else {
        val version = IntArray(2)
        // Writes the EGL major and minor version into slots 0 and 1 of version.
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) null
        else try {
            val configs = arrayOfNulls<EGLConfig>(1)
            val count = IntArray(1)
            val attribs = intArrayOf(
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE,
            )
            // A failed call or zero matching configs gives null; eglTerminate in the finally block
            // still runs.
            if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, count, 0) || count[0] == 0) null
            else {
                val context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
                val surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                    intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0)
                val renderer = if (EGL14.eglMakeCurrent(display, surface, surface, context)) GLES20.glGetString(GLES20.GL_RENDERER) else null
                // The context is released from this thread before the surface and context are
                // destroyed.
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
                EGL14.eglDestroySurface(display, surface)
                EGL14.eglDestroyContext(display, context)
                renderer?.takeIf { it.isNotBlank() }
            }
        } finally {
            // Runs on every path after a successful eglInitialize, including the null returns
            // above.
            EGL14.eglTerminate(display)
        }
    }
} catch (t: Throwable) {
    null
}

private fun systemProperty(name: String): String? = try {
    // SystemProperties is reached by reflection; any lookup or call error gives null.
    Class.forName("android.os.SystemProperties").getMethod("get", String::class.java).invoke(null, name) as? String
} catch (e: Exception) {
    null
}

/** "Adreno (TM) 740" → "740", "Mali-G715 MC11" → "G715"; otherwise "unknown". */
fun detectGpuModel(renderer: String): String {
    // Takes the first 3- or 4-digit run after "Adreno": "Adreno (TM) 740" gives "740".
    Regex("Adreno\\D*(\\d{3,4})", RegexOption.IGNORE_CASE).find(renderer)?.let { return it.groupValues[1] }
    // "Immortalis-G715 MC11" gives "G715"; the letter is upper-cased, so "mali-g710" gives "G710".
    Regex("(?:Mali|Immortalis)[-\\s]*([GT]\\d{2,4})", RegexOption.IGNORE_CASE).find(renderer)?.let { return it.groupValues[1].uppercase() }
    return "unknown"
}

/** The Adreno series of the renderer, "740" → "7xx"; "unknown" for other GPUs. */
fun detectAdrenoSeries(renderer: String): String {
    if (!renderer.contains("adreno", ignoreCase = true)) return "unknown"
    val model = detectGpuModel(renderer)
    // Uses only the first digit: "830" gives "8xx" and "650" gives "6xx".
    return if (model == "unknown") "unknown" else "${model.first()}xx"
}

fun detectGpuVendor(renderer: String): GpuVendor {
    // Checks run in order, so a string naming two vendors is classed by the first one that
    // matches.
    val r = renderer.lowercase()
    return when {
        "adreno" in r -> GpuVendor.ADRENO
        "mali" in r || "immortalis" in r -> GpuVendor.MALI
        "xclipse" in r -> GpuVendor.XCLIPSE
        "powervr" in r -> GpuVendor.POWERVR
        else -> GpuVendor.UNKNOWN
    }
}

/** Total memory as whole gigabytes, rounded up ("12 GB"); "unknown" when the system reports none. */
fun getTotalRam(context: Context): String {
    val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return "unknown"
    val info = ActivityManager.MemoryInfo()
    am.getMemoryInfo(info)
    if (info.totalMem <= 0) return "unknown"
    // With a totalMem of 11.5 GiB, ceil gives 12, so the result is "12 GB".
    return "${ceil(info.totalMem / (1024.0 * 1024.0 * 1024.0)).toInt()} GB"
}
