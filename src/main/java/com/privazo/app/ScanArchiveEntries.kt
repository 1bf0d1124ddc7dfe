package com.privazo.app

fun scanArchiveEntries(path: String): ArchiveScan = TODO("#5")
