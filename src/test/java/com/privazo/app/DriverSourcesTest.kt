/*
 * Tests fetching and filtering of driver sources and device matching of the registry. Each test
 * points SettingsManager.customNode at a RouteServer and fills web.routes with bodies for full
 * URLs; clearing routes takes everything offline. The lists returned by catalog and registry
 * loading, registry scoring, the Turnip and Qualcomm asset rules and the wrapper catalog are
 * compared with expected values.
 */
package com.privazo.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DriverSourcesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var web: RouteServer
    private val api = "https://api.github.com/repos/o/r/releases"

    @Before fun setUp() {
        web = RouteServer()
        SettingsManager.init(ctx)
        SettingsManager.customNode = web.server.url("/").toString()
    }

    @After fun tearDown() = web.server.shutdown()

    /**
     * Flattens each release to tag:asset,asset so whole release lists compare in one assertion.
     */
    private fun names(releases: List<GithubRelease>) = releases.map { r -> r.tagName + ":" + r.assets.joinToString(",") { it.name } }

    @Test fun catalogAndRegistryLoadTogetherAndFallBack() = runBlocking {
        web.routes[DEFAULT_SOURCE_CATALOG_URL] = web.stub(DEFAULT_SOURCE_CATALOG_URL)
        web.routes[DriverRegistryRepository.DRIVER_REGISTRY_URL] = web.stub(DriverRegistryRepository.DRIVER_REGISTRY_URL)
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()
        val (catalog, entries) = coroutineScope { loadCatalogAndDrivers(this, activity) }
        assertTrue(catalog.isRemote)
        assertTrue(catalog.turnipSources.any { it.apiUrl == "https://api.github.com/repos/ExampleDev/mesa-lvp/releases" })
        // Only the mali and xclipse sources of the served catalog carry a required vendor.
        assertEquals(setOf("mali", "xclipse"), catalog.turnipSources.mapNotNull { it.requiredVendor }.toSet())
        val dxvk = entries.first { it.id == "dxvk-builds" }
        assertTrue(dxvk.driverType in DriverRegistryRepository.COMPONENT_TYPES && dxvk.componentType == "DXVK")
        assertTrue(entries.any { it.id == "banner" && it.driverType == "wrapper" })

        // Offline: the built-in catalog; the registry still answers from its disk cache without a request.
        web.routes.clear()
        val requests = web.server.requestCount
        val offline = SourceCatalogRepository.load()
        assertFalse(offline.isRemote)
        assertTrue(offline.turnipSources.isNotEmpty() && offline.qualcommSources.isNotEmpty())
        assertEquals(listOf("examplemaker-wcp", "exampleuser-components"), offline.componentSources.map { it.id })
        assertEquals(entries, DriverRegistryRepository.load(ctx))
        // requestCount grows by exactly one across both loads, and that one request is the
        // catalog's.
        assertEquals(requests + 1, web.server.requestCount)
        File(ctx.filesDir, "registry_cache_driver_registry.json").delete()
        // With the cache file gone and no route, load yields an empty list instead of failing.
        assertEquals(emptyList<DriverRegistryEntry>(), DriverRegistryRepository.load(ctx))
    }

    /**
     * Entries differ only in the fields under test; apiUrl is unique per id, and the filters keep
     * .zip strictly.
     */
    private fun entry(id: String, vendor: String, type: String = "turnip", arch: List<String> = emptyList(), models: List<String> = emptyList(), component: String? = null) =
        DriverRegistryEntry(id = id, name = id, owner = "o", repo = id, apiUrl = "$api/$id", gpuVendor = vendor, gpuArch = arch, gpuModels = models,
            driverType = type, componentType = component, frontend = null, targetEmulator = "", packageFormat = "zip", maturity = "beta",
            stars = 7, updatedAt = 99, description = "", notes = "", companion = emptyList(), filters = mapOf("" to listOf(".zip")), strictFilter = true)

    @Test fun matchScoresDriversForTheDevice() {
        val device = DeviceInfo("14", "8 GB", "Adreno (TM) 740", "7xx", "740", GpuVendor.ADRENO)
        val entries = listOf(
            entry("any", "any"), entry("old", "adreno", arch = listOf("6xx", "7xx")), entry("mali", "mali"),
            entry("new", "qualcomm", arch = listOf("7xx"), models = listOf("740")), entry("banner", "any", type = "wrapper"),
            entry("dxvk-any", "any", type = "dxvk", component = "DXVK"), entry("dxvk-mali", "mali", type = "dxvk", component = "DXVK"),
            entry("dxvk-adreno", "adreno", type = "dxvk", component = "DXVK"),
        )
        // For an Adreno 740 in 7xx, new matches vendor (qualcomm counts for Adreno), series and
        // model and ranks first. old matches vendor and series, and any has no vendor match. mali,
        // the wrapper and the dxvk entries are left out.
        val scored = DriverRegistryRepository.match(device, entries)
        assertEquals(listOf("new", "old", "any"), scored.map { it.entry.id })
        assertEquals(listOf(true, true, false), scored.map { it.vendorMatch })
        assertTrue(scored[0].reason.contains("740") && scored[0].reason.contains("7xx"))
        // matchComponents keeps only component entries, the vendor match before the generic one,
        // and drops the Mali entry.
        assertEquals(listOf("dxvk-adreno", "dxvk-any"), DriverRegistryRepository.matchComponents(device, entries).map { it.id })

        // A wrapper keeps any as its required vendor under a reg-wrapper- id, while a turnip entry
        // for any gets null and one for mali keeps mali.
        val banner = DriverRegistryRepository.toTurnipSource(entries[4])
        assertEquals("reg-wrapper-banner" to "any", banner.id to banner.requiredVendor)
        assertEquals(null, DriverRegistryRepository.toTurnipSource(entries[0]).requiredVendor)
        assertEquals("mali", DriverRegistryRepository.toTurnipSource(entries[2]).requiredVendor)
    }

    @Test fun turnipReleasesKeepOnlyAssetsTheRulesAllow() = runBlocking {
        web.routes[api] = web.listing(
            "v3" to listOf("drv-a7xx.zip", "drv-a6xx.zip", "drv-source.zip", "drv-debug.apk", "drv.adpkg", "tools.zip"),
            "v2" to listOf("drv-a6xx.zip"), "v1" to listOf("notes.txt"),
        )
        // Only the asset rules vary; every call reads the same listing at api.
        fun src(
            excludes: Map<String, List<String>> = emptyMap(), includes: Map<String, List<String>> = emptyMap(),
            filters: Map<String, List<String>> = emptyMap(), target: String = "", strict: Boolean = false,
        ) = TurnipSource("t", "T", api, "", false, emptySet(), filters = filters, assetIncludes = includes, assetExcludes = excludes, targetEmulator = target, strictFilter = strict)

        // Extensions, "" excludes and the Adreno series; releases left empty are dropped.
        val first = fetchTurnipReleases(src(excludes = mapOf("" to listOf("-source.zip"))), "7xx")
        // For 7xx the a6xx build, the -source.zip (excluded under the empty key) and the .apk go;
        // v2 and v1 are left empty and disappear.
        assertEquals(listOf("v3:drv-a7xx.zip,drv.adpkg,tools.zip"), names(first))
        assertEquals(listOf("v3", "notes v3", "https://github.com/o/r/releases/download/v3/drv-a7xx.zip", 5L),
            with(first[0]) { listOf(name, body, assets[0].downloadUrl, assets[0].sizeBytes) })
        // Rules of another emulator don't apply to a targeted source; an untargeted one takes every key.
        val other = mapOf("other" to listOf("-a6xx.zip"))
        // Targeted at wl, the other exclude is ignored and the wl include drv removes tools.zip;
        // series unknown keeps both a6xx and a7xx builds.
        assertEquals(listOf("v3:drv-a7xx.zip,drv-a6xx.zip,drv-source.zip,drv.adpkg", "v2:drv-a6xx.zip"),
            names(fetchTurnipReleases(src(excludes = other, includes = mapOf("wl" to listOf("drv")), target = "wl"), "unknown")))
        // Untargeted, the other exclude applies: a6xx builds go, v2 empties out, and tools.zip
        // stays because no include is set.
        assertEquals(listOf("v3:drv-a7xx.zip,drv-source.zip,drv.adpkg,tools.zip"), names(fetchTurnipReleases(src(excludes = other), "unknown")))
        // Preferred suffixes replace the rest; strict drops a release without one.
        val prefer = mapOf("" to listOf(".adpkg"))
        // v3 has an .adpkg, so it alone remains; v2 has none and keeps its zip unless strict is
        // on.
        assertEquals(listOf("v3:drv.adpkg", "v2:drv-a6xx.zip"), names(fetchTurnipReleases(src(filters = prefer), "6xx")))
        assertEquals(listOf("v3:drv.adpkg"), names(fetchTurnipReleases(src(filters = prefer, strict = true), "6xx")))
        web.routes.clear()
        // With no route the fetch returns an empty list rather than throwing.
        assertEquals(emptyList<GithubRelease>(), fetchTurnipReleases(src(), "7xx"))
    }

    @Test fun qualcommReleasesFollowTheirFilters() = runBlocking {
        web.routes[api] = web.listing("q2" to listOf("adreno-q2.zip", "adreno-q2.zip.sha256"), "q1" to listOf("dump.tar.gz"))
        val source = QualcommSource("q", "Q", api, "", false, listOf(".zip"))
        // A .zip filter keeps adreno-q2.zip but not its .sha256 file, leaving q1 empty; with no
        // filters every asset of every release stays.
        assertEquals(listOf("q2:adreno-q2.zip"), names(fetchQualcommReleases(source)))
        assertEquals(listOf("q2:adreno-q2.zip,adreno-q2.zip.sha256", "q1:dump.tar.gz"), names(fetchQualcommReleases(source.copy(filters = emptyList()))))
        web.routes.clear()
        assertEquals(emptyList<GithubRelease>(), fetchQualcommReleases(source))
    }

    @Test fun wrapperCatalogParsesItems() = runBlocking {
        val url = "https://contents.example/winlator-contents/main/wrappers.json"
        web.routes[url] = web.stub(url)
        val items = loadWrappersCatalog()
        assertEquals(listOf("wrapper-default", "example-bcn"), items.map { it.id })
        // Checks the first item's size, version and GPU targets as served; a body that isn't JSON
        // yields an empty list.
        assertEquals(listOf(20L, 3, listOf("adreno", "mali")), with(items[0]) { listOf(fileSizeBytes, version, gpuTargets) })
        web.routes[url] = "not json"
        assertEquals(emptyList<WrapperItem>(), fetchWrappersCatalog(url))
    }
}
