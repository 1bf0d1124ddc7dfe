/*
 * Resolves the Qualcomm source from the saved id or name, falling back to the first listed,
 * fetches its releases on the IO dispatcher and stores them in qualcommReleases.
 */
package com.privazo.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Fetches releases for the selected Qualcomm driver source and stores them in qualcommReleases.
suspend fun loadQualcommReleases(
    fullyLoaded: MutableState<Boolean>,
    sourceCatalog: MutableState<SourceCatalog>,
    qualcommSourceId: MutableState<String>,
    qualcommReleases: MutableState<List<GithubRelease>>
) {
    // Both guards leave qualcommReleases unchanged, and the empty check also keeps sources.first()
    // from throwing.
    if (!fullyLoaded.value || sourceCatalog.value.qualcommSources.isEmpty()) return
    val catalog = sourceCatalog.value
    val sources = catalog.qualcommSources
    val savedId = qualcommSourceId.value
    val source = sources.firstOrNull { it.id == savedId || it.name == savedId } ?: sources.first()
    val releases = withContext(Dispatchers.IO) {
        fetchQualcommReleases(source)
    }
    qualcommReleases.value = releases
}
