/*
 * Tests driver package recognition and the ELF export check. writeZip builds archives from
 * name/bytes pairs, which DriverMetaParser.parse and scanArchiveEntries read back. elf() assembles
 * a minimal little-endian shared object, 32- or 64-bit, whose dynamic symbol table
 * soExportsVkGetInstanceProcAddr walks. TEST_META and writeZip are shared with other tests in the
 * package.
 */
package com.privazo.app

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * libraryName equals the library entry name placed in the driver zips built with this metadata.
 */
const val TEST_META = """{"schemaVersion":1,"name":"Test Driver","description":"d","author":"a","packageVersion":"3",
"vendor":"Mesa","driverVersion":"24.0","minApi":28,"libraryName":"libvulkan_test.so"}"""

/**
 * Creates missing parent directories and writes the entries in argument order, replacing any file
 * at that path; returns the same file so callers can keep a handle.
 */
fun writeZip(file: File, vararg entries: Pair<String, ByteArray>): File {
    file.parentFile?.mkdirs()
    ZipOutputStream(file.outputStream()).use { z -> entries.forEach { (n, b) -> z.putNextEntry(ZipEntry(n)); z.write(b) } }
    return file
}

@RunWith(RobolectricTestRunner::class)
class DriverMetaParserTest {
    private val dir = ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir

    @Test fun parsesMetaAndScansArchives() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        val drv = writeZip(File(dir, "drv.adpkg"), "meta.json" to TEST_META.toByteArray(), "libvulkan_test.so" to ByteArray(4))
        val meta = DriverMetaParser.parse(ctx, drv.path)!!
        assertEquals(listOf("Test Driver", "Mesa", "24.0", "libvulkan_test.so"), listOf(meta.name, meta.vendor, meta.driverVersion, meta.libraryName))
        assertEquals(28, meta.minApi)
        // For the driver zip the scan expects two entries, both names listed and kind driver; for
        // the plain zip below, three entries, with notes/a.json left out of the list and kind wcp.
        assertEquals(ArchiveScan(2, listOf("meta.json", "libvulkan_test.so"), "driver"), scanArchiveEntries(drv.path))

        val plain = writeZip(File(dir, "dxvk.zip"), "x64/d3d11.dll" to ByteArray(1), "notes/a.json" to ByteArray(1), "profile.json" to ByteArray(1))
        // parse returns null rather than throwing for a zip without meta.json, a meta.json naming
        // no library, and a path with no file.
        assertNull(DriverMetaParser.parse(ctx, plain.path))
        assertEquals(ArchiveScan(3, listOf("x64/d3d11.dll", "profile.json"), "wcp"), scanArchiveEntries(plain.path))
        val noLib = writeZip(File(dir, "nolib.zip"), "meta.json" to """{"name":"x"}""".toByteArray())
        assertNull(DriverMetaParser.parse(ctx, noLib.path))
        assertNull(DriverMetaParser.parse(ctx, File(dir, "absent.zip").path))
    }

    // A minimal little-endian ELF: header, .dynstr, .dynsym (null symbol + one), section headers [null, dynsym, dynstr].
    private fun elf(is64: Boolean, shndx: Int, name: String = "vkGetInstanceProcAddr"): File {
        val str = "\u0000$name\u0000".toByteArray()
        // For the 64-bit default name the string table is 23 bytes, symbols start at 87, section
        // headers at 135 and the buffer is 327 bytes; for 32-bit these are 75, 107 and 227.
        val (eh, sym, sh) = if (is64) Triple(64, 24, 64) else Triple(52, 16, 40)
        val symOff = eh + str.size
        val shOff = symOff + 2 * sym
        val b = ByteBuffer.allocate(shOff + 3 * sh).order(ByteOrder.LITTLE_ENDIAN)
        // Offsets and sizes are 8 bytes in ELF64 and 4 in ELF32; sh_link is 4 bytes in both, so
        // section() writes it with putInt.
        fun word(at: Int, v: Int) { if (is64) b.putLong(at, v.toLong()) else b.putInt(at, v) }
        b.putInt(0, 0x464C457F).put(4, if (is64) 2 else 1).put(5, 1)
        word(if (is64) 0x28 else 0x20, shOff)
        b.putShort(if (is64) 0x3A else 0x2E, sh.toShort()).putShort(if (is64) 0x3C else 0x30, 3)
        b.position(eh); b.put(str)
        val s = symOff + sym
        // Symbol 1 gets name offset 1, just past the leading NUL of the string table, and section
        // index shndx; index 0 leaves it undefined, as an import.
        b.putInt(s, 1).put(s + if (is64) 4 else 12, 0x12).putShort(s + if (is64) 6 else 14, shndx.toShort())
        fun section(i: Int, type: Int, off: Int, size: Int, link: Int) {
            val h = shOff + i * sh
            b.putInt(h + 4, type).putInt(h + if (is64) 0x28 else 0x18, link)
            word(h + if (is64) 0x18 else 0x10, off); word(h + if (is64) 0x20 else 0x14, size)
        }
        // Section 1 is the symbol table, linked to section 2, the string table; header 0 stays all
        // zero as the null section.
        section(1, 11, symOff, 2 * sym, 2)
        section(2, 3, eh, str.size, 0)
        // The name combines class, section index and symbol name, so each variant gets its own
        // file.
        return File(dir, "t${is64}$shndx$name.so").apply { writeBytes(b.array()) }
    }

    @Test fun elfExportCheckReadsDynamicSymbols() {
        assertTrue(DriverMetaParser.soExportsVkGetInstanceProcAddr(elf(true, 1)))
        assertTrue(DriverMetaParser.soExportsVkGetInstanceProcAddr(elf(false, 1)))
        // An import (undefined symbol) or another name is no export.
        assertFalse(DriverMetaParser.soExportsVkGetInstanceProcAddr(elf(true, 0)))
        assertFalse(DriverMetaParser.soExportsVkGetInstanceProcAddr(elf(false, 0)))
        assertFalse(DriverMetaParser.soExportsVkGetInstanceProcAddr(elf(true, 1, "vkGetInstanceProcAddrX")))
        // A zip instead of an ELF, and a null file, both give false.
        assertFalse(DriverMetaParser.soExportsVkGetInstanceProcAddr(File(dir, "drv.adpkg")))
        assertFalse(DriverMetaParser.soExportsVkGetInstanceProcAddr(null))
    }
}
