/*
 * Renders the Drivers tab from state held on MainActivity. It reads device info, the source
 * catalog, release lists and selected source ids, derives a source list for each section, and
 * shows only the sections that have sources. User actions go back as writes to that activity
 * state: choosing a source in the picker stores it in SettingsManager, updates the activity's id
 * and calls the matching loader. The refresh button bumps refreshTrigger, and a LaunchedEffect
 * answers that by calling every loader. Downloads go to assetDownloadTask in the activity's
 * lifecycle scope, and the private composables below lay out titles, cards and releases.
 */
package com.privazo.app

import android.text.format.Formatter
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * The Drivers tab. Its LazyColumn holds, in order: the device item (device line, section chips,
 * refresh), a loading item while loading, the Turnip header and one item per Turnip release, the
 * Mali (PanVK) item, the Qualcomm header and one item per Qualcomm release, the Xclipse item and
 * the wrapper item. sectionIndex counts the same items, so keep both in step.
 */
@Composable
fun DriversScreen(activity: MainActivity) {
    // Runs chip scrolling and picker reloads; its jobs are cancelled when this screen leaves
    // composition, unlike downloads.
    val scope = rememberCoroutineScope()
    // Shared with the scrollToSection helpers, which compute item indices against this list.
    val listState = rememberLazyListState()
    val context = LocalContext.current
    val info = activity.deviceInfo.value
    val isLoading = activity.isLoading.value
    val catalog = activity.sourceCatalog.value
    val turnipReleases = activity.turnipReleases.value
    val qualcommReleases = activity.qualcommReleases.value
    // Selects the translated wrapper names and descriptions further down.
    val chinese = SettingsManager.appLanguage == AppLanguage.CHINESE

    // Source lists as AppLoadCollector splits them: regular Turnip sources (those compatible with
    // this GPU), Mali and Xclipse ones by requiredVendor, wrappers from the registry.
    val vendorKey = info?.gpuVendor?.takeIf { it != GpuVendor.UNKNOWN }?.name?.lowercase()
    // Sources for the "mali" and "xclipse" vendors are removed even when they are compatible,
    // because each has a section of its own.
    val filteredTurnip = catalog.compatibleTurnipSources(info?.adrenoSeries, info?.gpuModel, vendorKey)
        .filter { it.requiredVendor !in listOf("mali", "xclipse") }
    // Drawn from the full turnipSources list, not the compatibility-filtered one, so the vendor
    // check is the only filter.
    val filteredPanvk = catalog.turnipSources.filter { it.requiredVendor == "mali" }
    // Every qualcommSources entry is offered, whatever the device.
    val filteredQualcomm = catalog.qualcommSources
    val filteredXclipse = catalog.turnipSources.filter { it.requiredVendor == "xclipse" }
    // Registry rows of driverType "wrapper", converted so they can share the picker and
    // selectedName() with catalog sources and ordered by VendorPriorityComparator for this
    // device's vendor key.
    val filteredWrapper = activity.registryEntries.value.filter { it.driverType == "wrapper" }
        .map { DriverRegistryRepository.toTurnipSource(it) }
        .sortedWith(VendorPriorityComparator(vendorKey))
    // Each flag controls both a LazyColumn section and its chip, so an empty list hides both.
    val showTurnip = filteredTurnip.isNotEmpty()
    val showPanvk = filteredPanvk.isNotEmpty()
    val showQualcomm = filteredQualcomm.isNotEmpty()
    val showXclipse = filteredXclipse.isNotEmpty()
    val showWrapper = filteredWrapper.isNotEmpty()

    // Refresh: refreshIndicatorTask bumps the app-wide trigger; every change after this screen
    // opened reloads the releases of the selected sources.
    val isRefreshing = remember { mutableStateOf(false) }
    val trigger = activity.refreshTrigger.intValue
    // Set only at first composition, so opening the tab does not count as a change and starts no
    // reload.
    val seenTrigger = remember { mutableIntStateOf(trigger) }
    // Restarts whenever trigger changes. Example: the tab opens with trigger 3, the effect runs
    // and returns at the guard; a refresh sets 4, the effect runs again, stores 4 and calls the
    // five loaders one after another.
    LaunchedEffect(trigger) {
        if (trigger == seenTrigger.intValue) return@LaunchedEffect
        seenTrigger.intValue = trigger
        activity.selectTurnipReleases(activity.fullyLoaded, activity.sourceCatalog, activity.turnipSourceId, activity.deviceInfo, activity.turnipReleases)
        loadPanvkReleases(activity.fullyLoaded, activity.sourceCatalog, activity.panvkSourceId, activity.deviceInfo, activity.panvkReleases)
        loadQualcommReleases(activity.fullyLoaded, activity.sourceCatalog, activity.qualcommSourceId, activity.qualcommReleases)
        loadXclipseReleases(activity.fullyLoaded, activity.sourceCatalog, activity.xclipseSourceId, activity.deviceInfo, activity.xclipseReleases)
        loadWrapperSources(activity.fullyLoaded, activity.registryEntries, activity.wrapperSourceId, activity.wrapperItems, activity.wrapperReleases, activity.deviceInfo)
    }

    // Downloads run in the activity's scope, so they go on when the tab changes.
    val download: (GithubRelease, GithubAsset) -> Unit = { release, asset ->
        activity.lifecycleScope.launch { assetDownloadTask(context, release, asset) }
    }

    // The stored source may lie outside the filtered list (e.g. another GPU series); its name is still shown.
    fun selectedName(sources: List<TurnipSource>, id: String): String =
        ((sources + catalog.turnipSources).firstOrNull { it.id == id || it.name == id } ?: sources.firstOrNull())?.name.orEmpty()

    // Index of the section whose source picker is open, 0 to 4 in chip order, or null when no
    // dialog is shown.
    val pickerSection = remember { mutableStateOf<Int?>(null) }
    // The order must stay turnip, mali, qualcomm, xclipse, wrapper, because chip indices, the
    // picker branches and sectionWords[section] all index this list.
    val sectionWords = listOf(
        appString(R.string.drivers_chip_turnip), appString(R.string.drivers_chip_mali),
        appString(R.string.drivers_chip_qualcomm), appString(R.string.drivers_chip_xclipse),
        appString(R.string.drivers_chip_wrapper),
    )

    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Item 0 of the list; the scroll helpers count from here.
        item {
            Card(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
                Column(Modifier.padding(12.dp)) {
                    if (info == null) {
                        Text(appString(R.string.drivers_device_unknown))
                    } else {
                        // trim() removes the extra space when the brand or the model is empty.
                        Text(
                            appString(R.string.drivers_device_line, "${info.deviceBrand} ${info.deviceModel}".trim(), info.gpuRenderer, info.androidVersion, info.ram),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // Shown only after fullyLoaded is set, and only when the catalog in use is not
                    // the remote one.
                    if (activity.fullyLoaded.value && !catalog.isRemote) {
                        Text(appString(R.string.drivers_builtin_catalog), style = MaterialTheme.typography.bodySmall)
                    }
                    if (info != null) {
                        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Indexed by section number, so a chip keeps its section number even
                            // when earlier sections are hidden.
                            val shown = listOf(showTurnip, showPanvk, showQualcomm, showXclipse, showWrapper)
                            for (section in 0..4) {
                                if (!shown[section]) continue
                                // Every scrollToSection helper gets all the lists and flags,
                                // because the target item's index depends on which sections come
                                // before it and how many releases they hold.
                                AssistChip(
                                    onClick = {
                                        scope.launch {
                                            when (section) {
                                                0 -> scrollToSection0(listState, info, isLoading, turnipReleases, qualcommReleases, showTurnip, filteredTurnip, showPanvk, filteredPanvk, showQualcomm, filteredQualcomm, showXclipse, filteredXclipse, showWrapper, filteredWrapper)
                                                1 -> scrollToSection1(listState, info, isLoading, turnipReleases, qualcommReleases, showTurnip, filteredTurnip, showPanvk, filteredPanvk, showQualcomm, filteredQualcomm, showXclipse, filteredXclipse, showWrapper, filteredWrapper)
                                                2 -> scrollToSection2(listState, info, isLoading, turnipReleases, qualcommReleases, showTurnip, filteredTurnip, showPanvk, filteredPanvk, showQualcomm, filteredQualcomm, showXclipse, filteredXclipse, showWrapper, filteredWrapper)
                                                3 -> scrollToSection3(listState, info, isLoading, turnipReleases, qualcommReleases, showTurnip, filteredTurnip, showPanvk, filteredPanvk, showQualcomm, filteredQualcomm, showXclipse, filteredXclipse, showWrapper, filteredWrapper)
                                                else -> scrollToSection4(listState, info, isLoading, turnipReleases, qualcommReleases, showTurnip, filteredTurnip, showPanvk, filteredPanvk, showQualcomm, filteredQualcomm, showXclipse, filteredXclipse, showWrapper, filteredWrapper)
                                            }
                                        }
                                    },
                                    label = { Text(sectionWords[section]) },
                                )
                            }
                        }
                    }
                    // Disabled while isRefreshing is true, so a second tap cannot start another
                    // refreshIndicatorTask during a refresh.
                    TextButton(
                        onClick = { scope.launch { refreshIndicatorTask(isRefreshing, activity.refreshTrigger) } },
                        enabled = !isRefreshing.value,
                    ) {
                        Text(appString(if (isRefreshing.value) R.string.drivers_refreshing else R.string.drivers_refresh))
                    }
                }
            }
        }
        // This item shifts every later index by one, which is why isLoading is passed to the
        // scroll helpers.
        if (isLoading) {
            item { Text(appString(R.string.drivers_loading), Modifier.padding(horizontal = 16.dp)) }
        }
        if (showTurnip) {
            item {
                // The header is one item and each release is another, unlike the mali and xclipse
                // sections, which place all their releases in a single card item.
                SectionHeader(appString(R.string.drivers_section_turnip), selectedName(filteredTurnip, activity.turnipSourceId.value), sectionWords[0], turnipReleases.isEmpty()) { pickerSection.value = 0 }
            }
            items(turnipReleases) { release ->
                Card(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) { ReleaseContent(release, download) }
            }
        }
        if (showPanvk) {
            item {
                SectionCard(appString(R.string.drivers_section_mali), selectedName(filteredPanvk, activity.panvkSourceId.value), sectionWords[1], activity.panvkReleases.value, download) { pickerSection.value = 1 }
            }
        }
        if (showQualcomm) {
            item {
                // Falls back to the first source when the stored id matches none. first() cannot
                // throw here because this branch runs only when filteredQualcomm is non-empty.
                // Unlike selectedName(), it looks only in this list.
                val selected = filteredQualcomm.firstOrNull { it.id == activity.qualcommSourceId.value || it.name == activity.qualcommSourceId.value } ?: filteredQualcomm.first()
                SectionHeader(appString(R.string.drivers_section_qualcomm), selected.name, sectionWords[2], qualcommReleases.isEmpty()) { pickerSection.value = 2 }
            }
            items(qualcommReleases) { release ->
                Card(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) { ReleaseContent(release, download) }
            }
        }
        if (showXclipse) {
            item {
                SectionCard(appString(R.string.drivers_section_xclipse), selectedName(filteredXclipse, activity.xclipseSourceId.value), sectionWords[3], activity.xclipseReleases.value, download) { pickerSection.value = 3 }
            }
        }
        if (showWrapper) {
            item {
                val wrapperItems = activity.wrapperItems.value
                Card(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
                    // "No releases" appears only when both the wrapper items and the wrapper
                    // releases are empty.
                    SectionTitle(appString(R.string.drivers_section_wrapper), selectedName(filteredWrapper, activity.wrapperSourceId.value), sectionWords[4], wrapperItems.isEmpty() && activity.wrapperReleases.value.isEmpty()) { pickerSection.value = 4 }
                    wrapperItems.forEach { item ->
                        Column(Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
                            // Chinese mode passes the name through wrapperNameZh; the description
                            // below goes through wrapperDescZh the same way.
                            Text(if (chinese) wrapperNameZh(item.name) else item.name, style = MaterialTheme.typography.titleSmall)
                            if (item.description.isNotBlank()) {
                                Text(if (chinese) wrapperDescZh(item.description) else item.description, style = MaterialTheme.typography.bodySmall)
                            }
                            Text(
                                appString(R.string.drivers_wrapper_meta, item.author, item.version, Formatter.formatShortFileSize(context, item.fileSizeBytes)),
                                style = MaterialTheme.typography.bodySmall,
                            )
                            // The file name is the last path segment of the URL with its query
                            // removed, so "dl/a.zip?x=1" gives "a.zip"; the item id is used when
                            // that comes out blank.
                            val fileName = item.url.substringBefore('?').substringAfterLast('/').ifBlank { item.id }
                            Button(onClick = {
                                // A wrapper file is downloaded like a release asset of its own.
                                val asset = GithubAsset(name = fileName, downloadUrl = item.url, sizeBytes = item.fileSizeBytes)
                                download(GithubRelease(tagName = "v${item.version}", name = item.name, assets = listOf(asset)), asset)
                            }) { Text(appString(R.string.drivers_download_asset, fileName)) }
                        }
                    }
                    // Wrapper releases follow the items inside the same card.
                    activity.wrapperReleases.value.forEach { ReleaseContent(it, download) }
                }
            }
        }
    }

    // Read outside the LazyColumn, so the dialog is composed on the pass after a source button
    // sets pickerSection.
    val section = pickerSection.value
    if (section != null) {
        // Options come from the same filtered lists the sections use, so the dialog offers exactly
        // the sources that section can show.
        val options = when (section) {
            0 -> filteredTurnip.map { it.pickerOption() }
            1 -> filteredPanvk.map { it.pickerOption() }
            // Built by hand with category "qualcomm" and the archived flag, which pickerOption()
            // does not set.
            2 -> filteredQualcomm.map {
                SourcePickerOption(it.id, it.name, it.description, it.experimental, category = "qualcomm", archived = it.archived, preview = starPreview(it.stars))
            }
            3 -> filteredXclipse.map { it.pickerOption() }
            else -> filteredWrapper.map { it.pickerOption() }
        }
        // Dismissing or pressing Close only clears pickerSection; no setting is stored.
        AlertDialog(
            onDismissRequest = { pickerSection.value = null },
            title = { Text(appString(R.string.drivers_choose_source, sectionWords[section])) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // Tapping an option closes the dialog at once, before the reload starts.
                    options.forEach { option ->
                        TextButton(onClick = {
                            pickerSection.value = null
                            // The choice is stored and the section reloads from the new source.
                            scope.launch {
                                // Each branch writes the setting, then the activity's id state,
                                // then reloads. The loader is given that id state, so the id must
                                // be updated before the call.
                                when (section) {
                                    0 -> {
                                        SettingsManager.setTurnipSource(option.id)
                                        activity.turnipSourceId.value = option.id
                                        activity.selectTurnipReleases(activity.fullyLoaded, activity.sourceCatalog, activity.turnipSourceId, activity.deviceInfo, activity.turnipReleases)
                                    }
                                    1 -> {
                                        SettingsManager.setPanvkSource(option.id)
                                        activity.panvkSourceId.value = option.id
                                        loadPanvkReleases(activity.fullyLoaded, activity.sourceCatalog, activity.panvkSourceId, activity.deviceInfo, activity.panvkReleases)
                                    }
                                    2 -> {
                                        SettingsManager.setQualcommSource(option.id)
                                        activity.qualcommSourceId.value = option.id
                                        loadQualcommReleases(activity.fullyLoaded, activity.sourceCatalog, activity.qualcommSourceId, activity.qualcommReleases)
                                    }
                                    3 -> {
                                        SettingsManager.setXclipseSource(option.id)
                                        activity.xclipseSourceId.value = option.id
                                        loadXclipseReleases(activity.fullyLoaded, activity.sourceCatalog, activity.xclipseSourceId, activity.deviceInfo, activity.xclipseReleases)
                                    }
                                    else -> {
                                        SettingsManager.setWrapperSource(option.id)
                                        activity.wrapperSourceId.value = option.id
                                        loadWrapperSources(activity.fullyLoaded, activity.registryEntries, activity.wrapperSourceId, activity.wrapperItems, activity.wrapperReleases, activity.deviceInfo)
                                    }
                                }
                            }
                        }) {
                            // Each option shows its name, an optional description, and a row of
                            // experimental and archived labels followed by star previews.
                            Column(Modifier.fillMaxWidth()) {
                                Text(option.name)
                                if (option.description.isNotBlank()) Text(option.description, style = MaterialTheme.typography.bodySmall)
                                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                    if (option.experimental) Text(appString(R.string.drivers_experimental), style = MaterialTheme.typography.labelSmall)
                                    if (option.archived) Text(appString(R.string.drivers_archived), style = MaterialTheme.typography.labelSmall)
                                    option.preview.forEach { preview ->
                                        Icon(preview.icon, contentDescription = null)
                                        Text(preview.text, style = MaterialTheme.typography.labelSmall)
                                    }
                                }
                            }
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { pickerSection.value = null }) { Text(appString(R.string.dialog_close)) }
            },
        )
    }
}

