/*
 * Same lookup as loadTurnipReleases: reads the Adreno series from device info, falls back to
 * "unknown" when it is null, then fetches.
 */
package com.privazo.app

import androidx.compose.runtime.MutableState

internal suspend fun MainActivity.reloadTurnipReleases(
    source: TurnipSource,
    deviceInfo: MutableState<DeviceInfo?>
): List<GithubRelease> {
    val info = deviceInfo.value
    val adrenoSeries = info?.adrenoSeries ?: "unknown"
    return fetchTurnipReleases(source, adrenoSeries)
}
