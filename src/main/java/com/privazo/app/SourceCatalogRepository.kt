/*
 * Fetches the source catalog over HTTP on the IO dispatcher and parses it into SourceCatalog, or
 * else returns the bundled catalog. load builds the request from the catalog URL after
 * Accelerator.rewriteUrl and hands a successful body to parseCatalog; any exception, or a missing
 * required list, sends it to builtInCatalog. isRemote tells callers which of the two they got. The
 * small helpers convert org.json arrays and objects into the Kotlin lists and maps that
 * parseCatalog needs.
 */
package com.privazo.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * The catalog of driver and component sources. The remote catalog (DEFAULT_SOURCE_CATALOG_URL) is
 * a JSON object with the arrays "turnipSources", "qualcommSources" and "componentSources", whose
 * objects carry the data classes' property names. A failed request, a malformed body or a catalog
 * without a Turnip or a Qualcomm source falls back to the built-in catalog.
 */
object SourceCatalogRepository {
    /**
     * Network and parse failures don't escape: runCatching turns them into null, and the Elvis
     * operator supplies the built-in catalog. A parsed catalog that lacks Turnip or Qualcomm
     * sources is also replaced, while an empty componentSources list is kept. The bundled catalog
     * holds three TurnipSource entries, two of them marked by requiredVendor, plus one
     * QualcommSource and two component sources.
     */
    suspend fun load(): SourceCatalog = withContext(Dispatchers.IO) {
        runCatching {
            // The catalog URL goes through Accelerator.rewriteUrl, so the accelerator setting
            // applies to this request as well.
            val request = Request.Builder().url(Accelerator.rewriteUrl(DEFAULT_SOURCE_CATALOG_URL)).build()
            // use closes the response on every path. A non-2xx status gives null, and a missing
            // body becomes an empty string, which JSONObject rejects by throwing; both end in the
            // fallback.
            sourceCatalogClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) null else parseCatalog(JSONObject(response.body?.string().orEmpty()))
            }
        }.getOrNull()
            ?.takeIf { it.turnipSources.isNotEmpty() && it.qualcommSources.isNotEmpty() }
            ?: builtInCatalog()
    }

    /**
     * Required keys use getString, so a single source without id, apiUrl or manifestUrl throws and
     * the whole remote catalog is dropped. name falls back to the id. requiredVendor becomes null
     * when it is absent, JSON null or blank. assetExts defaults to .zip and .adpkg only when the
     * key is missing, so an empty array gives an empty set.
     */
    private fun parseCatalog(root: JSONObject): SourceCatalog = SourceCatalog(
        turnipSources = objects(root.optJSONArray("turnipSources")).map { o ->
            TurnipSource(
                id = o.getString("id"),
                name = o.optString("name", o.getString("id")),
                apiUrl = o.getString("apiUrl"),
                description = o.optString("description"),
                experimental = o.optBoolean("experimental", false),
                supportedSeries = strings(o.optJSONArray("supportedSeries")).toSet(),
                supportedModels = strings(o.optJSONArray("supportedModels")).toSet(),
                requiredVendor = if (o.isNull("requiredVendor")) null else o.optString("requiredVendor").ifBlank { null },
                filters = stringLists(o.optJSONObject("filters")),
                assetIncludes = stringLists(o.optJSONObject("assetIncludes")),
                assetExcludes = stringLists(o.optJSONObject("assetExcludes")),
                targetEmulator = o.optString("targetEmulator"),
                stars = o.optLong("stars", 0L),
                updatedAt = o.optLong("updatedAt", 0L),
                strictFilter = o.optBoolean("strictFilter", false),
                assetExts = o.optJSONArray("assetExts")?.let { strings(it).toSet() } ?: setOf(".zip", ".adpkg"),
            )
        },
        qualcommSources = objects(root.optJSONArray("qualcommSources")).map { o ->
            QualcommSource(
                id = o.getString("id"),
                name = o.optString("name", o.getString("id")),
                apiUrl = o.getString("apiUrl"),
                description = o.optString("description"),
                experimental = o.optBoolean("experimental", false),
                filters = strings(o.optJSONArray("filters")),
                stars = o.optLong("stars", 0L),
                updatedAt = o.optLong("updatedAt", 0L),
                archived = o.optBoolean("archived", false),
            )
        },
        componentSources = objects(root.optJSONArray("componentSources")).map { o ->
            ComponentSource(
                id = o.getString("id"),
                name = o.optString("name", o.getString("id")),
                manifestUrl = o.getString("manifestUrl"),
                description = o.optString("description"),
                experimental = o.optBoolean("experimental", false),
                updatedAt = o.optLong("updatedAt", 0L),
            )
        },
        isRemote = true,
    )

    /**
     * A non-object entry makes getJSONObject throw, which load treats as a failed catalog.
     */
    private fun objects(arr: JSONArray?): List<JSONObject> =
        if (arr == null) emptyList() else List(arr.length()) { arr.getJSONObject(it) }

    /**
     * A missing array gives an empty list.
     */
    private fun strings(arr: JSONArray?): List<String> =
        if (arr == null) emptyList() else List(arr.length()) { arr.getString(it) }

    /**
     * Each key of the object maps to its string array. A key whose value isn't an array maps to an
     * empty list, and a missing object gives an empty map.
     */
    private fun stringLists(obj: JSONObject?): Map<String, List<String>> =
        obj?.keys()?.asSequence()?.associateWith { strings(obj.optJSONArray(it)) } ?: emptyMap()

    /** Sources bundled with the app, used when the remote catalog can't be read. */
    private fun builtInCatalog(): SourceCatalog = SourceCatalog(
        turnipSources = listOf(
            TurnipSource(
                id = "exampledev-turnip",
                name = "ExampleDev Turnip",
                apiUrl = "https://api.github.com/repos/ExampleDev/turnip-builds/releases",
                description = "Turnip Vulkan driver builds for Adreno 6xx-8xx",
                experimental = false,
                supportedSeries = setOf("6xx", "7xx", "8xx"),
                filters = emptyMap(),
                assetExcludes = mapOf("" to listOf("-source.zip")),
            ),
            TurnipSource(
                id = "examplemali-panvk",
                name = "ExampleMali PanVK",
                apiUrl = "https://api.github.com/repos/ExampleMali/panvk-builds/releases",
                description = "PanVK Vulkan driver builds for Mali GPUs",
                experimental = true,
                supportedSeries = emptySet(),
                requiredVendor = "mali",
                filters = emptyMap(),
                assetIncludes = mapOf("" to listOf("panvk")),
            ),
            TurnipSource(
                id = "examplexc-xclipse",
                name = "ExampleXc Xclipse",
                apiUrl = "https://api.github.com/repos/ExampleXc/xclipse-builds/releases",
                description = "Vulkan driver packages for Samsung Xclipse GPUs",
                experimental = true,
                supportedSeries = emptySet(),
                requiredVendor = "xclipse",
                filters = mapOf("" to listOf(".adpkg")),
                strictFilter = true,
            ),
        ),
        qualcommSources = listOf(
            QualcommSource(
                id = "exampleqc-adreno",
                name = "ExampleQc Adreno drivers",
                apiUrl = "https://api.github.com/repos/ExampleQc/adreno-drivers/releases",
                description = "Qualcomm Adreno driver packages extracted from device firmware",
                experimental = false,
                filters = listOf(".zip"),
            ),
        ),
        componentSources = listOf(
            ComponentSource(
                id = "examplemaker-wcp",
                name = "ExampleMaker WCP",
                manifestUrl = "https://raw.githubusercontent.com/ExampleMaker/wcp-contents/main/contents.json",
                description = "DXVK, VKD3D, Box64 and FEX packages",
                experimental = false,
            ),
            ComponentSource(
                id = "exampleuser-components",
                name = "ExampleUser components",
                manifestUrl = "https://raw.githubusercontent.com/ExampleUser/winlator-contents/main/contents.json",
                description = "Community component packages",
                experimental = false,
            ),
        ),
        isRemote = false,
    )
}
