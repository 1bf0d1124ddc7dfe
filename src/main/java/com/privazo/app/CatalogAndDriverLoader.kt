/*
 * Starts the catalog and driver registry loads concurrently in the caller's scope and returns both
 * results together.
 */
package com.privazo.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

suspend fun loadCatalogAndDrivers(
    scope: CoroutineScope,
    activity: MainActivity
): Pair<SourceCatalog, List<DriverRegistryEntry>> {
    val catalogDef = scope.async { SourceCatalogRepository.load() }
    val driversDef = scope.async { 
        DriverRegistryRepository.load(context = activity) 
    }
    // Awaiting here rethrows either job's failure to the caller.
    return Pair(catalogDef.await(), driversDef.await())
}
