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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier

/** The start: one tab per AppScreen; holds the states that loadAppData fills. */
class MainActivity : ComponentActivity() {
    val screen = mutableStateOf(AppScreen.DEVICE)
    val isLoading = mutableStateOf(false)
    val fullyLoaded = mutableStateOf(false)
    val cachedDeviceInfo = mutableStateOf<DeviceInfo?>(null)
    val deviceInfo = mutableStateOf<DeviceInfo?>(null)
    val registryEntries = mutableStateOf<List<DriverRegistryEntry>>(emptyList())
    val turnipSourceId = mutableStateOf("")
    val panvkSourceId = mutableStateOf("")
    val xclipseSourceId = mutableStateOf("")
    val wrapperSourceId = mutableStateOf("")
    val qualcommSourceId = mutableStateOf("")
    val sourceCatalog = mutableStateOf(SourceCatalog(emptyList(), emptyList(), emptyList()))
    val turnipReleases = mutableStateOf<List<GithubRelease>>(emptyList())
    val panvkReleases = mutableStateOf<List<GithubRelease>>(emptyList())
    val qualcommReleases = mutableStateOf<List<GithubRelease>>(emptyList())
    val xclipseReleases = mutableStateOf<List<GithubRelease>>(emptyList())
    val wrapperReleases = mutableStateOf<List<GithubRelease>>(emptyList())
    val wrapperItems = mutableStateOf<List<WrapperItem>>(emptyList())
    val componentCatalogs = mutableStateOf<Map<String, Map<String, List<Component>>>>(emptyMap())
    val componentSourceUpdatedAt = mutableStateOf<Map<String, Long>>(emptyMap())
    val driverSourceUpdatedAt = mutableStateOf<Map<String, Long>>(emptyMap())
    val driverSourceStars = mutableStateOf<Map<String, Long>>(emptyMap())
    val refreshTrigger = mutableIntStateOf(0)
    val showSlowDownloadDialog = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SettingsManager.init(this)
        turnipSourceId.value = SettingsManager.turnipSource
        panvkSourceId.value = SettingsManager.panvkSource
        xclipseSourceId.value = SettingsManager.xclipseSource
        wrapperSourceId.value = SettingsManager.wrapperSource
        qualcommSourceId.value = SettingsManager.qualcommSource
        scanExistingDownloads(this)
        setContent {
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

    @androidx.compose.runtime.Composable
    private fun AppContent() {
        LaunchedEffect(Unit) {
            loadAppData(
                isLoading, this@MainActivity, cachedDeviceInfo, registryEntries, turnipSourceId, panvkSourceId,
                xclipseSourceId, wrapperSourceId, qualcommSourceId, deviceInfo, sourceCatalog, turnipReleases,
                panvkReleases, qualcommReleases, xclipseReleases, wrapperReleases, wrapperItems, componentCatalogs,
                componentSourceUpdatedAt, driverSourceUpdatedAt, driverSourceStars, fullyLoaded
            )
        }
        LaunchedEffect(Unit) { loadSlowDownloadSuggestions(showSlowDownloadDialog) }
        Column(Modifier.fillMaxSize().safeDrawingPadding()) {
            ScrollableTabRow(selectedTabIndex = screen.value.ordinal) {
                AppScreen.entries.forEach { s ->
                    Tab(selected = screen.value == s, onClick = { screen.value = s }, text = { Text(appString(s.labelRes)) })
                }
            }
            Box(Modifier.weight(1f)) {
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