/**
 * A positive count gives one star icon with the number; zero or less gives nothing, so the row
 * stays empty.
 */
private fun starPreview(stars: Long): List<PreviewItem> =
    if (stars > 0) listOf(PreviewItem(Icons.Filled.Star, stars.toString())) else emptyList()

/**
 * Sources with no requiredVendor get category "general".
 */
private fun TurnipSource.pickerOption(): SourcePickerOption =
    SourcePickerOption(id, name, description, experimental, category = requiredVendor ?: "general", preview = starPreview(stars))

@Composable
private fun SectionTitle(title: String, sourceName: String, word: String, noReleases: Boolean, onPick: () -> Unit) {
    // Title, current source name and a change-source button that opens the picker, plus a
    // no-releases line when noReleases is true; it draws no card, so the caller picks the
    // container.
    Column(Modifier.padding(12.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        Text(appString(R.string.drivers_source, sourceName), style = MaterialTheme.typography.bodySmall)
        TextButton(onClick = onPick) { Text(appString(R.string.drivers_change_source, word)) }
        if (noReleases) Text(appString(R.string.drivers_no_releases), style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun SectionHeader(title: String, sourceName: String, word: String, noReleases: Boolean, onPick: () -> Unit) {
    // Card-wrapped title for sections whose releases follow as separate LazyColumn items.
    Card(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) { SectionTitle(title, sourceName, word, noReleases, onPick) }
}

@Composable
private fun SectionCard(title: String, sourceName: String, word: String, releases: List<GithubRelease>, download: (GithubRelease, GithubAsset) -> Unit, onPick: () -> Unit) {
    // Title and every release in one card, so the whole section is a single list item.
    Card(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
        SectionTitle(title, sourceName, word, releases.isEmpty(), onPick)
        releases.forEach { ReleaseContent(it, download) }
    }
}

@Composable
private fun ReleaseContent(release: GithubRelease, download: (GithubRelease, GithubAsset) -> Unit) {
    val context = LocalContext.current
    Column(Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
        Text(release.name, style = MaterialTheme.typography.titleSmall)
        // The meta line holds only what is present: the tag when it differs from the name, the
        // first ten characters of publishedAt (the date part of an ISO-8601 timestamp), and a
        // prerelease label, joined with " · ".
        val tagLine = listOfNotNull(
            release.tagName.takeIf { it != release.name },
            release.publishedAt.take(10).takeIf { it.isNotBlank() },
            if (release.prerelease) appString(R.string.drivers_prerelease) else null,
        )
        if (tagLine.isNotEmpty()) Text(tagLine.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
        // The body is trimmed and cut to three lines.
        if (release.body.isNotBlank()) Text(release.body.trim(), style = MaterialTheme.typography.bodySmall, maxLines = 3)
        // One download button per asset, with its size formatted by the platform Formatter.
        release.assets.forEach { asset ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { download(release, asset) }) { Text(appString(R.string.drivers_download_asset, asset.name)) }
                Text(Formatter.formatShortFileSize(context, asset.sizeBytes), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
