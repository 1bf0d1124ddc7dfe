/*
 * Opens the zip once, collects the non-directory names, picks the key files and classifies the
 * archive, and use closes the zip afterwards.
 */
package com.privazo.app

import java.util.zip.ZipFile

/**
 * Lists a zip's entries: their count, the key files (meta.json and other top-level .json, .so, .dll) and its
 * kind: "driver" (meta.json and a .so), "wcp" (profile.json), else "zip".
 */
fun scanArchiveEntries(path: String): ArchiveScan = ZipFile(path).use { zip ->
    val names = zip.entries().asSequence().filterNot { it.isDirectory }.map { it.name }.toList()
    // Only top-level .json files count, so "meta.json" does and "a/b.json" doesn't, while .so and
    // .dll count at any depth.
    val keyFiles = names.filter {
        ('/' !in it && it.endsWith(".json", true)) || it.endsWith(".so", true) || it.endsWith(".dll", true)
    }
    val kind = when {
        "meta.json" in names && names.any { it.endsWith(".so", true) } -> "driver"
        "profile.json" in names -> "wcp"
        else -> "zip"
    }
    // zip.size() also counts directory entries, so it can exceed the number of names scanned.
    ArchiveScan(zip.size(), keyFiles, kind)
}
