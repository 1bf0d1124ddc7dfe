/*
 * Reloads the emulator registry, ranking and insights remotely, then publishes a merged entry list
 * while the refreshing flag is held true. A registry entry takes counts and release fields from
 * the ranking entry matching its id or repoName wherever its own value is zero or blank. Ranking
 * entries with no registry match are appended after the registry entries.
 */
package com.privazo.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun refreshEmulatorData(
    emulatorAppContext: Context?,
    isRefreshingLocal: MutableState<Boolean>,
    emulatorInsights: MutableState<EmulatorInsights?>,
    emulatorEntries: MutableState<List<EmulatorEntry>>,
) {
    isRefreshingLocal.value = true
    try {
        // The context must be non-null here; on any throw the finally block still clears the
        // refreshing flag.
        val fresh = EmulatorRegistryRepository.fetchRemoteRegistry(emulatorAppContext!!)
        val ranking = EmulatorRegistryRepository.fetchRemoteRanking(emulatorAppContext)
        val remoteInsights = EmulatorInsightsRepository.fetchRemoteInsights()
        emulatorInsights.value = remoteInsights
        val merged = fresh.map { base ->
            val rank = ranking.find { it.id == base.id || it.repoName == base.repoName }
            if (rank != null) {
                base.copy(
                    downloadCount = if (base.downloadCount == 0L) rank.downloadCount else base.downloadCount,
                    stargazersCount = if (base.stargazersCount == 0L) rank.stargazersCount else base.stargazersCount,
                    forksCount = if (base.forksCount == 0L) rank.forksCount else base.forksCount,
                    watchersCount = if (base.watchersCount == 0L) rank.watchersCount else base.watchersCount,
                    latestReleaseDate = if (base.latestReleaseDate.isBlank()) rank.latestReleaseDate else base.latestReleaseDate,
                    latestReleaseBody = if (base.latestReleaseBody.isBlank()) rank.latestReleaseBody else base.latestReleaseBody,
                )
            } else base
        }.let { merged ->
            // Append entries that only appear in the ranking
            val rankingOnly = ranking.filter { r -> fresh.none { it.id == r.id || it.repoName == r.repoName } }
            // For example, registry [A, B] with ranking [B, C] yields [A, B filled from ranking,
            // C].
            merged + rankingOnly
        }
        emulatorEntries.value = merged
        // Keeps the refreshing state visible a little longer before it clears.
        delay(600)
    } finally {
        isRefreshingLocal.value = false
    }
}
