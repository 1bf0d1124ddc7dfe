/*
 * Loads the driver registry JSON, keeps a disk copy of it, and turns its rows into
 * DriverRegistryEntry values, dropping rows that have no id. load() tries the cache first, then an
 * HTTP GET on the rewritten URL, and writes the body to the cache only when it parses to at least
 * one entry. match() and matchComponents() rank those entries against a DeviceInfo; both use
 * vendorKey() and deviceVendorKey() so that each side is compared as a lowercase vendor key.
 * toTurnipSource() turns a chosen row into a TurnipSource for the download screens. The only
 * shared state is the single OkHttpClient.
 */
package com.privazo.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * The driver registry: one JSON object {"entries":[...]} whose rows carry DriverRegistryEntry's
 * property names. Rows are drivers, wrappers (driverType "wrapper") or components (a
 * componentType, driverType in COMPONENT_TYPES).
 */
object DriverRegistryRepository {
    /**
     * Never fetched as written: load() passes it through Accelerator.rewriteUrl() first.
     */
    const val DRIVER_REGISTRY_URL = "https://raw.githubusercontent.com/example-owner/example-repo/main/registry/drivers.json"
    /**
     * Key under which DiskRegistryCache stores the raw response text, not the parsed list.
     */
    private const val CACHE_KEY = "driver_registry"

    /**
     * driverType values that mark a row as a component; isDriver() keeps these rows out of
     * match().
     */
    val COMPONENT_TYPES: Set<String> = setOf("dxvk", "vkd3d", "box64", "fexcore", "wine")

