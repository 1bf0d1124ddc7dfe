/*
 * Loads the selected wrapper source's data, choosing from registry entries typed "wrapper" by
 * matching the stored id or name and falling back to the first. The banner source fills
 * wrapperItems from the catalog, and any other source fetches releases into wrapperReleases. Each
 * branch empties the other list, so only one is populated.
 */
package com.privazo.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadWrapperSources(
    fullyLoaded: MutableState<Boolean>,
    registryEntries: MutableState<List<DriverRegistryEntry>>,
    wrapperSourceId: MutableState<String>,
    wrapperItems: MutableState<List<WrapperItem>>,
    wrapperReleases: MutableState<List<GithubRelease>>,
    deviceInfo: MutableState<DeviceInfo?>,
) {
    // Does nothing until loading has finished and registry entries exist.
    if (!fullyLoaded.value || registryEntries.value.isEmpty()) return
    val sources = registryEntries.value
        .filter { it.driverType == "wrapper" }
        .map { DriverRegistryRepository.toTurnipSource(it) }
    if (sources.isEmpty()) return
    val selected = wrapperSourceId.value
    val source = sources.firstOrNull { it.id == selected || it.name == selected } ?: sources.first()
    if (source.id == "reg-wrapper-banner") {
        wrapperItems.value = withContext(Dispatchers.IO) { loadWrappersCatalog() }
        wrapperReleases.value = emptyList()
    } else {
        wrapperItems.value = emptyList()
        wrapperReleases.value = withContext(Dispatchers.IO) { fetchTurnipReleasesTask(source, deviceInfo) }
    }
}
