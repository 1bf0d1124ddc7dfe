/*
 * Loads remote content (component manifests, wrapper catalogs, GitHub release listings and notes,
 * translations) through one shared HTTP client, and keeps manifests and catalogs in per-URL memory
 * caches. A caller gets a cached value at once even when it is stale. The first caller to find it
 * stale claims the URL in an in-flight map and starts a detached background refresh, so later
 * callers start no duplicates. Only a missing cache entry makes the caller wait for the network,
 * and any failure then becomes an empty result.
 */
package com.privazo.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Marks URLs whose refresh is already running; putIfAbsent returning null is the claim, so only
 * one caller per URL launches a refresh.
 */
val inFlightComponents: MutableMap<String, Boolean> = ConcurrentHashMap()
val inFlightWrappers: MutableMap<String, Boolean> = ConcurrentHashMap()

/** A cached manifest or wrapper catalog younger than this is served without a request. */
internal const val CONTENT_CACHE_TTL_MS = 10 * 60 * 1000L

// 内存缓存, keyed by URL
internal val componentCache: MutableMap<String, CacheEntry<Map<String, List<Component>>>> = ConcurrentHashMap()
internal val wrapperCache: MutableMap<String, CacheEntry<List<WrapperItem>>> = ConcurrentHashMap()

internal val contentClient: OkHttpClient by lazy {
    OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
}

/** GET through the accelerator; a non-2xx status throws. */
internal suspend fun fetchContentText(url: String): String = withContext(Dispatchers.IO) {
    val request = Request.Builder().url(Accelerator.rewriteUrl(url)).build()
    contentClient.newCall(request).execute().use { response ->
        if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
        // A missing body is an error, not an empty string, so callers never try to parse nothing
        // as JSON.
        response.body?.string() ?: throw IOException("empty body")
    }
}

// JSON null reads as "" (optString would give "null").
internal fun JSONObject.optStringOrEmpty(key: String): String = if (isNull(key)) "" else optString(key)

/**
 * The manifest {"components":[{"type","verName","verCode","remoteUrl","size"}]}, grouped by type
 * in manifest order. Fresh cache → cached map; stale → cached map plus one background refresh per
 * URL; no cache and a failed fetch → empty map.
 */
suspend fun fetchComponentsFromUrl(url: String): Map<String, List<Component>> {
    val cached = componentCache[url]
    if (cached != null) {
        // Stale means ten minutes old or more; the && short-circuits, so the in-flight claim is
        // taken only for a stale entry.
        if (System.currentTimeMillis() - cached.timestamp >= CONTENT_CACHE_TTL_MS &&
            inFlightComponents.putIfAbsent(url, true) == null
        ) {
            // A fresh scope not tied to the caller, so the refresh outlives the screen or request
            // that triggered it.
            val scope = CoroutineScope(Dispatchers.IO)
            scope.launch { refreshComponentsInFlight(url, scope) }
        }
        return cached.data
    }
    // Any exception from the fetch or the JSON parsing yields an empty map, and nothing is cached,
    // so the next call tries the network again.
    return runCatching { refreshComponents(url); componentCache[url]?.data }.getOrNull() ?: emptyMap()
}

suspend fun refreshComponents(url: String) {
    val items = JSONObject(fetchContentText(url)).optJSONArray("components") ?: JSONArray()
    val components = List(items.length()) { i ->
        val o = items.getJSONObject(i)
        // A size of zero, a negative size or no size becomes null, so the UI shows no size rather
        // than zero bytes.
        Component(
            type = o.optStringOrEmpty("type"),
            verName = o.optStringOrEmpty("verName"),
            verCode = o.optStringOrEmpty("verCode"),
            remoteUrl = o.optStringOrEmpty("remoteUrl"),
            sizeBytes = o.optLong("size", 0L).takeIf { it > 0 },
        )
    }
    // groupBy keeps first-seen order of types and of items within a type; e.g. types [a, b, a]
    // give keys a then b, with a's two items in manifest order.
    componentCache[url] = CacheEntry(components.groupBy { it.type }, System.currentTimeMillis())
}

