package com.privazo.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

suspend fun refreshWrappersInFlight(manifestUrl: String, scope: CoroutineScope) {
    try {
        refreshWrappers(manifestUrl)
    } catch (e: Exception) {
        // Refresh failures are ignored; the in-flight entry is still cleared below.
    } finally {
        // Removing the entry lets this manifest be refreshed again; the given scope is then
        // cancelled.
        inFlightWrappers.remove(manifestUrl); scope.cancel()
    }
}
