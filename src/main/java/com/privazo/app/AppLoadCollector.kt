/*
 * Builds everything the app shows at startup. It gathers device info, loads the baseline catalog
 * and registry entries, and merges registry drivers, wrappers and components into that catalog.
 * For each source family it picks the user's saved source and fetches its releases. The Compose
 * state holders passed in are both inputs and outputs: saved source ids are read, while the device
 * info and registry list are written back for the UI.
 */
package com.privazo.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.coroutineScope

/**
 * The five source-id states are only read, matching a source by id or name. cachedDeviceInfo and
 * registryEntries are assigned during load.
 */
class AppLoadCollector(
    private val activity: MainActivity,
    private val cachedDeviceInfo: MutableState<DeviceInfo?>,
    private val registryEntries: MutableState<List<DriverRegistryEntry>>,
    private val turnipSourceId: MutableState<String>,
    private val panvkSourceId: MutableState<String>,
    private val xclipseSourceId: MutableState<String>,
    private val wrapperSourceId: MutableState<String>,
    private val qualcommSourceId: MutableState<String>,
) {
    suspend fun load(): AppLoadResult {
        // Device info is collected only while the cache is null; later loads reuse the stored
        // value.
        val deviceInfo = cachedDeviceInfo.value ?: DeviceInfo.collect(activity).also { cachedDeviceInfo.value = it }
        val matchDriversByDevice = SettingsManager.matchDriversByDevice
        // coroutineScope returns only after every child launched by loadCatalogAndDrivers has
        // finished, so both results are complete here.
        val (baseline, allEntries) = coroutineScope { loadCatalogAndDrivers(this, activity) }
        registryEntries.value = allEntries

        // Plain drivers are entries that are neither a component type nor "wrapper"; wrappers are
        // handled separately below.
        val driverEntries = allEntries.filter { it.driverType !in DriverRegistryRepository.COMPONENT_TYPES && it.driverType != "wrapper" }
        val wrapperEntries = allEntries.filter { it.driverType == "wrapper" }
        val scoredDrivers = if (matchDriversByDevice) {
            // Matched entries come first in score order. Every driver entry the matcher skipped is
            // appended with score 0, so no driver disappears when matching is on.
            DriverRegistryRepository.match(deviceInfo, allEntries).let { scored ->
                scored + driverEntries.filter { it.id !in scored.map { s -> s.entry.id } }
                    .map { DriverMatchResult(entry = it, score = 0, vendorMatch = false, reason = "") }
            }
        } else {
            driverEntries.map { DriverMatchResult(entry = it, score = 0, vendorMatch = false, reason = "") }
        }
        val registryTurnipSources = scoredDrivers.map { DriverRegistryRepository.toTurnipSource(it.entry) }
        // A registry source whose apiUrl already appears in the baseline is dropped, so the
        // baseline version is the one kept.
        val registryTurnipFiltered = registryTurnipSources.filter { it.apiUrl !in baseline.turnipSources.map { s -> s.apiUrl }.toSet() }

        val gpuVendorName = deviceInfo.gpuVendor.name.lowercase()
        val wrapperSources = wrapperEntries
            .map { DriverRegistryRepository.toTurnipSource(it) }
            .sortedWith(
                compareBy<TurnipSource> {
                    // Sort key: vendor matches GPU 0, no vendor 1, other vendor 2. For an adreno
                    // GPU, wrappers requiring "adreno", none and "mali" sort in that order. The
                    // sort is stable within each rank.
                    when {
                        it.requiredVendor == null -> 1
                        gpuVendorName == it.requiredVendor -> 0
                        else -> 2
                    }
                }
            )

        val componentEntries = if (matchDriversByDevice) {
            DriverRegistryRepository.matchComponents(deviceInfo, allEntries).let { scored ->
                scored + allEntries.filter { it.componentType != null && it.id !in scored.map { s -> s.id } }
            }
        } else {
            allEntries.filter { it.componentType != null }
        }
        // An entry without a componentType gets its own "registry-<id>" group.
        val componentGroups = componentEntries.groupBy { entry ->
            entry.componentType ?: "registry-${entry.id}"
        }
        // Each group becomes one source. It takes its id and manifest URL from the first entry and
        // joins names and descriptions. It is experimental if any entry is alpha, experimental or
        // beta, and carries the newest updatedAt.
        val registryComponents = componentGroups.map { (componentKey, entries) ->
            ComponentSource(
                id = "registry-$componentKey-${entries.first().id}",
                name = entries.joinToString(" / ") { it.name },
                manifestUrl = entries.first().apiUrl,
                description = entries.joinToString("；") { it.description },
                experimental = entries.any { it.maturity in listOf("alpha", "experimental", "beta") },
                updatedAt = entries.maxOf { it.updatedAt },
            )
        }
        // Registry turnip sources are placed before the baseline ones, so they come first in lists
        // and fallbacks.
        val merged = baseline.copy(
            turnipSources = registryTurnipFiltered + baseline.turnipSources,
            componentSources = baseline.componentSources + registryComponents,
        )

        val panvkTurnips = merged.turnipSources.filter { it.requiredVendor == "mali" }
        val xclipseTurnips = merged.turnipSources.filter { it.requiredVendor == "xclipse" }
        val regularTurnips = merged.turnipSources.filter { it.requiredVendor !in listOf("mali", "xclipse") }
        // Sources tied to mali or xclipse are excluded. With no id or name match, the first
        // regular source is used, then the first source overall.
        val selectedTurnip = regularTurnips.firstOrNull { it.id.equals(turnipSourceId.value, ignoreCase = true) || it.name.equals(turnipSourceId.value, ignoreCase = true) } ?: regularTurnips.firstOrNull() ?: merged.turnipSources.first()
        val turnipReleases = fetchTurnipReleases(selectedTurnip, deviceInfo.adrenoSeries)
        val selectedPanvk = panvkTurnips.firstOrNull { it.id.equals(panvkSourceId.value, ignoreCase = true) || it.name.equals(panvkSourceId.value, ignoreCase = true) } ?: panvkTurnips.firstOrNull()
        val panvkReleases = selectedPanvk?.let { fetchTurnipReleases(it, deviceInfo.adrenoSeries) } ?: emptyList()
        val selectedXclipse = xclipseTurnips.firstOrNull { it.id.equals(xclipseSourceId.value, ignoreCase = true) || it.name.equals(xclipseSourceId.value, ignoreCase = true) } ?: xclipseTurnips.firstOrNull()
        val xclipseReleases = selectedXclipse?.let { fetchTurnipReleases(it, deviceInfo.adrenoSeries) } ?: emptyList()
        val selectedWrapper = wrapperSources.firstOrNull { it.id.equals(wrapperSourceId.value, ignoreCase = true) || it.name.equals(wrapperSourceId.value, ignoreCase = true) } ?: wrapperSources.firstOrNull()
        // The banner wrapper is recognised only by this fixed id.
        val isBannerWrapper = selectedWrapper?.id == "reg-wrapper-banner"
        // This wrapper source is read from a catalog file; its releases are only fetched when that catalog is empty
        val bannerCatalog = if (isBannerWrapper && selectedWrapper != null) fetchWrappersCatalog("https://contents.example/winlator-contents/main/wrappers.json") else emptyList()
        val wrapperReleases = if (isBannerWrapper && bannerCatalog.isNotEmpty()) emptyList() else selectedWrapper?.let { fetchTurnipReleases(it, deviceInfo.adrenoSeries) } ?: emptyList()
        // With no match, the first Qualcomm source is used.
        val selectedQualcomm = merged.qualcommSources.firstOrNull { it.id.equals(qualcommSourceId.value, ignoreCase = true) || it.name.equals(qualcommSourceId.value, ignoreCase = true) } ?: merged.qualcommSources.first()
        val qualcommReleases = fetchQualcommReleases(selectedQualcomm)
        // Manifest categories come before registry categories in the combined componentCatalogs.
        val manifestCategories = coroutineScope { manifestComponentMaps(baseline) }
        val registryCategories = coroutineScope { registryComponentMaps(componentGroups) }

        return AppLoadResult(
            deviceInfo = deviceInfo,
            catalog = merged,
            selectedTurnipSource = selectedTurnip,
            selectedPanvkSource = selectedPanvk,
            selectedQualcommSource = selectedQualcomm,
            selectedXclipseSource = selectedXclipse,
            selectedWrapperSource = selectedWrapper,
            turnipReleases = turnipReleases,
            panvkReleases = panvkReleases,
            qualcommReleases = qualcommReleases,
            xclipseReleases = xclipseReleases,
            wrapperReleases = wrapperReleases,
            wrapperItems = bannerCatalog,
            componentCatalogs = manifestCategories + registryCategories,
        )
    }
}
