package com.privazo.app

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun loadEmulatorData(
    context: Context,
    insightsState: MutableState<EmulatorInsights?>,
    entriesState: MutableState<List<EmulatorEntry>>
) {
    // Fetches run in sequence; insights are published before the merge starts.
    val remoteRegistry = EmulatorRegistryRepository.fetchRemoteRegistry(context)
    val remoteRanking = EmulatorRegistryRepository.fetchRemoteRanking(context)
    val remoteInsights = EmulatorInsightsRepository.fetchRemoteInsights()
    insightsState.value = remoteInsights
    // Fill empty registry stats from the matching ranking entry (matched by id or repo)
    val mergedRemoteRegistry = remoteRegistry.map { entry: EmulatorEntry ->
        val ranking: EmulatorEntry? = remoteRanking.firstOrNull { rankEntry: EmulatorEntry -> rankEntry.id == entry.id || rankEntry.repo == entry.repo }
        if (ranking != null) {
            // Zero or blank means missing: registry stars 0 with ranking 120 gives 120; registry 5
            // stays 5.
            entry.copy(
                downloads = if (entry.downloads != 0L) entry.downloads else ranking.downloads,
                stars = if (entry.stars != 0L) entry.stars else ranking.stars,
                forks = if (entry.forks != 0L) entry.forks else ranking.forks,
                watchers = if (entry.watchers != 0L) entry.watchers else ranking.watchers,
                latestDate = if (entry.latestDate.isNotBlank()) entry.latestDate else ranking.latestDate,
                latestBody = if (entry.latestBody.isNotBlank()) entry.latestBody else ranking.latestBody
            )
        } else {
            entry
        }
    }
    // Unmatched ranking entries go after the registry entries.
    val missingRankOnly = remoteRanking.filter { ranking: EmulatorEntry -> 
        remoteRegistry.none { registry: EmulatorEntry -> registry.id == ranking.id || registry.repo == ranking.repo } 
    }
    val mergedEntries = mergedRemoteRegistry + missingRankOnly
    // Old entries stay only if no fresh entry shares their id or repo.
    entriesState.value = mergedEntries + entriesState.value.filter { current: EmulatorEntry -> 
        mergedEntries.none { merged: EmulatorEntry -> merged.id == current.id || merged.repo == current.repo } 
    }
}