/** The wrapper catalog under the same cache rule as fetchComponentsFromUrl. */
suspend fun cachedWrappersCatalog(url: String): List<WrapperItem> {
    val cached = wrapperCache[url]
    if (cached != null) {
        if (System.currentTimeMillis() - cached.timestamp >= CONTENT_CACHE_TTL_MS &&
            inFlightWrappers.putIfAbsent(url, true) == null
        ) {
            val scope = CoroutineScope(Dispatchers.IO)
            scope.launch { refreshWrappersInFlight(url, scope) }
        }
        return cached.data
    }
    return runCatching { refreshWrappers(url); wrapperCache[url]?.data }.getOrNull() ?: emptyList()
}

suspend fun refreshWrappers(url: String) {
    val items = fetchWrappersCatalog(url)
    // An empty answer never replaces a cached catalog.
    if (items.isNotEmpty() || wrapperCache[url] == null) {
        wrapperCache[url] = CacheEntry(items, System.currentTimeMillis())
    }
}

/** A GitHub release listing (…/releases); failures throw. */
suspend fun fetchGithubReleasesFromUrl(url: String): List<GithubRelease> {
    val arr = JSONArray(fetchContentText(url))
    return List(arr.length()) { i ->
        val r = arr.getJSONObject(i)
        val assets = r.optJSONArray("assets") ?: JSONArray()
        // A blank release name falls back to the tag name; JSON nulls read as empty through
        // optStringOrEmpty.
        GithubRelease(
            tagName = r.optStringOrEmpty("tag_name"),
            name = r.optStringOrEmpty("name").ifBlank { r.optStringOrEmpty("tag_name") },
            assets = List(assets.length()) { j ->
                val a = assets.getJSONObject(j)
                GithubAsset(a.optStringOrEmpty("name"), a.optStringOrEmpty("browser_download_url"), a.optLong("size", 0L))
            },
            publishedAt = r.optStringOrEmpty("published_at"),
            body = r.optStringOrEmpty("body"),
            prerelease = r.optBoolean("prerelease", false),
        )
    }
}

/** Every asset of every release as a Component of [type], named by the release tag. */
suspend fun fetchGithubComponents(apiUrl: String, type: String): List<Component> =
    fetchGithubReleasesFromUrl(apiUrl).flatMap { release ->
        release.assets.map { asset ->
            Component(type, release.tagName, "", asset.downloadUrl, asset.sizeBytes.takeIf { it > 0 })
        }
    }

/**
 * Captures owner, repo and tag from a release asset URL; the last segment is the file name and is
 * not captured.
 */
private val releaseDownloadUrl = Regex("^https://github\\.com/([^/]+)/([^/]+)/releases/download/([^/]+)/[^/]+$")

/** The body of the release a github.com download URL belongs to; null for other URLs or on failure. */
suspend fun fetchComponentReleaseNotes(url: String): String? {
    val (owner, repo, tag) = releaseDownloadUrl.find(url)?.destructured ?: return null
    // A blank body counts as no notes, the same as a failed request.
    return runCatching {
        JSONObject(fetchContentText("https://api.github.com/repos/$owner/$repo/releases/tags/$tag")).optStringOrEmpty("body")
    }.getOrNull()?.takeIf { it.isNotBlank() }
}

/** Chinese translation through the translation service; null on failure or a blank answer. */
suspend fun translateReleaseNotes(text: String): String? {
    if (text.isBlank()) return null
    // The builder percent-encodes the query, so newlines and symbols in the notes travel as one
    // value.
    val url = "https://translate.googleapis.com/translate_a/single".toHttpUrl().newBuilder()
        .addQueryParameter("client", "gtx")
        .addQueryParameter("sl", "auto")
        .addQueryParameter("tl", "zh-CN")
        .addQueryParameter("dt", "t")
        .addQueryParameter("q", text)
        .build().toString()
    return runCatching {
        // The answer's first element is an array of segments, each holding its translated text at
        // index 0.
        val segments = JSONArray(fetchContentText(url)).getJSONArray(0)
        // One segment per sentence or line; each is kept on its own line.
        List(segments.length()) { i -> segments.getJSONArray(i).optString(0).trimEnd('\n') }
            .joinToString("\n")
    }.getOrNull()?.takeIf { it.isNotBlank() }
}
