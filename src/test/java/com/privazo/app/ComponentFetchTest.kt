/*
 * Tests component-manifest fetching and its in-memory cache, GitHub releases read as components,
 * and release-note loading and translation. A MockWebServer is set as the custom node, so every
 * request arrives as GET /<original URL>. serveOriginalUrls maps those paths back to canned
 * bodies, and manifestJson and releasesJson build the two payload shapes. componentCache and
 * inFlightComponents are shared top-level state: setUp clears the cache, and the tests edit both
 * directly to force the stale and in-flight cases.
 */
package com.privazo.app

import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

/** Answers GET /<original URL> from [routes] (and the translation stand-in), else 404. */
internal fun MockWebServer.serveOriginalUrls(routes: Map<String, String>) {
    // Setting a dispatcher makes the server answer from this function, not from a queue of
    // enqueued responses.
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val url = request.path!!.removePrefix("/").substringBefore('?')
            val q = request.requestUrl!!.queryParameter("q")
            // Routes take priority; a translate_a/single request is answered only when it carries
            // a q parameter.
            val body = routes[url] ?: if (url.endsWith("translate_a/single") && q != null)
                // For q "a\nb" the body is [[["译: a","a"],["译: b","b"]],null]: one pair per line,
                // the prefixed text first and the original line second.
                JSONArray().put(JSONArray(q.lines().map { JSONArray().put("译: $it").put(it) })).put(JSONObject.NULL).toString()
            else null
            // Any other path gets 404, which makes the fetchers see a failed request.
            return body?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(404)
        }
    }
}

/**
 * Each (type, verName) pair becomes one component with verCode "1", size 10 and a download URL
 * under release v1 named after verName.
 */
private fun manifestJson(vararg items: Pair<String, String>) = JSONObject().put("components", JSONArray(items.map { (type, name) ->
    JSONObject().put("type", type).put("verName", name).put("verCode", "1").put("size", 10)
        .put("remoteUrl", "https://github.com/O/R/releases/download/v1/$name.wcp")
})).toString()

/**
 * Each tag becomes a release with a null name, body "notes <tag>", and one asset per (name, size)
 * pair whose download URL is under that tag.
 */
private fun releasesJson(vararg tags: Pair<String, List<Pair<String, Long>>>) = JSONArray(tags.map { (tag, assets) ->
    JSONObject().put("tag_name", tag).put("name", JSONObject.NULL).put("body", "notes $tag").put("assets", JSONArray(assets.map { (n, s) ->
        JSONObject().put("name", n).put("size", s).put("browser_download_url", "https://github.com/O/R/releases/download/$tag/$n")
    }))
}).toString()

@RunWith(RobolectricTestRunner::class)
class ComponentFetchTest {
    // JUnit makes a new instance for every test, so every test gets its own server.
    private val server = MockWebServer()

    @Before fun setUp() {
        SettingsManager.init(ApplicationProvider.getApplicationContext())
        SettingsManager.customNode = server.url("/").toString()
        // Clearing the cache stops entries left by an earlier test from being served here.
        componentCache.clear()
    }

    @After fun tearDown() = server.shutdown()

