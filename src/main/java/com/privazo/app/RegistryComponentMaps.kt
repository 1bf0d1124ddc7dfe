/*
 * Fetches GitHub components for all registry entries of each type concurrently, giving one
 * single-type map per type.
 */
package com.privazo.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.registryComponentMaps(
    registryByType: Map<String, List<DriverRegistryEntry>>
): Map<String, Map<String, List<Component>>> {
    return registryByType.map { (type, entries) ->
        async {
            // Uses the first entry's id, so every type needs at least one entry or first() throws.
            val sourceId = "registry-$type-${entries.first().id}"
            val allComponents = mutableListOf<Component>()
            for (entry in entries) {
                // A failing entry contributes nothing, while the rest still load.
                val comps = runCatching { fetchGithubComponents(entry.apiUrl, type) }.getOrElse { emptyList() }
                allComponents.addAll(comps)
            }
            sourceId to mapOf(type to allComponents)
        }
    }.awaitAll().toMap()
}
