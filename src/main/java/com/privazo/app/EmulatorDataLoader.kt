/*
 * Fetches the remote emulator registry, ranking and insights one after another and publishes the
 * insights. It then fills gaps in registry entries from the ranking and writes the combined list
 * into the entries state, keeping earlier entries that no remote entry matches.
 */
package com.privazo.app

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun loadEmulatorData(
    context: Context,
    insightsState: MutableState<EmulatorInsights?>,
    entriesState: MutableState<List<EmulatorEntry>>
) {
    val remoteRegistry = EmulatorRegistryRepository.fetchRemoteRegistry(context)
    val remoteRanking = EmulatorRegistryRepository.fetchRemoteRanking(context)
    val remoteInsights = EmulatorInsightsRepository.fetchRemoteInsights()
    insightsState.value = remoteInsights
    // Fill empty registry stats from the matching ranking entry (matched by id or repo)
    val mergedRemoteRegistry = remoteRegistry.map { entry: EmulatorEntry ->
        val ranking: EmulatorEntry? = remoteRanking.firstOrNull { rankEntry: EmulatorEntry -> rankEntry.id == entry.id || rankEntry.repoName == entry.repoName }
        if (ranking != null) {
            // Ranking data is used only where the registry holds zero or a blank string. For
            // example, a downloadCount of 0 with a ranking value of 500 becomes 500, while a value
            // of 3 stays 3.
            entry.copy(
                downloadCount = if (entry.downloadCount != 0L) entry.downloadCount else ranking.downloadCount,
                stargazersCount = if (entry.stargazersCount != 0L) entry.stargazersCount else ranking.stargazersCount,
                forksCount = if (entry.forksCount != 0L) entry.forksCount else ranking.forksCount,
                watchersCount = if (entry.watchersCount != 0L) entry.watchersCount else ranking.watchersCount,
                latestReleaseDate = if (entry.latestReleaseDate.isNotBlank()) entry.latestReleaseDate else ranking.latestReleaseDate,
                latestReleaseBody = if (entry.latestReleaseBody.isNotBlank()) entry.latestReleaseBody else ranking.latestReleaseBody
            )
        } else {
            entry
        }
    }
    // Ranking entries that match no registry entry by id or repo name are appended after all
    // registry entries.
    val missingRankOnly = remoteRanking.filter { ranking: EmulatorEntry -> 
        remoteRegistry.none { registry: EmulatorEntry -> registry.id == ranking.id || registry.repoName == ranking.repoName } 
    }
    val mergedEntries = mergedRemoteRegistry + missingRankOnly
    // An earlier state entry survives only if no merged entry shares its id or repo name, so
    // remote data replaces matches and comes first.
    entriesState.value = mergedEntries + entriesState.value.filter { current: EmulatorEntry -> 
        mergedEntries.none { merged: EmulatorEntry -> merged.id == current.id || merged.repoName == current.repoName } 
    }
}
