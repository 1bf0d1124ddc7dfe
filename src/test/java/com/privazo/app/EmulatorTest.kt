/*
 * Checks how the app loads emulator data: fetching a tag-to-tag commit comparison and translating
 * it, merging ranking stats into the registry, the order of cache, network and built-in list, and
 * the emulator tab UI. The test points SettingsManager.customNode at a MockWebServer.
 * serveOriginalUrls answers requests by each resource's original URL from a route map. The JSON
 * builders below produce the registry, ranking, insights and compare bodies. Each test installs
 * routes before calling the code, and some swap or drop routes mid-test to force fallbacks.
 */
package com.privazo.app

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Route keys are full original URLs. The compare range v1.0...v1.1 matches the two release tags of
 * the "pocket" registry entry, so the detail screen's "Commits since v1.0" hits this route.
 */
private const val INSIGHTS_URL = "https://raw.githubusercontent.com/example-user/EmuHub-CN/main/emulator-ranking.json"
private const val COMPARE_URL = "https://api.github.com/repos/ExampleDev/pocket-emu/compare/v1.0...v1.1"

/**
 * Extras are put after the core fields, so an extra using a core key such as "stars" overwrites
 * it.
 */
private fun emu(id: String, repo: String, stars: Long, downloads: Long, vararg extra: Pair<String, Any>) =
    JSONObject().put("id", id).put("name", "Name $id").put("repo", repo).put("stars", stars).put("downloads", downloads)
        .also { o -> extra.forEach { (k, v) -> o.put(k, v) } }

private fun emulators(vararg rows: JSONObject) = JSONObject().put("emulators", JSONArray(rows.toList())).toString()

/**
 * pocket has zero stats so the ranking must fill them, and its two releases are listed newest
 * first with one asset each. tilebox carries its own 250 stars. retro is marked dead with a
 * reason.
 */
private val registryJson = emulators(
    emu("pocket", "ExampleDev/pocket-emu", 0, 0, "category" to "Handheld", "releases" to JSONArray(listOf("v1.1", "v1.0").map { tag ->
        JSONObject().put("tag", tag).put("body", "Notes $tag").put("assets", JSONArray().put(JSONObject().put("name", "p-$tag.apk").put("url", "https://github.com/ExampleDev/pocket-emu/releases/download/$tag/p-$tag.apk")))
    })),
    emu("tilebox", "ExampleLab/tilebox", 250, 0),
    emu("retro", "OldTeam/retrocore", 40, 0, "dead" to true, "dead_reason" to "Repository removed"),
)
/**
 * The tilebox row has a different id but the same repo as the registry's tilebox, so a merge must
 * match on repo. neo exists only here.
 */
private val rankingJson = emulators(
    emu("pocket", "ExampleDev/pocket-emu", 120, 3400),
    emu("tilebox-rank", "ExampleLab/tilebox", 999, 8800),
    emu("neo", "ExampleOrg/neo-station", 75, 1500),
)
private val insightsJson = JSONObject()
    .put("insights", JSONObject().put("total_projects", 4).put("total_downloads", 13700).put("total_stars", 1434)
        .put("trending14", JSONArray().put(JSONObject().put("repo", "ExampleDev/pocket-emu").put("delta", 35)))
        .put("compat_reports", JSONArray().put(JSONObject().put("project", "TileBox").put("game", "Sample Racer").put("status", "playable"))))
    .put("recipes", JSONArray().put(JSONObject().put("title", "Low-end phone setup"))).toString()
/**
 * The second message has a blank line between its subject and body, which the translation check
 * below relies on.
 */
private val compareJson = JSONObject().put("commits", JSONArray(listOf("Fix audio crackle" to "Ada", "Add remapping\n\nlong text" to "Ben").map { (m, a) ->
    JSONObject().put("sha", "x").put("commit", JSONObject().put("message", m).put("author", JSONObject().put("name", a).put("date", "2026-02-02T11:00:00Z")))
})).toString()

private val allRoutes = mapOf(
    DEFAULT_EMULATOR_REGISTRY_URL to registryJson, DEFAULT_EMULATOR_RANKING_URL to rankingJson,
    INSIGHTS_URL to insightsJson, COMPARE_URL to compareJson,
)

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h3000dp")
class EmulatorTest {
    // Order 0 makes the host rule wrap the compose rule, so it is set up before it and torn down
    // after it.
    @get:Rule(order = 0) val host = composeHostRegistered()
    @get:Rule(order = 1) val compose = createComposeRule()
    private val server = MockWebServer()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before fun setUp() {
        SettingsManager.init(context)
        // All requests go to the mock server through this node URL, so no real network is used.
        SettingsManager.customNode = server.url("/").toString()
    }

    @After fun tearDown() = server.shutdown()

    @Test fun compareCommitsAndTheirTranslation() = runBlocking {
        server.serveOriginalUrls(allRoutes)
        val commits = fetchCompareCommits("ExampleDev", "pocket-emu", "v1.0", "v1.1")
        assertEquals(CompareCommit("Fix audio crackle", "Ada", "2026-02-02T11:00:00Z"), commits[0])
        assertEquals(listOf("Ada", "Ben"), commits.map { it.author })
        val translating = mutableStateOf(false)
        val translated = mutableStateOf<String?>(null)
        translateVersionDiffNotes(translating, mutableStateOf(commits), translated)
        // Each line is translated on its own, including the empty one between subject and body:
        // "Add remapping\n\nlong text" yields three prefixed lines.
        assertEquals("译: Fix audio crackle\n译: Add remapping\n译: \n译: long text", translated.value)
        assertFalse(translating.value)
        // Translation down: the original messages.
        server.shutdown()
        translateVersionDiffNotes(translating, mutableStateOf(commits.take(1)), translated)
        assertEquals("Fix audio crackle", translated.value)
        // Unlike translation, a failed compare fetch throws instead of returning an empty list.
        assertEquals(true, runCatching { fetchCompareCommits("ExampleDev", "pocket-emu", "v1.0", "v1.1") }.isFailure)
    }

