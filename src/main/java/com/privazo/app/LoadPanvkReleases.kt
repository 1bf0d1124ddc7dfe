/*
 * Picks a Mali-vendor Turnip source, fetches its releases off the main thread and writes them to
 * panvkReleases; it returns early, leaving the list unchanged, until fullyLoaded is true or when
 * no Mali source exists.
 */
package com.privazo.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Fetches releases from the selected Mali (PanVK) source and stores them in
// panvkReleases. Mirrors the structure of loadXclipseReleases.
suspend fun loadPanvkReleases(
    fullyLoaded: MutableState<Boolean>,
    sourceCatalog: MutableState<SourceCatalog>,
    panvkSourceId: MutableState<String>,
    deviceInfo: MutableState<DeviceInfo?>,
    panvkReleases: MutableState<List<GithubRelease>>
) {
    if (!fullyLoaded.value) return
    val catalog = sourceCatalog.value
    val sources = catalog.turnipSources.filter { it.requiredVendor == "mali" }
    if (sources.isEmpty()) return
    val savedId = panvkSourceId.value
    // A saved value may match id or name; otherwise the first Mali source is used.
    val source = sources.firstOrNull { it.id == savedId || it.name == savedId } ?: sources.first()
    val releases = withContext(Dispatchers.IO) {
        val series = deviceInfo.value?.adrenoSeries ?: "unknown"
        fetchTurnipReleases(source, series)
    }
    panvkReleases.value = releases
}
