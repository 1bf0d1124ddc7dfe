/*
 * Fetches Turnip releases for a source, passing the device's Adreno series, or "unknown" while
 * device info is null.
 */
package com.privazo.app

import androidx.compose.runtime.MutableState

internal suspend fun MainActivity.loadTurnipReleases(
    source: TurnipSource,
    deviceInfo: MutableState<DeviceInfo?>
): List<GithubRelease> {
    val info = deviceInfo.value
    val adrenoSeries = info?.adrenoSeries ?: "unknown"
    return fetchTurnipReleases(source, adrenoSeries)
}
