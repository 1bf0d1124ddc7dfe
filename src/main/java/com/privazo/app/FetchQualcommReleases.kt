/*
 * Fetches a Qualcomm source's GitHub releases on the IO dispatcher and narrows each one's assets
 * by file-name suffix.
 */
package com.privazo.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The source's releases keeping only assets whose name ends with one of its filters (all assets
 * when it has none); releases left without an asset are dropped. Any failure gives an empty list.
 */
suspend fun fetchQualcommReleases(source: QualcommSource): List<GithubRelease> =
    withContext(Dispatchers.IO) {
        // A failed fetch becomes an empty list, so the mapping below runs on nothing; filters
        // [".zip"] keep "driver.ZIP" but drop "notes.txt".
        runCatching { fetchGithubReleasesFromUrl(source.apiUrl) }.getOrElse { emptyList() }
            .mapNotNull { release ->
                release.assets
                    .filter { asset -> source.filters.isEmpty() || source.filters.any { asset.name.endsWith(it, ignoreCase = true) } }
                    .takeIf { it.isNotEmpty() }
                    ?.let { release.copy(assets = it) }
            }
    }
