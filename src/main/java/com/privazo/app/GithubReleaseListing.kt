package com.privazo.app

import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import java.util.concurrent.TimeUnit

private val releaseListingClient: OkHttpClient by lazy {
    OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
}

/**
 * Reads a GitHub release listing (an array of releases) through the accelerator. Blocking; an
 * HTTP error or a malformed body throws, so callers decide what a failure means.
 */
internal fun githubReleaseListing(apiUrl: String): List<GithubRelease> {
    val request = Request.Builder().url(Accelerator.rewriteUrl(apiUrl))
        .header("Accept", "application/vnd.github+json")
        .build()
    val text = releaseListingClient.newCall(request).execute().use { response ->
        if (!response.isSuccessful) error("HTTP ${response.code} for $apiUrl")
        response.body?.string().orEmpty()
    }
    val arr = JSONArray(text)
    return List(arr.length()) { i ->
        val r = arr.getJSONObject(i)
        val assetsArr = r.optJSONArray("assets") ?: JSONArray()
        val assets = List(assetsArr.length()) { j ->
            val a = assetsArr.getJSONObject(j)
            GithubAsset(
                name = a.optString("name"),
                downloadUrl = a.optString("browser_download_url"),
                sizeBytes = a.optLong("size", 0L),
            )
        }
        val tag = r.optString("tag_name")
        GithubRelease(
            tagName = tag,
            // A release without a title is shown under its tag.
            name = r.optString("name").takeUnless { it.isBlank() || it == "null" } ?: tag,
            assets = assets,
            publishedAt = r.optString("published_at").takeUnless { it == "null" }.orEmpty(),
            body = r.optString("body").takeUnless { it == "null" }.orEmpty(),
            prerelease = r.optBoolean("prerelease", false),
        )
    }
}