    @Test fun loadEmulatorDataMergesRankingIntoRegistry() = runBlocking {
        server.serveOriginalUrls(allRoutes)
        val insights = mutableStateOf<EmulatorInsights?>(null)
        val old = EmulatorEntry("gone", "Old only", "", "", "Old", "only")
        val entries = mutableStateOf(listOf(EmulatorEntry("pocket", "Stale pocket", "", "", "", ""), old))
        loadEmulatorData(context, insights, entries)
        val e = entries.value
        // Registry order comes first and ranking-only entries are appended. Old entries missing
        // from both sources ("gone") stay at the end, and the stale pocket entry is replaced.
        assertEquals(listOf("pocket", "tilebox", "retro", "neo", "gone"), e.map { it.id })
        // Registry's empty stats come from the ranking; its own values stay.
        assertEquals(listOf(120L, 250L, 40L, 75L), e.take(4).map { it.stargazersCount })
        // Downloads are all zero in the registry. pocket and tilebox take 3400 and 8800 from the
        // ranking, retro stays 0, and neo has 1500.
        assertEquals(listOf(3400L, 8800L, 0L, 1500L), e.take(4).map { it.downloadCount })
        assertEquals(listOf("v1.1", "v1.0"), e[0].releases.map { it.tag })
        assertEquals("Repository removed", e[2].deadReason)
        assertEquals(4, insights.value!!.totalProjects)
        assertEquals("Low-end phone setup", insights.value!!.recipes.single().title)
    }

    @Test fun registryCacheThenNetworkThenBuiltIn() = runBlocking {
        server.serveOriginalUrls(emptyMap())
        // With no routes served, the fetch falls back to the built-in list. That result is not
        // cached, because the next call still reaches the network.
        assertEquals(EmulatorRegistryRepository.builtInRegistry(), EmulatorRegistryRepository.fetchRemoteRegistry(context))
        server.serveOriginalUrls(allRoutes)
        val fetched = EmulatorRegistryRepository.fetchRemoteRegistry(context)
        assertEquals(listOf("pocket", "tilebox", "retro"), fetched.map { it.id })
        val requests = server.requestCount
        // The served registry changes here, yet the cached copy from the previous fetch is
        // returned and no request is made.
        server.serveOriginalUrls(mapOf(DEFAULT_EMULATOR_REGISTRY_URL to emulators(emu("other", "o/r", 1, 1))))
        assertEquals(fetched, EmulatorRegistryRepository.fetchRemoteRegistry(context))
        assertEquals(requests, server.requestCount)
        // A cut-off cache counts as none: the network, then the built-in list.
        for (key in listOf("emulator_registry", "emulator_ranking")) DiskRegistryCache.write(context, key, "{\"emulators\": [")
        assertEquals(listOf("other"), EmulatorRegistryRepository.fetchRemoteRegistry(context).map { it.id })
        assertEquals(EmulatorRegistryRepository.builtInRegistry(), EmulatorRegistryRepository.fetchRemoteRanking(context))
    }

    @Test fun tabShowsEntriesInsightsAndDetail() {
        server.serveOriginalUrls(allRoutes)
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()
        compose.setContent { ProvideAppLanguage(AppLanguage.SYSTEM) { EmulatorsScreen(activity) } }
        // neo exists only in the ranking, so its row appears only after the merge has finished.
        compose.waitUntil(5000) { compose.onAllNodesWithText("Name neo").fetchSemanticsNodes().isNotEmpty() }
        listOf("Name pocket", "Name tilebox", "Stars 120 · Downloads 3400", "Discontinued: Repository removed",
            "4 projects · 13700 downloads · 1434 stars", "ExampleDev/pocket-emu  +35", "Low-end phone setup", "TileBox · Sample Racer: playable",
        ).forEach { compose.onNodeWithText(it).assertExists() }

        compose.onNodeWithText("Name pocket").performClick()
        compose.onNodeWithText("Notes v1.1").assertExists()
        compose.onNodeWithText("Download latest").assertExists()
        compose.onNodeWithText("Commits since v1.0").performClick()
        compose.waitUntil(5000) { compose.onAllNodesWithText("Translate commits").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Translate commits").performClick()
        compose.waitUntil(5000) { compose.onAllNodesWithText("译: Fix audio crackle", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Exact-text matching picks the release-notes "Translate" button and excludes "Translate
        // commits".
        compose.onAllNodesWithText("Translate")[0].performClick()
        compose.waitUntil(5000) { compose.onAllNodesWithText("译: Notes v1.1").fetchSemanticsNodes().isNotEmpty() }
        // Back leaves the detail view and returns to the list, which still holds the merged rows.
        compose.onNodeWithText("Back").performClick()
        compose.onNodeWithText("Name neo").assertExists()
    }
}
