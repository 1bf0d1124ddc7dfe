/*
 * Opens a downloaded driver zip, reads the library name from its meta.json and copies that entry
 * into a per-id folder under the app's files directory, returning the written file or null.
 */
package com.privazo.app

import android.content.Context
import java.io.File
import java.util.zip.ZipFile
import org.json.JSONObject

/**
 * The driver .so that a downloaded package's meta.json names, extracted to the app's files
 * (filesDir/drivers/<id>/). Null when the file is no zip, has no meta.json, its libraryName is
 * empty or the zip lacks that .so.
 */
fun extractSoFor(context: Context, id: String, filePath: String): File? = runCatching {
    ZipFile(filePath).use { zip ->
        val meta = zip.getEntry("meta.json") ?: return null
        val libraryName = JSONObject(zip.getInputStream(meta).bufferedReader().readText()).optString("libraryName", "")
        if (libraryName.isEmpty()) return null
        val entry = zip.getEntry(libraryName) ?: return null
        val dir = File(context.filesDir, "drivers/$id").apply { mkdirs() }
        // Only the file name is kept, so a libraryName with a path cannot point outside dir.
        val out = File(dir, File(libraryName).name)
        // An existing file of the same name is overwritten; any I/O or JSON error is caught by
        // runCatching and yields null.
        zip.getInputStream(entry).use { input -> out.outputStream().use { input.copyTo(it) } }
        out
    }
}.getOrNull()