    /**
     * One client shared by every load; a connect or read that runs past these limits throws, and
     * load() then falls back to the cache.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * Cache first, like EmulatorRegistryRepository: a non-empty disk copy returns without a
     * network call. Otherwise the network, then the cache again, then an empty list.
     */
    suspend fun load(context: Context): List<DriverRegistryEntry> = withContext(Dispatchers.IO) {
        // Reparses the cached text on every call; corrupt text or text with no entries gives null
        // instead of throwing, so both callers treat it as a miss.
        fun cached() = DiskRegistryCache.read(context, CACHE_KEY)
            ?.let { text -> runCatching { parseEntries(JSONObject(text)) }.getOrNull() }
            ?.takeIf { it.isNotEmpty() }
        // Because of this early return, load() never refreshes a cache that already holds entries;
        // the network is used only when the cache yields nothing.
        cached()?.let { return@withContext it }
        val request = Request.Builder().url(Accelerator.rewriteUrl(DRIVER_REGISTRY_URL)).build()
        // runCatching turns network errors, timeouts and malformed JSON into null, so load() does
        // not throw for these.
        val remote = runCatching {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use null
                // A missing body counts as a failed fetch, the same as a non-2xx status.
                val text = response.body?.string() ?: return@use null
                // An empty payload never overwrites a good cache.
                parseEntries(JSONObject(text)).takeIf { it.isNotEmpty() }
                    ?.also { DiskRegistryCache.write(context, CACHE_KEY, text) }
            }
        }.getOrNull()
        // When the fetch fails, the cache is read once more before the empty list is returned, so
        // callers must handle an empty result.
        remote ?: cached() ?: emptyList()
    }

    /**
     * A missing "entries" array gives an empty list. Absent string fields become "" through
     * optString, numbers default to 0 and strictFilter defaults to false. Rows with a blank id are
     * dropped only after they are built, so list indices do not map to row positions.
     */
    private fun parseEntries(root: JSONObject): List<DriverRegistryEntry> {
        val rows = root.optJSONArray("entries") ?: return emptyList()
        return List(rows.length()) { i ->
            val o = rows.getJSONObject(i)
            DriverRegistryEntry(
                id = o.optString("id"),
                name = o.optString("name"),
                owner = o.optString("owner"),
                repo = o.optString("repo"),
                apiUrl = o.optString("apiUrl"),
                gpuVendor = o.optString("gpuVendor"),
                gpuArch = strings(o.optJSONArray("gpuArch")),
                gpuModels = strings(o.optJSONArray("gpuModels")),
                driverType = o.optString("driverType"),
                componentType = nullableString(o, "componentType"),
                frontend = nullableString(o, "frontend"),
                targetEmulator = o.optString("targetEmulator"),
                packageFormat = o.optString("packageFormat"),
                maturity = o.optString("maturity"),
                stars = o.optInt("stars", 0),
                updatedAt = o.optLong("updatedAt", 0L),
                latestTag = o.optString("latestTag"),
                latestDate = o.optLong("latestDate", 0L),
                latestBody = o.optString("latestBody"),
                description = o.optString("description"),
                notes = o.optString("notes"),
                companion = strings(o.optJSONArray("companion")),
                filters = o.optJSONObject("filters")?.let { f ->
                    f.keys().asSequence().associateWith { strings(f.optJSONArray(it)) }
                } ?: emptyMap(),
                strictFilter = o.optBoolean("strictFilter", false),
            )
        }.filter { it.id.isNotBlank() }
    }

    /**
     * A null array, for example a row without "gpuArch", becomes an empty list.
     */
    private fun strings(arr: JSONArray?): List<String> =
        if (arr == null) emptyList() else List(arr.length()) { arr.getString(it) }

    /**
     * Returns null for an explicit JSON null and also for a missing or blank value, so
     * componentType == null is the single test that isDriver() and matchComponents() rely on.
     */
    private fun nullableString(o: JSONObject, key: String): String? =
        if (o.isNull(key)) null else o.optString(key).ifBlank { null }

    // "qualcomm" names the Adreno vendor; "any" and blank name none.
    private fun vendorKey(gpuVendor: String): String? =
        when (val v = gpuVendor.trim().lowercase()) {
            "", "any" -> null
            "qualcomm" -> "adreno"
            else -> v
        }

    /**
     * Lowercase enum name of the device's vendor. UNKNOWN gives null, which only vendor-neutral
     * rows can match in both match() and matchComponents().
     */
    private fun deviceVendorKey(deviceInfo: DeviceInfo): String? =
        deviceInfo.gpuVendor.takeIf { it != GpuVendor.UNKNOWN }?.name?.lowercase()

    /**
     * A row is a driver only when it is not a component type, not a wrapper and has no
     * componentType.
     */
    private fun isDriver(entry: DriverRegistryEntry): Boolean =
        entry.driverType !in COMPONENT_TYPES && entry.driverType != "wrapper" && entry.componentType == null

    /**
     * Scores the driver entries for this device: 50 for the device's vendor (10 for an entry for
     * any vendor), +40 when gpuModels lists the GPU model, +20 when gpuArch lists the Adreno
     * series. Entries for another vendor are left out. Highest score first; equal scores keep
     * registry order.
     */
    fun match(deviceInfo: DeviceInfo, entries: List<DriverRegistryEntry>): List<DriverMatchResult> {
        val deviceVendor = deviceVendorKey(deviceInfo)
        return entries.filter { isDriver(it) }.mapNotNull { entry ->
            val entryVendor = vendorKey(entry.gpuVendor)
            // Example: a row for "qualcomm" maps to "adreno" and matches a device whose key is
            // "adreno"; a row for "mali" on that device has a key that differs and is dropped on
            // the next line.
            val vendorMatch = entryVendor != null && entryVendor == deviceVendor
            if (entryVendor != null && !vendorMatch) return@mapNotNull null
            // Worked score: a vendor match whose gpuModels lists the model and whose gpuArch lists
            // the series gives 50 + 40 + 20 = 110; a vendor-neutral row matching only the series
            // gives 10 + 20 = 30.
            var score = if (vendorMatch) 50 else 10
            val reasons = mutableListOf(if (vendorMatch) "vendor $entryVendor" else "any vendor")
            val model = deviceInfo.gpuModel
            // The literal "unknown" counts as no model, so it never earns the 40 points even if a
            // row lists it; the series check below follows the same rule.
            if (model != "unknown" && entry.gpuModels.any { it.equals(model, ignoreCase = true) }) {
                score += 40
                reasons += "GPU $model"
            }
            val series = deviceInfo.adrenoSeries
            if (series != "unknown" && entry.gpuArch.any { it.equals(series, ignoreCase = true) }) {
                score += 20
                reasons += "series $series"
            }
            // reason joins the matched parts with ", ", for example "vendor adreno, series X" when
            // the model did not match.
            DriverMatchResult(entry = entry, score = score, vendorMatch = vendorMatch, reason = reasons.joinToString(", "))
        }.sortedByDescending { it.score }
    }

    /**
     * Component entries (those with a componentType) that suit this device: the ones for its
     * vendor first, then the vendor-neutral ones; entries for another vendor are left out.
     */
    fun matchComponents(deviceInfo: DeviceInfo, entries: List<DriverRegistryEntry>): List<DriverRegistryEntry> {
        val deviceVendor = deviceVendorKey(deviceInfo)
        return entries.filter { it.componentType != null }
            .filter { vendorKey(it.gpuVendor).let { v -> v == null || v == deviceVendor } }
            .sortedBy { if (vendorKey(it.gpuVendor) == null) 1 else 0 }
    }

    /**
     * A registry row as a download source with id "reg-<driverType>-<id>". Drivers for "any" (or
     * no) vendor get no requiredVendor; wrappers keep the vendor they name.
     */
    fun toTurnipSource(entry: DriverRegistryEntry): TurnipSource {
        // Only trimmed and lowercased: unlike vendorKey(), this keeps "any" and does not map
        // "qualcomm". Wrappers get this form, so a wrapper row for "any" gets requiredVendor
        // "any".
        val vendor = entry.gpuVendor.trim().lowercase()
        // experimental is set only when maturity is exactly "alpha", "beta" or "experimental"; the
        // comparison is case-sensitive, and stars is widened to Long.
        return TurnipSource(
            id = "reg-${entry.driverType}-${entry.id}",
            name = entry.name,
            apiUrl = entry.apiUrl,
            description = entry.description,
            experimental = entry.maturity in listOf("alpha", "beta", "experimental"),
            supportedSeries = entry.gpuArch.toSet(),
            supportedModels = entry.gpuModels.toSet(),
            requiredVendor = if (entry.driverType == "wrapper") vendor.ifBlank { null } else vendorKey(entry.gpuVendor),
            filters = entry.filters,
            targetEmulator = entry.targetEmulator,
            stars = entry.stars.toLong(),
            updatedAt = entry.updatedAt,
            strictFilter = entry.strictFilter,
        )
    }
}
