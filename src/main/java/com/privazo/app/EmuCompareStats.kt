/*
 * Download, release, star and update-age figures for comparing emulators.
 */
package com.privazo.app

private data class EmuCompareStats(
    val downloads: Long,
    val releaseCount: Int,
    val stars: Long,
    val latestTag: String,
    val daysSinceUpdate: Long,
    val avgDownloads: Long,
)
