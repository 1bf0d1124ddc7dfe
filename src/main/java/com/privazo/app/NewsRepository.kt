/*
 * Loads a list of news items, trying a remote JSON feed, then a mirror, then a bundled asset file,
 * and keeps the first usable result in an in-memory cache shared by the whole process. loadNews is
 * the main entry: it returns the cache if set, otherwise downloads through fetchUrl and parses
 * with parseNews, and otherwise falls back to loadFromAssets. lastSource reports which path filled
 * the cache, and clearCache makes the next load go back to the network.
 */
package com.privazo.app

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object NewsRepository {
    private const val NEWS_URL = "https://news-primary.example/news-data.json"
    private const val NEWS_URL_CDN = "https://news-cdn.example/news-data.json"
    private const val OFFLINE_ASSET = "news_offline.json"

    /**
     * Shared by both loaders; once set, neither reloads until clearCache runs. Concurrent first
     * loads may each fetch, and the last write wins.
     */
    @Volatile private var cached: List<NewsItem>? = null
    /**
     * Reads "assets" before anything has loaded, and clearCache does not reset it.
     */
    @Volatile private var cachedSource: String = "assets"
    fun lastSource(): String = cachedSource

    /**
     * Malformed JSON gives null, but a missing "items" array gives an empty list. Array entries
     * that are not objects are skipped.
     */
    fun parseNews(body: String): List<NewsItem>? {
        return try {
            val json = JSONObject(body)
            val arr = json.optJSONArray("items") ?: return emptyList()
            val list = mutableListOf<NewsItem>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                list.add(NewsItem(
                    id = o.optString("id"),
                    title = o.optString("title", "").trim().take(140),
                    url = o.optString("url"),
                    publishedAt = o.optLong("published_at", 0L),
                    category = o.optString("category", "general"),
                    summary = o.optString("summary", "").trim().take(160),
                    type = o.optString("type", "")
                ))
            }
            // Newest first; an item without published_at counts as 0 and sorts last.
            list.sortedByDescending { it.publishedAt }
        } catch (_: Exception) { null }
    }

    fun loadFromAssets(context: Context?): List<NewsItem>? {
        if (context == null) return null
        // Runs after the null-context check, so a null context returns null even when the cache is
        // filled.
        cached?.let { return it }
        return try {
            val body = context.assets.open(OFFLINE_ASSET).bufferedReader().use { it.readText() }
            val items = parseNews(body)
            if (items != null) {
                cached = items
                cachedSource = "assets"
                items
            } else null
        } catch (_: Exception) { null }
    }

    suspend fun loadNews(context: Context?): List<NewsItem> {
        cached?.let { return it }

        // The CDN mirror is tried when the primary source fails to download or parse.
        val remote = withContext(Dispatchers.IO) {
            try {
                // A primary feed that parses to an empty list does not trigger the mirror; the
                // emptiness check below then sends the call to the assets.
                fetchUrl(NEWS_URL)?.let { parseNews(it) }
                    ?: fetchUrl(NEWS_URL_CDN)?.let { parseNews(it) }
            } catch (_: Exception) { null }
        }

        // Empty results are not cached, so a later call tries the network again.
        if (remote != null && remote.isNotEmpty()) {
            cached = remote
            cachedSource = "remote"
            return remote
        }

        // If the asset also fails, the empty list returned here is not cached.
        return loadFromAssets(context) ?: emptyList()
    }

    internal fun fetchUrl(urlStr: String): String? {
        return try {
            val conn = URL(urlStr).openConnection() as HttpURLConnection
            conn.connectTimeout = 8000; conn.readTimeout = 8000
            conn.setRequestProperty("User-Agent", "EmuHub-CN/1.3")
            // Any status other than 200 returns null, just like a network error, so callers cannot
            // tell the two apart.
            if (conn.responseCode != 200) null
            else conn.inputStream.bufferedReader().use { it.readText() }
        } catch (_: Exception) { null }
    }

    fun clearCache() { cached = null }
}
