/*
 * Holds an archive scan: entry count, key file names and kind.
 */
package com.privazo.app

data class ArchiveScan(
    val totalEntries: Int,
    val keyFiles: List<String>,
    val kind: String
)
