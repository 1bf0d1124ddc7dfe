/*
 * Caches text bodies per key as files in the app's files directory. read treats files older than
 * maxAgeDays as absent, and read and write both swallow all exceptions.
 */
package com.privazo.app

import android.content.Context
import java.io.File

object DiskRegistryCache {
    private fun file(context: Context, key: String): File {
        // Any character other than letters, digits, underscore, dot or dash becomes an underscore,
        // so key "a/b c" maps to registry_cache_a_b_c.json.
        val safe = key.replace(Regex("[^A-Za-z0-9_.-]"), "_")
        return File(context.filesDir, "registry_cache_$safe.json")
    }

    /** Returns the cached JSON body, or null if missing, expired, blank or unreadable. */
    fun read(context: Context, key: String, maxAgeDays: Int = 7): String? = try {
        val f = file(context, key)
        if (!f.exists()) null
        else if (System.currentTimeMillis() - f.lastModified() > maxAgeDays * 86_400_000L) null
        else f.readText().takeIf { it.isNotBlank() }
    } catch (e: Exception) { null }

    fun write(context: Context, key: String, body: String) {
        try {
            val f = file(context, key)
            f.parentFile?.mkdirs()
            f.writeText(body)
        } catch (e: Exception) { /* best effort */ }
    }
}
