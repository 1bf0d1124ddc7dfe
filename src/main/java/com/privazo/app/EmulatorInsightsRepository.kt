/*
 * Downloads one ranking JSON document on the IO dispatcher and maps it into an EmulatorInsights
 * value. fetchRemoteInsights builds the request from a URL passed through Accelerator.rewriteUrl,
 * runs it on a shared OkHttp client and hands the parsed root object to parse. parse reads
 * counters and most lists from the nested "insights" object but recipes from the root, filling
 * absent keys with empty strings, zeros or empty lists. Failures in the request or in parsing come
 * back as default-valued insights rather than as exceptions.
 */
package com.privazo.app

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

object EmulatorInsightsRepository {
    /**
     * One client is shared by every call; a connection attempt gives up after 15 seconds and a
     * stalled read after 20.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * execute() blocks, so the whole body runs on Dispatchers.IO rather than on the caller's
     * thread.
     */
    suspend fun fetchRemoteInsights(): EmulatorInsights = withContext(Dispatchers.IO) {
        val rankingUrl = Accelerator.rewriteUrl(
            "https://raw.githubusercontent.com/example-user/EmuHub-CN/main/emulator-ranking.json"
        )
        val request = Request.Builder().url(rankingUrl).build()

        // Any failure (network, HTTP error, bad JSON) falls back to empty insights
        runCatching {
            // use closes the response on every path, including the early null returns; a null from
            // this block becomes default insights through the elvis below.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use null
                // A missing body is treated the same as an unsuccessful HTTP status.
                val raw = response.body?.string() ?: return@use null
                parse(JSONObject(raw))
            }
        }.getOrNull() ?: EmulatorInsights()
    }

    private fun parse(json: JSONObject): EmulatorInsights {
        // A missing "insights" object is replaced by an empty one, so every counter below falls
        // back to its default and these lists stay empty.
        val insights = json.optJSONObject("insights") ?: JSONObject()

        val trending = mutableListOf<TrendingRepo>()
        val trendingArr = insights.optJSONArray("trending14")
        if (trendingArr != null) {
            for (i in 0 until trendingArr.length()) {
                // getJSONObject throws on a non-object entry, which aborts the whole parse;
                // fetchRemoteInsights then returns empty insights, not a partial result.
                val item = trendingArr.getJSONObject(i)
                trending += TrendingRepo(
                    repo = item.optString("repo"),
                    delta = item.optLong("delta", 0L),
                    date = item.optString("date")
                )
            }
        }

        val downloads = mutableListOf<CategoryDownloads>()
        val downloadsArr = insights.optJSONArray("category_downloads")
        if (downloadsArr != null) {
            for (i in 0 until downloadsArr.length()) {
                val item = downloadsArr.getJSONObject(i)
                downloads += CategoryDownloads(
                    category = item.optString("category"),
                    label = item.optString("label"),
                    downloads = item.optLong("downloads", 0L)
                )
            }
        }

        // Recipes live at the top level, not inside "insights"
        val recipes = mutableListOf<EmulatorRecipe>()
        val recipesArr = json.optJSONArray("recipes")
        if (recipesArr != null) {
            for (i in 0 until recipesArr.length()) {
                val item = recipesArr.getJSONObject(i)
                // Each settings entry becomes a Pair kept in array order, so
                // {"key":"renderer","value":"Vulkan"} becomes "renderer" to "Vulkan"; a missing
                // key or value yields "" in that slot.
                val settings = mutableListOf<Pair<String, String>>()
                val settingsArr = item.optJSONArray("settings")
                if (settingsArr != null) {
                    for (j in 0 until settingsArr.length()) {
                        val s = settingsArr.getJSONObject(j)
                        settings += (s.optString("key") to s.optString("value"))
                    }
                }

                val checks = mutableListOf<String>()
                val checksArr = item.optJSONArray("checks")
                if (checksArr != null) {
                    for (j in 0 until checksArr.length()) {
                        // Only each check object's "title" is kept; any other fields of a check
                        // are dropped.
                        checks += checksArr.getJSONObject(j).optString("title")
                    }
                }

                val sources = mutableListOf<String>()
                val sourcesArr = item.optJSONArray("sources")
                if (sourcesArr != null) {
                    for (j in 0 until sourcesArr.length()) {
                        // Sources are read as plain strings, not objects, unlike settings and
                        // checks.
                        sources += sourcesArr.getString(j)
                    }
                }

                recipes += EmulatorRecipe(
                    id = item.optString("id"),
                    title = item.optString("title"),
                    summary = item.optString("summary"),
                    settings = settings,
                    checks = checks,
                    sources = sources
                )
            }
        }

        val compat = mutableListOf<CompatReport>()
        val compatArr = insights.optJSONArray("compat_reports")
        if (compatArr != null) {
            for (i in 0 until compatArr.length()) {
                val item = compatArr.getJSONObject(i)
                compat += CompatReport(
                    project = item.optString("project"),
                    status = item.optString("status"),
                    game = item.optString("game"),
                    note = item.optString("note")
                )
            }
        }

        // Scalar counters default to 0 and dates to "" when absent; lists are passed as built, so
        // their order matches the JSON arrays.
        return EmulatorInsights(
            totalProjects = insights.optInt("total_projects", 0),
            totalDownloads = insights.optLong("total_downloads", 0L),
            totalStars = insights.optLong("total_stars", 0L),
            trendBaseDate = insights.optString("trend_base_date"),
            trendLatestDate = insights.optString("trend_latest_date"),
            trending14 = trending,
            categoryDownloads = downloads,
            recipes = recipes,
            weeklyReleases = insights.optInt("weekly_releases", 0),
            totalVisits = insights.optLong("total_visits", 0L),
            onlineNow = insights.optInt("online_now", 0),
            compatReports = compat
        )
    }
}
