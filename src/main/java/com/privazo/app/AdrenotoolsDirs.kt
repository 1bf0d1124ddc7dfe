/*
 * Builds the driver loader's two directories, a scratch folder and the runtime directory, creating
 * both when absent and returning their absolute paths through ensureTrailingSlash.
 */
package com.privazo.app

import android.content.Context
import java.io.File

/** (external tmp dir, internal hook lib dir) handed to the driver loader. */
fun adrenotoolsDirs(context: Context): Pair<String, String> {
    // The external files dir can be unavailable (no shared storage); the cache dir stands in then.
    val tmp = File(context.getExternalFilesDir(null) ?: context.cacheDir, "adrenotools_tmp").apply { mkdirs() }
    val hookLib = RuntimeBootstrap.runtimeDir(context).apply { mkdirs() }
    return ensureTrailingSlash(tmp.absolutePath) to ensureTrailingSlash(hookLib.absolutePath)
}
