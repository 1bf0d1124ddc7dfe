/*
 * Hosts the app's single screen: a tab row over the selected AppScreen content, plus a
 * slow-download dialog. The activity owns every piece of shared UI state as Compose state fields.
 * Each screen receives the activity and reads or writes those fields, while loadAppData and
 * loadSlowDownloadSuggestions fill them from coroutines started once, when the content first
 * composes. Source ids are seeded from SettingsManager before any UI runs, and downloads are
 * rescanned on every resume.
 */
package com.privazo.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier

/** The start: one tab per AppScreen; holds the states that loadAppData fills. */
class MainActivity : ComponentActivity() {
    /**
     * The selected tab; it starts on DEVICE and is changed by tab clicks and by the dialog's
     * settings button.
     */
    val screen = mutableStateOf(AppScreen.DEVICE)
    val isLoading = mutableStateOf(false)
    val fullyLoaded = mutableStateOf(false)
    /**
     * Both device info states are handed to loadAppData, which decides how each one is filled.
     */
    val cachedDeviceInfo = mutableStateOf<DeviceInfo?>(null)
    val deviceInfo = mutableStateOf<DeviceInfo?>(null)
    val registryEntries = mutableStateOf<List<DriverRegistryEntry>>(emptyList())
    /**
     * Source id states start empty and are set from SettingsManager in onCreate before
     * composition.
     */
    val turnipSourceId = mutableStateOf("")
    val panvkSourceId = mutableStateOf("")
    val xclipseSourceId = mutableStateOf("")
    val wrapperSourceId = mutableStateOf("")
    val qualcommSourceId = mutableStateOf("")
    /**
     * Starts as a catalog of three empty lists until it is loaded.
     */
    val sourceCatalog = mutableStateOf(SourceCatalog(emptyList(), emptyList(), emptyList()))
    val turnipReleases = mutableStateOf<List<GithubRelease>>(emptyList())
    val panvkReleases = mutableStateOf<List<GithubRelease>>(emptyList())
    val qualcommReleases = mutableStateOf<List<GithubRelease>>(emptyList())
    val xclipseReleases = mutableStateOf<List<GithubRelease>>(emptyList())
    val wrapperReleases = mutableStateOf<List<GithubRelease>>(emptyList())
    val wrapperItems = mutableStateOf<List<WrapperItem>>(emptyList())
    /**
     * Outer and inner maps of component lists as loaded; mergeCmodHistorical takes the inner kind,
     * a type name mapped to its list.
     */
    val componentCatalogs = mutableStateOf<Map<String, Map<String, List<Component>>>>(emptyMap())
    val componentSourceUpdatedAt = mutableStateOf<Map<String, Long>>(emptyMap())
    val driverSourceUpdatedAt = mutableStateOf<Map<String, Long>>(emptyMap())
    val driverSourceStars = mutableStateOf<Map<String, Long>>(emptyMap())
    val refreshTrigger = mutableIntStateOf(0)
    val showSlowDownloadDialog = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Initialised first, because the lines below read stored source ids from it.
        SettingsManager.init(this)
        turnipSourceId.value = SettingsManager.turnipSource
        panvkSourceId.value = SettingsManager.panvkSource
        xclipseSourceId.value = SettingsManager.xclipseSource
        wrapperSourceId.value = SettingsManager.wrapperSource
        qualcommSourceId.value = SettingsManager.qualcommSource
        // Scans existing downloads once before the UI is set up; onResume scans again.
        scanExistingDownloads(this)
        setContent {
            // Wraps the whole tree in the stored app language and the app theme.
            ProvideAppLanguage(SettingsManager.appLanguage) {
                AppTheme {
                    Surface(Modifier.fillMaxSize()) { AppContent() }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        scanExistingDownloadsAgain(this)
    }

    @Composable
    private fun AppContent() {
        // Keyed on Unit, so the load starts once when AppContent enters composition and is not
        // restarted by recomposition; it is cancelled if AppContent leaves.
        LaunchedEffect(Unit) {
            loadAppData(
                isLoading, this@MainActivity, cachedDeviceInfo, registryEntries, turnipSourceId, panvkSourceId,
                xclipseSourceId, wrapperSourceId, qualcommSourceId, deviceInfo, sourceCatalog, turnipReleases,
                panvkReleases, qualcommReleases, xclipseReleases, wrapperReleases, wrapperItems, componentCatalogs,
                componentSourceUpdatedAt, driverSourceUpdatedAt, driverSourceStars, fullyLoaded
            )
        }
        // A separate effect, so this runs alongside the data load rather than after it.
        LaunchedEffect(Unit) { loadSlowDownloadSuggestions(showSlowDownloadDialog) }
        Column(Modifier.fillMaxSize().safeDrawingPadding()) {
            // The index is the enum ordinal, which matches the tab position because the tabs below
            // come from AppScreen.entries in the same order.
            ScrollableTabRow(selectedTabIndex = screen.value.ordinal) {
                AppScreen.entries.forEach { s ->
                    Tab(selected = screen.value == s, onClick = { screen.value = s }, text = { Text(appString(s.labelRes)) })
                }
            }
            // weight(1f) gives the content all the height left below the tab row.
            Box(Modifier.weight(1f)) {
                // An exhaustive when: a new AppScreen value needs its branch here and in labelRes.
                when (screen.value) {
                    AppScreen.DEVICE -> DeviceScreen(this@MainActivity)
                    AppScreen.DRIVERS -> DriversScreen(this@MainActivity)
                    AppScreen.COMPONENTS -> ComponentsScreen(this@MainActivity)
                    AppScreen.EMULATORS -> EmulatorsScreen(this@MainActivity)
                    AppScreen.RUNTIME -> RuntimeScreen(this@MainActivity)
                    AppScreen.DOWNLOADS -> DownloadsScreen(this@MainActivity)
                    AppScreen.SETTINGS -> SettingsScreen(this@MainActivity)
                    AppScreen.GUIDE -> GuideScreen(this@MainActivity)
                }
            }
        }
        // Drawn after the column, over the current tab; every button and every dismissal clears
        // the flag.
        if (showSlowDownloadDialog.value) {
            AlertDialog(
                onDismissRequest = { showSlowDownloadDialog.value = false },
                title = { Text(appString(R.string.slow_download_title)) },
                text = { Text(appString(R.string.slow_download_text)) },
                confirmButton = {
                    TextButton(onClick = { showSlowDownloadDialog.value = false; screen.value = AppScreen.SETTINGS }) {
                        Text(appString(R.string.slow_download_open_settings))
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showSlowDownloadDialog.value = false }) { Text(appString(R.string.dialog_close)) }
                },
            )
        }
    }
}

/**
 * Maps each tab to its label resource; this is also exhaustive over AppScreen.
 */
internal val AppScreen.labelRes: Int
    get() = when (this) {
        AppScreen.DEVICE     -> R.string.tab_device
        AppScreen.DRIVERS    -> R.string.tab_driver
        AppScreen.COMPONENTS -> R.string.tab_component
        AppScreen.EMULATORS  -> R.string.tab_emulator
        AppScreen.RUNTIME    -> R.string.tab_runtime
        AppScreen.DOWNLOADS  -> R.string.tab_download
        AppScreen.SETTINGS   -> R.string.tab_settings
        AppScreen.GUIDE      -> R.string.tab_guide
    }

// Older DXVK builds (version name to archive file) added when the fetched list lacks them
private val CMOD_HISTORICAL = listOf(
    "dxvk-2.7-8" to "dxvk_2.7-8.wcp",
    "dxvk-2.4.1-PreRegression" to "dxvk-2.4.1-PreRegression.wcp",
    "dxvk-2.4.1-fix" to "dxvk-2.4.1-fix.wcp",
    "dxvk-2.6-2-gplasync" to "dxvk-2.6-2-gplasync.wcp",
    "dxvk-2.1" to "dxvk-2.1.wcp",
    "dxvk-2.0" to "dxvk-2.0.wcp",
    "dxvk-gplasync-v2.3.1-1" to "dxvk-gplasync-v2.3.1-1.wcp",
    "dxvk-1.9.4" to "dxvk-1.9.4.wcp",
)

/**
 * Adds historical DXVK builds whose names are absent, compared case-insensitively; other types
 * pass through untouched.
 */
internal fun mergeCmodHistorical(existing: Map<String, List<Component>>): Map<String, List<Component>> {
    // A missing DXVK key gives an empty list, so every historical build is added.
    val dxvkList = existing["DXVK"].orEmpty()
    // Lower-cased into a set, so an existing "DXVK-2.1" hides the historical "dxvk-2.1".
    val existingNames = dxvkList.map { it.verName.lowercase() }.toHashSet()
    // Added builds get an empty verCode and a download url built from the archive file name.
    val newDxvk = CMOD_HISTORICAL
        .filter { (name) -> name.lowercase() !in existingNames }
        .map { (name, wcpFile) ->
            Component(
                type    = "DXVK",
                verName = name,
                verCode = "",
                remoteUrl = "https://contents.example/Contents-Cmod/releases/download/1.1.0/$wcpFile"
            )
        }
    // Returns the same map instance when nothing new is added.
    if (newDxvk.isEmpty()) return existing
    // Replaces the DXVK entry: fetched items keep their order, historical ones follow.
    return existing + ("DXVK" to (dxvkList + newDxvk))
}