    // Polls every 20 ms and fails with "timed out" after 5 seconds.
    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!cond()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(20) }
    }

    @Test fun manifestGroupedByTypeAndCacheRule() = runBlocking {
        val url = "https://raw.githubusercontent.com/O/R/main/contents.json"
        server.enqueue(MockResponse().setBody(manifestJson("DXVK" to "a", "VKD3D" to "b", "DXVK" to "c")))
        val first = fetchComponentsFromUrl(url)
        assertEquals("/$url", server.takeRequest(5, TimeUnit.SECONDS)!!.path)
        // Types appear once each, in the order they first occur in the manifest.
        assertEquals(listOf("DXVK", "VKD3D"), first.keys.toList())
        // Within one type the manifest order is kept, so "a" comes before "c".
        assertEquals(listOf("a", "c"), first["DXVK"]!!.map { it.verName })
        assertEquals(Component("DXVK", "a", "1", "https://github.com/O/R/releases/download/v1/a.wcp", 10), first["DXVK"]!![0])
        // Fresh: served from memory.
        assertSame(first, fetchComponentsFromUrl(url))
        assertEquals(1, server.requestCount)
        // Stale while a refresh is in flight: the cached map, no second refresh.
        componentCache[url] = componentCache[url]!!.copy(timestamp = 0)
        // Marking the URL in flight is meant to stop a second background refresh from starting.
        inFlightComponents[url] = true
        assertSame(first, fetchComponentsFromUrl(url))
        // The pause gives a refresh that should not have started time to reach the server.
        Thread.sleep(100)
        assertEquals(1, server.requestCount)
        // Stale: the cached map now, the refreshed one once the background refresh stored it.
        inFlightComponents.remove(url)
        server.enqueue(MockResponse().setBody(manifestJson("Box64" to "d")))
        assertSame(first, fetchComponentsFromUrl(url))
        // The background refresh removes its in-flight mark once it is done, so waiting for that
        // mark to go is waiting for the refresh.
        waitFor { url !in inFlightComponents }
        assertEquals(listOf("Box64"), fetchComponentsFromUrl(url).keys.toList())
        // A failed refresh keeps the stale map; a failed first load gives an empty map.
        componentCache[url] = componentCache[url]!!.copy(timestamp = 0)
        server.enqueue(MockResponse().setResponseCode(500))
        // This call returns the stale map at once and starts a refresh that receives the 500.
        fetchComponentsFromUrl(url)
        waitFor { url !in inFlightComponents }
        assertEquals(listOf("Box64"), fetchComponentsFromUrl(url).keys.toList())
        server.enqueue(MockResponse().setResponseCode(500))
        // A URL that was never cached, answered with 500, gives an empty map, not an exception.
        assertEquals(emptyMap<String, List<Component>>(), fetchComponentsFromUrl("https://raw.githubusercontent.com/O/other/main/c.json"))
    }

    @Test fun manifestMapsAddHistoricalDxvkOnceAndRutabagaTurnips() = runBlocking {
        val maker = "https://raw.githubusercontent.com/ExampleMaker/wcp-contents/main/contents.json"
        val user = "https://raw.githubusercontent.com/ExampleUser/winlator-contents/main/contents.json"
        // Both manifests and the user repository's releases listing are served by their original
        // URLs.
        server.serveOriginalUrls(mapOf(
            maker to manifestJson("DXVK" to "DXVK-2.1", "DXVK" to "dxvk-2.5"),
            user to manifestJson("Turnip" to "t1"),
            "https://api.github.com/repos/ExampleUser/winlator-contents/releases" to
                releasesJson("turnip-Rutabaga-2" to listOf("a.zip" to 5L, "b.zip" to 0L), "contents-1" to listOf("c.wcp" to 3L)),
        ))
        val catalog = SourceCatalog(emptyList(), emptyList(), listOf(
            ComponentSource("examplemaker-wcp", "Maker", maker, "", false),
            ComponentSource("exampleuser-components", "User", user, "", false),
        ))
        // coroutineScope returns only once every child coroutine started inside it has finished.
        val maps = coroutineScope { manifestComponentMaps(catalog) }
        val dxvk = maps.getValue("examplemaker-wcp").getValue("DXVK").map { it.verName }
        // The manifest's own entries come first, in manifest order, and the added ones follow.
        assertEquals(listOf("DXVK-2.1", "dxvk-2.5", "dxvk-2.7-8"), dxvk.take(3))
        // Nine in all means seven entries were added to the two from the manifest.
        assertEquals(9, dxvk.size)
        // Counting without regard to case shows the manifest's DXVK-2.1 is not added a second
        // time.
        assertEquals(1, dxvk.count { it.equals("dxvk-2.1", ignoreCase = true) })
        val turnips = maps.getValue("exampleuser-components").getValue("Turnip")
        // After the manifest's t1 comes one entry per asset of the turnip-Rutabaga-2 release; the
        // contents-1 release adds nothing.
        assertEquals(listOf("t1", "turnip-Rutabaga-2", "turnip-Rutabaga-2"), turnips.map { it.verName })
        assertEquals("https://github.com/O/R/releases/download/turnip-Rutabaga-2/a.zip", turnips[1].remoteUrl)
        // Sizes are 10 from the manifest, 5 for a.zip, and null for b.zip, whose size is 0.
        assertEquals(listOf(10L, 5L, null), turnips.map { it.sizeBytes })
    }

    @Test fun githubReleasesAsComponents() = runBlocking {
        val api = "https://api.github.com/repos/ExampleDev/dxvk-builds/releases"
        server.serveOriginalUrls(mapOf(api to releasesJson("v2.6" to listOf("dxvk-2.6.tar.gz" to 27L), "v2.5" to listOf("x.tar.gz" to 0L, "y.tar.gz" to 4L))))
        // The release's JSON name is null, so its name falls back to the tag, "v2.6".
        val release = fetchGithubReleasesFromUrl(api).first()
        assertEquals(GithubRelease("v2.6", "v2.6", listOf(GithubAsset("dxvk-2.6.tar.gz", "https://github.com/O/R/releases/download/v2.6/dxvk-2.6.tar.gz", 27)), body = "notes v2.6"), release)
        val comps = fetchGithubComponents(api, "DXVK")
        // Each asset becomes one component named after its release tag, so v2.5, which has two
        // assets, appears twice.
        assertEquals(listOf("v2.6", "v2.5", "v2.5"), comps.map { it.verName })
        // An asset size of 0 becomes null, here x.tar.gz.
        assertEquals(listOf(27L, null, 4L), comps.map { it.sizeBytes })
        assertEquals(setOf("DXVK"), comps.map { it.type }.toSet())
        assertEquals("https://github.com/O/R/releases/download/v2.5/y.tar.gz", comps[2].remoteUrl)
        // A missing listing fails, so registryComponentMaps' runCatching turns it into no components.
        assertEquals(true, runCatching { fetchGithubComponents("https://api.github.com/repos/x/y/releases", "DXVK") }.isFailure)
    }

    @Test fun releaseNotesAndTranslation() = runBlocking {
        val notes = "Intro line\n## Fixes\n- fix one\n- fix two\n## Known issues\n- flicker"
        server.serveOriginalUrls(mapOf("https://api.github.com/repos/O/R/releases/tags/v1" to JSONObject().put("tag_name", "v1").put("body", notes).toString()))
        // log starts as "old" so the check that follows shows the fetched notes replaced it.
        val log = mutableStateOf<String?>("old")
        val loading = mutableStateOf(false)
        // The component's URL points to release v1 of O/R, so the notes come from that
        // repository's tags/v1 endpoint.
        runComponentReleaseNotes(Component("DXVK", "a", "", "https://github.com/O/R/releases/download/v1/a.wcp"), log, loading)
        assertEquals(notes, log.value)
        assertFalse(loading.value)
        // Not a release download, or a release that is not there: no notes.
        assertNull(fetchComponentReleaseNotes("https://contents.example/Contents-Cmod/releases/download/1.1.0/x.wcp"))
        // Tag v9 has no route, so the 404 gives null.
        assertNull(fetchComponentReleaseNotes("https://github.com/O/R/releases/download/v9/a.wcp"))
        // The selected section is translated line by line.
        val sections = releaseNoteSections(notes, "Overview")
        // Text before the first "## " heading is titled with the given "Overview"; each heading
        // then starts its own section.
        assertEquals(listOf("Overview", "Fixes", "Known issues"), sections.map { it.first })
        val translated = mutableStateOf<String?>(null)
        val shown = mutableStateOf(false)
        val translating = mutableStateOf(true)
        // Index 1 picks the Fixes section, so only its two lines are sent for translation.
        translateReleaseSection(sections, notes, mutableStateOf(1), translated, shown, translating)
        assertEquals("译: - fix one\n译: - fix two", translated.value)
        assertEquals(true, shown.value)
        // Translation service failing: null, and the translated view stays off.
        server.shutdown()
        assertNull(translateReleaseNotes("text"))
        translateReleaseSection(sections, notes, mutableStateOf(0), translated, shown, translating)
        assertNull(translated.value)
        assertFalse(shown.value || translating.value)
    }
}
