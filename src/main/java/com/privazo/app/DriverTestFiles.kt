/*
 * Driver-test helpers: one adds the trailing slash that the loader's directory argument needs, the
 * other reads the last non-blank line of a per-test step file written by native code.
 */
package com.privazo.app

import android.content.Context
import java.io.File

/** The driver loader joins dir + name, so the dir must end with '/'. */
fun ensureTrailingSlash(path: String): String = if (path.endsWith("/")) path else "$path/"

/**
 * The last step the native library wrote to driver_test_<resultId>.step (one line per step), so a
 * crash or timeout can name where it stopped; "" when there is no step file or it is empty.
 */
fun stepLogTail(context: Context, resultId: String): String {
    val file = File(context.filesDir, "driver_test_$resultId.step")
    return runCatching { file.readLines().lastOrNull { it.isNotBlank() }?.trim() }.getOrNull() ?: ""
}
