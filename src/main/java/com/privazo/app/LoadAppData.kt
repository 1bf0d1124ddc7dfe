/*
 * Runs the startup load: it gathers device info, the source catalog, release lists, component
 * catalogs and source metadata off the main thread through one collector. It then writes each
 * result into the Compose states the caller passed in, saves any source choice the collector
 * changed via SettingsManager, and last flips the flags that selectTurnipReleases checks.
 */
package com.privazo.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Only the activity argument is given to the collector; the five source-id states are read by it
 * and may be overwritten below.
 */
internal suspend fun MainActivity.loadAppData(
    isLoading: MutableState<Boolean>,
    activity: MainActivity,
    cachedDeviceInfo: MutableState<DeviceInfo?>,
    registryEntries: MutableState<List<DriverRegistryEntry>>,
    turnipSourceId: MutableState<String>,
    panvkSourceId: MutableState<String>,
    xclipseSourceId: MutableState<String>,
    wrapperSourceId: MutableState<String>,
    qualcommSourceId: MutableState<String>,
    deviceInfo: MutableState<DeviceInfo?>,
    sourceCatalog: MutableState<SourceCatalog>,
    turnipReleases: MutableState<List<GithubRelease>>,
    panvkReleases: MutableState<List<GithubRelease>>,
    qualcommReleases: MutableState<List<GithubRelease>>,
    xclipseReleases: MutableState<List<GithubRelease>>,
    wrapperReleases: MutableState<List<GithubRelease>>,
    wrapperItems: MutableState<List<WrapperItem>>,
    componentCatalogs: MutableState<Map<String, Map<String, List<Component>>>>,
    componentSourceUpdatedAt: MutableState<Map<String, Long>>,
    driverSourceUpdatedAt: MutableState<Map<String, Long>>,
    driverSourceStars: MutableState<Map<String, Long>>,
        fullyLoaded: MutableState<Boolean>
) {
    // Set before the thread switch, so observers see loading for the whole fetch.
    isLoading.value = true

    // All blocking work runs in load() on the IO dispatcher; the state writes below happen only
    // after it returns, back on the caller's context.
    val result = withContext(Dispatchers.IO) {
        AppLoadCollector(activity, cachedDeviceInfo, registryEntries, turnipSourceId, panvkSourceId, xclipseSourceId, wrapperSourceId, qualcommSourceId).load()
    }

    // Each state takes the collector's value in one write; nothing is merged with what it held
    // before.
    deviceInfo.value = result.deviceInfo
    sourceCatalog.value = result.catalog
    turnipReleases.value = result.turnipReleases
    panvkReleases.value = result.panvkReleases
    qualcommReleases.value = result.qualcommReleases
    xclipseReleases.value = result.xclipseReleases
    wrapperReleases.value = result.wrapperReleases
    wrapperItems.value = result.wrapperItems
    componentCatalogs.value = result.componentCatalogs
    componentSourceUpdatedAt.value = result.componentSourceUpdatedAt
    driverSourceUpdatedAt.value = result.driverSourceUpdatedAt
    driverSourceStars.value = result.driverSourceStars

    // Persist any source the loader selected that differs from the current one
    if (turnipSourceId.value != result.selectedTurnipSource.id) {
        turnipSourceId.value = result.selectedTurnipSource.id
        SettingsManager.setTurnipSource(result.selectedTurnipSource.id)
    }
    // Panvk, Xclipse and wrapper selections may be null, which keeps the stored id. Example:
    // stored "a", collector picks "b", so state and setting become "b"; picks null, both stay "a".
    if (result.selectedPanvkSource != null && panvkSourceId.value != result.selectedPanvkSource.id) {
        panvkSourceId.value = result.selectedPanvkSource.id
        SettingsManager.setPanvkSource(result.selectedPanvkSource.id)
    }
    if (qualcommSourceId.value != result.selectedQualcommSource.id) {
        qualcommSourceId.value = result.selectedQualcommSource.id
        SettingsManager.setQualcommSource(result.selectedQualcommSource.id)
    }
    if (result.selectedXclipseSource != null && xclipseSourceId.value != result.selectedXclipseSource.id) {
        xclipseSourceId.value = result.selectedXclipseSource.id
        SettingsManager.setXclipseSource(result.selectedXclipseSource.id)
    }
    if (result.selectedWrapperSource != null && wrapperSourceId.value != result.selectedWrapperSource.id) {
        wrapperSourceId.value = result.selectedWrapperSource.id
        SettingsManager.setWrapperSource(result.selectedWrapperSource.id)
    }

    isLoading.value = false
    // Set last, after every state and setting is written; selectTurnipReleases does nothing until
    // this is true.
    fullyLoaded.value = true
}
