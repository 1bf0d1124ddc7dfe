/*
 * Refetches Turnip releases for the selected source once loading has finished and the catalog has
 * a Turnip source; the IO-dispatched result replaces turnipReleases.
 */
package com.privazo.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.selectTurnipReleases(
    fullyLoaded: MutableState<Boolean>,
    sourceCatalog: MutableState<SourceCatalog>,
    turnipSourceId: MutableState<String>,
    deviceInfo: MutableState<DeviceInfo?>,
    turnipReleases: MutableState<List<GithubRelease>>
) {
    if (!fullyLoaded.value) return
    if (sourceCatalog.value.turnipSources.isEmpty()) return
    val list = sourceCatalog.value.turnipSources
    val selectedId = turnipSourceId.value
    // The stored value may match a source's id or its name; with no match, the first catalog entry
    // is used.
    val source = list.firstOrNull { it.id == selectedId || it.name == selectedId } ?: list.first()
    val releases = withContext(Dispatchers.IO) { loadTurnipReleases(source, deviceInfo) }
    turnipReleases.value = releases
}
