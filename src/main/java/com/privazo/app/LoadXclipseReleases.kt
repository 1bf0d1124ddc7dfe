package com.privazo.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Fetches Turnip releases from the selected source marked for Xclipse GPUs and
// stores them in xclipseReleases. Does nothing when no such source exists.
suspend fun loadXclipseReleases(
    fullyLoaded: MutableState<Boolean>,
    sourceCatalog: MutableState<SourceCatalog>,
    xclipseSourceId: MutableState<String>,
    deviceInfo: MutableState<DeviceInfo?>,
    xclipseReleases: MutableState<List<GithubRelease>>
) {
    if (!fullyLoaded.value) return
    val catalog = sourceCatalog.value
    val sources = catalog.turnipSources.filter { it.requiredVendor == "xclipse" }
    // Returning here leaves xclipseReleases unchanged and ensures sources.first() below cannot
    // throw.
    if (sources.isEmpty()) return
    val savedId = xclipseSourceId.value
    // The saved value may be an id or a name. When nothing matches, the first Xclipse source is
    // used.
    val source = sources.firstOrNull { it.id == savedId || it.name == savedId }
        ?: sources.first()
    val releases = withContext(Dispatchers.IO) {
        val series = deviceInfo.value?.adrenoSeries ?: "unknown"
        fetchTurnipReleases(source, series)
    }
    xclipseReleases.value = releases
}
