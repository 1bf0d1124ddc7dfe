/*
 * Fetches the component manifest of every source in the catalog concurrently and returns one
 * component map per source, keyed by source id. Most sources use their manifest as is. One id is
 * passed through mergeCmodHistorical, and another gets extra "Turnip" entries built from GitHub
 * release assets. A failure in any manifest fetch surfaces through awaitAll, and if two sources
 * share an id, toMap keeps the later one.
 */
package com.privazo.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.manifestComponentMaps(
    baseCatalog: SourceCatalog
): Map<String, Map<String, List<Component>>> {
    return baseCatalog.componentSources.map { source: ComponentSource ->
        async {
            when (source.id) {
                "examplemaker-wcp" -> source.id to mergeCmodHistorical(
                    fetchComponentsFromUrl(source.manifestUrl)
                )
                "exampleuser-components" -> {
                    val components = fetchComponentsFromUrl(source.manifestUrl)
                    // Extra Turnip builds published as GitHub releases; failures fall back to none
                    val extraTurnips = runCatching {
                        // Only releases whose tag contains the given text count; each of their
                        // assets becomes one component versioned by the tag, with size kept only
                        // when positive, else null.
                        fetchGithubReleasesFromUrl(
                            "https://api.github.com/repos/ExampleUser/winlator-contents/releases"
                        )
                            .filter { it.tagName.contains("rutabaga", ignoreCase = true) }
                            .flatMap { release ->
                                release.assets.map { asset ->
                                    Component(
                                        "Turnip",
                                        release.tagName,
                                        "",
                                        asset.downloadUrl,
                                        asset.sizeBytes.takeIf { it > 0 },
                                    )
                                }
                            }
                    }.getOrElse { emptyList() }

                    // For example, 2 manifest Turnip entries plus 3 matching assets give 5, with
                    // the manifest entries first; the key is created if absent.
                    source.id to if (extraTurnips.isEmpty()) components
                    else components.toMutableMap().also { map ->
                        map["Turnip"] = (map["Turnip"] ?: emptyList()) + extraTurnips
                    }
                }
                else -> source.id to fetchComponentsFromUrl(source.manifestUrl)
            }
        }
    }.awaitAll().toMap()
}
