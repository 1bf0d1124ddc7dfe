/*
 * Checks DriversScreen end to end. A RouteServer serves the catalog and registry, release listings
 * built from the folders under stubs/data, a lavapipe listing and a six-item wrapper catalog.
 * MainActivity's state is filled by its loaders before a ComponentActivity hosts the tab in
 * Chinese. The test then checks which assets are offered and that each section chip scrolls its
 * section to the top. It also checks that choosing another Turnip source is saved and reloads the
 * list.
 */
package com.privazo.app

import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DriversScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val web = RouteServer()

    @After fun tearDown() = web.server.shutdown()

    // The stand-in data's releases of a repository, as the stand-in server lists them.
    private fun folders(repo: String) = File("stubs/data/github.com/$repo/releases/download").listFiles()!!
        .sortedByDescending { it.name }.map { dir -> dir.name to dir.list()!!.filter { it != "notes.md" }.sorted() }.toTypedArray()

    @Test fun tabListsReleasesAndChipsJumpToSections() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()
        SettingsManager.init(activity)
        // Settings are initialised and pointed at the server before anything loads.
        SettingsManager.customNode = web.server.url("/").toString()
        SettingsManager.appLanguage = AppLanguage.CHINESE
        for (url in listOf(DEFAULT_SOURCE_CATALOG_URL, DriverRegistryRepository.DRIVER_REGISTRY_URL)) web.routes[url] = web.stub(url)
        for (repo in listOf("ExampleDev/turnip-builds", "ExampleMali/panvk-builds", "ExampleXc/xclipse-builds", "ExampleQc/adreno-drivers")) {
            web.routes["https://api.github.com/repos/$repo/releases"] = web.listing(*folders(repo))
        }
        web.routes["https://api.github.com/repos/ExampleDev/mesa-lvp/releases"] = web.listing("v1" to listOf("lvp-driver.zip"))
        // Six wrappers, w0 to w5, of which only w0 is named as the default.
        web.routes["https://contents.example/winlator-contents/main/wrappers.json"] = (0..5).joinToString(",", "[", "]") {
            val name = if (it == 0) "Bannerlator — Wrapper (default)" else "Wrapper $it"
            """{"id":"w$it","name":"$name","description":"d$it","author":"a","license":"MIT","url":"https://contents.example/w$it.tzst","fileSizeBytes":9,"version":$it,"gpuTargets":[]}"""
        }
        // Everything loads before composition, so the screen starts with data; fullyLoaded is set
        // before the loaders, which each receive it.
        runBlocking {
            val (catalog, entries) = coroutineScope { loadCatalogAndDrivers(this, activity) }
            with(activity) {
                sourceCatalog.value = catalog
                registryEntries.value = entries
                deviceInfo.value = DeviceInfo("14 (SDK 34)", "8 GB", "Adreno (TM) 740", "7xx", "740", GpuVendor.ADRENO)
                fullyLoaded.value = true
                // Turnip releases are picked using deviceInfo, whose 7xx series is why the a6xx
                // build is not offered below.
                selectTurnipReleases(fullyLoaded, sourceCatalog, turnipSourceId, deviceInfo, turnipReleases)
                loadPanvkReleases(fullyLoaded, sourceCatalog, panvkSourceId, deviceInfo, panvkReleases)
                loadQualcommReleases(fullyLoaded, sourceCatalog, qualcommSourceId, qualcommReleases)
                loadXclipseReleases(fullyLoaded, sourceCatalog, xclipseSourceId, deviceInfo, xclipseReleases)
                loadWrapperSources(fullyLoaded, registryEntries, wrapperSourceId, wrapperItems, wrapperReleases, deviceInfo)
            }
        }
        // The tab hosted on its own (MainActivity's other tabs aren't needed here).
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { ProvideAppLanguage(SettingsManager.appLanguage) { DriversScreen(activity) } }
        // Resolves a string resource in Chinese, with format arguments, as the screen shows it.
        fun text(id: Int, vararg args: Any) = activity.appStringFor(AppLanguage.CHINESE, id, *args)

        // Kept assets of the stand-in data; the A6xx build and the source archive are left out.
        compose.onNodeWithText(text(R.string.drivers_download_asset, "turnip-v25.2.0-a7xx.zip")).assertExists()
        compose.onNodeWithText(text(R.string.drivers_download_asset, "turnip-v25.2.0-a6xx.zip")).assertDoesNotExist()
        compose.onNodeWithText(text(R.string.drivers_download_asset, "turnip-v25.2.0-source.zip")).assertDoesNotExist()

        // Each chip brings its section's first item to the top of the list (the title sits 12dp into it).
        val sections = listOf(
            R.string.drivers_chip_turnip to R.string.drivers_section_turnip, R.string.drivers_chip_mali to R.string.drivers_section_mali,
            R.string.drivers_chip_qualcomm to R.string.drivers_section_qualcomm, R.string.drivers_chip_xclipse to R.string.drivers_section_xclipse,
            R.string.drivers_chip_wrapper to R.string.drivers_section_wrapper,
        )
        for ((chip, title) in sections) {
            // Returning to index 0 before each chip gives every jump the same starting point.
            compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
            compose.onNodeWithText(text(chip)).performClick()
            // waitForIdle lets the scroll finish before the title's top is read, within 0.5 dp.
            compose.waitForIdle()
            assertEquals(text(title), 12f, compose.onNodeWithText(text(title)).getUnclippedBoundsInRoot().top.value, 0.5f)
        }
        // w0's (default) suffix is shown in its Chinese form.
        compose.onNodeWithText("Bannerlator — Wrapper（默认版）").assertExists()

        // Picking another Turnip source stores it and reloads its releases.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        compose.onNodeWithText(text(R.string.drivers_change_source, text(R.string.drivers_chip_turnip))).performClick()
        compose.onNodeWithText("ExampleDev Mesa lavapipe (test)").performClick()
        // Releases reload asynchronously, so this waits up to 5 s for the new source's v1 tag.
        compose.waitUntil(5_000) { activity.turnipReleases.value.firstOrNull()?.tagName == "v1" }
        compose.onNodeWithText(text(R.string.drivers_download_asset, "lvp-driver.zip")).assertExists()
        // The chosen source id is saved in settings.
        assertEquals("exampledev-mesa-lvp", SettingsManager.turnipSource)
    }
}
