/*
 * Fetches releases for the source using the device's adrenoSeries, or "unknown" without device
 * info.
 */
package com.privazo.app

import androidx.compose.runtime.MutableState

suspend fun fetchTurnipReleasesTask(source: TurnipSource, deviceInfo: MutableState<DeviceInfo?>) =
    fetchTurnipReleases(source, deviceInfo.value?.adrenoSeries ?: "unknown")
