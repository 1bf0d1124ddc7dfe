/*
 * Test HTTP server that answers by route table. Any request path, minus its leading "/", is looked
 * up in `routes` and its body returned, or 500 if absent. Because lookups happen per request,
 * tests can add or change routes while the server runs. The helpers read stub files and build
 * release-listing JSON.
 */
package com.privazo.app

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.io.File

/** Serves "/" + URL from [routes]; anything else is a 500. */
class RouteServer {
    val routes = mutableMapOf<String, String>()
    /**
     * Started on construction, so `server.url` is usable as soon as the object exists.
     */
    val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                routes[request.path!!.removePrefix("/")]?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(500)
        }
        start()
    }
    fun stub(url: String) = File("stubs/data/" + url.substringAfter("://")).readText()
    /** A GitHub release listing: tag to asset names. */
    fun listing(vararg releases: Pair<String, List<String>>) = releases.joinToString(",", "[", "]") { (tag, names) ->
        """{"tag_name":"$tag","name":"","body":"notes $tag","prerelease":false,"published_at":"2026-01-02T00:00:00Z","assets":[""" +
            names.joinToString(",") { """{"name":"$it","size":5,"browser_download_url":"https://github.com/o/r/releases/download/$tag/$it"}""" } + "]}"
    }
}
