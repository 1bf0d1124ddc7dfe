/*
 * Fetches a Turnip source's GitHub releases on the IO dispatcher and keeps, per release, the
 * assets that pass extension, exclude, include and Adreno-series rules, then narrows them to
 * preferred suffixes when any match.
 */
package com.privazo.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The source's releases with only the assets its rules keep; releases left without an asset are
 * dropped. Any failure gives an empty list.
 */
suspend fun fetchTurnipReleases(source: TurnipSource, adrenoSeries: String): List<GithubRelease> =
    withContext(Dispatchers.IO) {
        runCatching { fetchGithubReleasesFromUrl(source.apiUrl) }.getOrElse { emptyList() }
            .mapNotNull { release ->
                keptTurnipAssets(source, release.assets, adrenoSeries)
                    .takeIf { it.isNotEmpty() }
                    ?.let { release.copy(assets = it) }
            }
    }

// Rules of a per-emulator map: the "" key applies to every emulator; a source without a target
// emulator takes the rules of every key.
private fun rulesFor(map: Map<String, List<String>>, targetEmulator: String): List<String> =
    if (targetEmulator.isBlank()) map.values.flatten()
    else map[""].orEmpty() + map[targetEmulator].orEmpty()

// "a7xx", "A6XX", "8xx" in an asset name, not inside a longer word.
private val seriesInName = Regex("(?i)(?<![0-9a-z])a?([1-9])xx(?![0-9a-z])")

private fun keptTurnipAssets(source: TurnipSource, assets: List<GithubAsset>, adrenoSeries: String): List<GithubAsset> {
    // With targetEmulator "x", rules come from the "" and "x" keys; with a blank target, every
    // key's rules apply.
    val excludes = rulesFor(source.assetExcludes, source.targetEmulator)
    val includes = rulesFor(source.assetIncludes, source.targetEmulator)
    val preferred = rulesFor(source.filters, source.targetEmulator)
    // A blank or "unknown" series turns the series check off, so every asset passes it.
    val knownSeries = adrenoSeries.takeUnless { it.isBlank() || it == "unknown" }
    val kept = assets.filter { asset ->
        val name = asset.name
        // For series "7xx", "turnip_a7xx.zip" yields "7xx" and stays, while "turnip_a6xx.zip"
        // yields "6xx" and is dropped; the extension must match first.
        source.assetExts.any { name.endsWith(it, ignoreCase = true) } &&
            excludes.none { name.endsWith(it, ignoreCase = true) } &&
            (includes.isEmpty() || includes.any { name.contains(it, ignoreCase = true) }) &&
            // An asset built for another Adreno series is left out; one naming no series stays.
            (knownSeries == null || seriesInName.find(name)?.let { "${it.groupValues[1]}xx" }
                ?.equals(knownSeries, ignoreCase = true) ?: true)
    }
    // Without preferred suffixes, the filtered list is final.
    if (preferred.isEmpty()) return kept
    // Matching runs only on assets already kept, so a preferred suffix cannot bring back an
    // excluded asset.
    val matching = kept.filter { asset -> preferred.any { asset.name.endsWith(it, ignoreCase = true) } }
    // Preferred assets replace the rest; without one the release keeps all, unless the source is strict.
    return when {
        matching.isNotEmpty() -> matching
        // A strict source with no preferred match gives an empty list, so fetchTurnipReleases
        // drops the whole release.
        source.strictFilter -> emptyList()
        else -> kept
    }
}
