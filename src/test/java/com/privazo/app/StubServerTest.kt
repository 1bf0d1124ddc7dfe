package com.privazo.app

import com.privazo.stubs.StubServer
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

/** The stand-in server (stubs/) on a data tree made here. */
class StubServerTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var server: StubServer

    private fun get(url: String, range: String? = null): Response = OkHttpClient().newCall(
        Request.Builder().url(server.url + url).apply { range?.let { header("Range", it) } }.build()
    ).execute()

    @Before fun setUp() {
        val repo = File(tmp.root, "github.com/o/r")
        File(repo, "releases/download/v2").mkdirs()
        File(repo, "releases/download/v10").mkdirs()
        File(repo, "releases/download/v10/app.zip").writeText("0123456789")
        File(repo, "releases/download/v10/notes.md").writeText("Fixes")
        File(repo, "releases/download/v2/old.zip").writeText("abc")
        File(repo, "commits.json").writeText(
            """[{"message":"a","author":"x","date":"d1","tag":"v2"},{"message":"b","author":"y","date":"d2"},""" +
                """{"message":"c","author":"z","date":"d3","tag":"v10"}]"""
        )
        server = StubServer(tmp.root).start()
    }

    @After fun tearDown() = server.stop()

    @Test fun releaseListingBuiltFromTagFolders() {
        val all = JSONArray(get("https://api.github.com/repos/o/r/releases?per_page=100").body!!.string())
        assertEquals(listOf("v10", "v2"), (0 until all.length()).map { all.getJSONObject(it).getString("tag_name") })
        val v10 = all.getJSONObject(0)
        assertEquals("Fixes", v10.getString("body"))
        val assets = v10.getJSONArray("assets")
        assertEquals(1, assets.length())
        assertEquals("app.zip", assets.getJSONObject(0).getString("name"))
        assertEquals(10L, assets.getJSONObject(0).getLong("size"))
        assertEquals("https://github.com/o/r/releases/download/v10/app.zip", assets.getJSONObject(0).getString("browser_download_url"))
        assertEquals("v10", JSONObject(get("https://api.github.com/repos/o/r/releases/latest").body!!.string()).getString("tag_name"))
        val v2 = JSONObject(get("https://api.github.com/repos/o/r/releases/tags/v2").body!!.string())
        assertEquals(3L, v2.getJSONArray("assets").getJSONObject(0).getLong("size"))
        assertEquals(404, get("https://api.github.com/repos/o/r/releases/tags/v3").code)
    }

    @Test fun downloadsHonourRange() {
        val url = "https://github.com/o/r/releases/download/v10/app.zip"
        get(url).use { assertEquals(200, it.code); assertEquals("0123456789", it.body!!.string()) }
        get(url, "bytes=4-").use {
            assertEquals(206, it.code)
            assertEquals("bytes 4-9/10", it.header("Content-Range"))
            assertEquals("456789", it.body!!.string())
        }
        get(url, "bytes=10-").use { assertEquals(416, it.code) }
    }

    @Test fun compareTranslationAndMissing() {
        val commits = JSONObject(get("https://api.github.com/repos/o/r/compare/v2...v10").body!!.string()).getJSONArray("commits")
        assertEquals(listOf("b", "c"), (0 until commits.length()).map { commits.getJSONObject(it).getJSONObject("commit").getString("message") })
        assertEquals("z", commits.getJSONObject(1).getJSONObject("commit").getJSONObject("author").getString("name"))
        val tr = JSONArray(get("https://translate.googleapis.com/translate_a/single?client=gtx&sl=auto&tl=zh-CN&dt=t&q=Hi%0AYo").body!!.string())
        assertEquals("译: Hi\n译: Yo", (0 until 2).joinToString("") { tr.getJSONArray(0).getJSONArray(it).getString(0) })
        assertEquals(404, get("https://api.github.com/repos/o/r/compare/v1...v10").code)
        assertEquals(404, get("https://raw.githubusercontent.com/o/r/main/none.json").code)
    }
}
