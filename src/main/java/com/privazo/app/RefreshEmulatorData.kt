package com.privazo.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun refreshEmulatorData(
    emulatorAppContext: Context?,
    isRefreshingLocal: MutableState<Boolean>,
    emulatorInsights: MutableState<EmulatorInsights?>,
    emulatorEntries: MutableState<List<EmulatorEntry>>,
) {
    isRefreshingLocal.value = true
    // A null context throws here, before insights or entries change.
    val fresh = EmulatorRegistryRepository.fetchRemoteRegistry(emulatorAppContext!!)
    val ranking = EmulatorRegistryRepository.fetchRemoteRanking(emulatorAppContext!!)
    val remoteInsights = EmulatorInsightsRepository.fetchRemoteInsights()
    emulatorInsights.value = remoteInsights
    // Ranking data matched by id or repo only fills zero counts and blank text; non-zero registry
    // values win.
    val merged = fresh.map { base ->
        val rank = ranking.find { it.id == base.id || it.repo == base.repo }
        if (rank != null) {
            base.copy(
                downloads = if (base.downloads == 0L) rank.downloads else base.downloads,
                stars = if (base.stars == 0L) rank.stars else base.stars,
                forks = if (base.forks == 0L) rank.forks else base.forks,
                watchers = if (base.watchers == 0L) rank.watchers else base.watchers,
                latestDate = if (base.latestDate.isBlank()) rank.latestDate else base.latestDate,
                latestBody = if (base.latestBody.isBlank()) rank.latestBody else base.latestBody,
            )
        } else base
    }.let { merged ->
        // Append entries that only appear in the ranking
        val extraDynamic = ranking.filter { r -> fresh.none { it.id == r.id || it.repo == r.repo } }
        // Ranking-only entries are appended after all registry entries.
        merged + extraDynamic
    }
    emulatorEntries.value = merged
    delay(600)
    isRefreshingLocal.value = false
}
