/*
 * Reads driver package metadata from a zip's top-level meta.json, and checks whether a driver
 * shared library exports vkGetInstanceProcAddr by walking its ELF headers directly. Both entry
 * points wrap their work in runCatching, so a malformed file, a bad offset or an out-of-range read
 * yields null or false instead of throwing. The ELF check memory-maps the whole file and reads
 * fields at the fixed header offsets for 32- or 64-bit files.
 */
package com.privazo.app

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.util.zip.ZipFile

/** Reads driver packages (.zip / .adpkg with a meta.json) and the driver .so's exported symbols. */
object DriverMetaParser {
    data class DriverMeta(
        val schemaVersion: Int,
        val name: String,
        val description: String,
        val author: String,
        val packageVersion: String,
        val vendor: String,
        val driverVersion: String,
        val minApi: Int,
        val libraryName: String,
    )

    /** The package's top-level meta.json; null when the file is no zip, has none, or it names no library. */
    fun parse(context: Context, path: String): DriverMeta? = runCatching {
        /**
         * use closes the zip. Because runCatching and use are inline, each return null exits parse
         * itself.
         */
        ZipFile(path).use { zip ->
            val entry = zip.getEntry("meta.json") ?: return null
            val o = JSONObject(zip.getInputStream(entry).bufferedReader().readText())
            // optString gives "" for a missing key. Other missing fields therefore become "",
            // minApi becomes 0 and schemaVersion becomes 1.
            val libraryName = o.optString("libraryName")
            if (libraryName.isBlank()) return null
            DriverMeta(
                schemaVersion = o.optInt("schemaVersion", 1),
                name = o.optString("name"),
                description = o.optString("description"),
                author = o.optString("author"),
                packageVersion = o.optString("packageVersion"),
                vendor = o.optString("vendor"),
                driverVersion = o.optString("driverVersion"),
                minApi = o.optInt("minApi"),
                libraryName = libraryName,
            )
        }
    }.getOrNull()

    /**
     * Whether the ELF's dynamic symbol table (.dynsym with its string table) has a defined global or weak
     * "vkGetInstanceProcAddr" of default or protected visibility; 32- and 64-bit little-endian.
     */
    fun soExportsVkGetInstanceProcAddr(file: File?): Boolean {
        // A null file, a missing path or a directory gives false before any read.
        if (file == null || !file.isFile) return false
        return runCatching {
            RandomAccessFile(file, "r").use { raf ->
                val b = raf.channel.map(FileChannel.MapMode.READ_ONLY, 0, raf.length()).order(ByteOrder.LITTLE_ENDIAN)
                hasExport(b, "vkGetInstanceProcAddr")
            }
        }.getOrDefault(false)
    }

    private fun hasExport(b: ByteBuffer, symbol: String): Boolean {
        // Rejects files shorter than the 52-byte 32-bit ELF header, files without the ELF magic,
        // and files whose data byte is not 1 (little-endian), matching the buffer's byte order.
        if (b.limit() < 52 || b.getInt(0) != 0x464C457F || b.get(5).toInt() != 1) return false
        // Byte 4 is the ELF class: 1 means 32-bit and 2 means 64-bit; any other value is rejected.
        val is64 = when (b.get(4).toInt()) { 1 -> false; 2 -> true; else -> return false }
        // Address-sized fields are 8 bytes in 64-bit files; 32-bit values are masked so they stay
        // unsigned.
        fun word(at: Int): Long = if (is64) b.getLong(at) else b.getInt(at).toLong() and 0xFFFFFFFFL
        val shoff = word(if (is64) 0x28 else 0x20).toInt()
        val shentsize = b.getShort(if (is64) 0x3A else 0x2E).toInt() and 0xFFFF
        val shnum = b.getShort(if (is64) 0x3C else 0x30).toInt() and 0xFFFF
        fun section(i: Int) = shoff + i * shentsize
        val wanted = symbol.toByteArray()
        for (i in 0 until shnum) {
            val sh = section(i)
            if (b.getInt(sh + 4) != 11) continue // SHT_DYNSYM
            val symOff = word(sh + if (is64) 0x18 else 0x10).toInt()
            val symSize = word(sh + if (is64) 0x20 else 0x14).toInt()
            // The section's link field gives the index of its string table section, where symbol
            // names live.
            val strSh = section(b.getInt(sh + if (is64) 0x28 else 0x18))
            val strOff = word(strSh + if (is64) 0x18 else 0x10).toInt()
            val entSize = if (is64) 24 else 16
            // The loop visits only whole entries. For example, a 64-bit table of 72 bytes is read
            // at offsets 0, 24 and 48.
            for (s in symOff until symOff + symSize - entSize + 1 step entSize) {
                val info = b.get(s + if (is64) 4 else 12).toInt()
                val other = b.get(s + if (is64) 5 else 13).toInt() and 3
                val shndx = b.getShort(s + if (is64) 6 else 14).toInt() and 0xFFFF
                val bind = (info shr 4) and 0xF
                // Skips undefined symbols (section index 0), bindings other than global (1) or
                // weak (2), and visibility other than default (0) or protected (3).
                if (shndx == 0 || (bind != 1 && bind != 2) || (other != 0 && other != 3)) continue
                val nameAt = strOff + b.getInt(s)
                // Besides the byte-by-byte match, the name must end in a NUL, so a longer name
                // sharing the prefix does not match.
                if ((wanted.indices).all { b.get(nameAt + it) == wanted[it] } && b.get(nameAt + wanted.size).toInt() == 0) return true
            }
        }
        return false
    }
}
