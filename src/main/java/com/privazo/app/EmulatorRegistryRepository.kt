package com.privazo.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

object EmulatorRegistryRepository {
    /**
     * Cache first: a non-empty disk copy returns without any network call. Otherwise it tries the
     * network, then the cache again, then builtInRegistry().
     */
    suspend fun fetchRemoteRanking(context: Context): List<EmulatorEntry> = withContext(Dispatchers.IO) {
        val cacheText = DiskRegistryCache.read(context, "emulator_ranking")
        if (cacheText != null) {
            // Malformed cached JSON throws here, because only the network step is inside
            // runCatching.
            val cached = parseEmulators(JSONObject(cacheText))
            if (!cached.isNullOrEmpty()) return@withContext cached
        }
        val url = Accelerator.rewriteUrl(DEFAULT_EMULATOR_RANKING_URL)
        val request = Request.Builder().url(url).build()
        // Network, HTTP and JSON failures all become null, so the fallbacks run.
        val remote = runCatching {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use null
                val text = response.body?.string() ?: return@use null
                val json = JSONObject(text)
                val parsed = parseEmulators(json)
                // An empty payload is rejected before the write, so it never overwrites a good
                // cache.
                if (parsed.isEmpty()) return@use null
                DiskRegistryCache.write(context, "emulator_ranking", json.toString())
                parsed
            }
        }.getOrNull()
        if (remote != null) return@withContext remote
        DiskRegistryCache.read(context, "emulator_ranking")?.let {
            parseEmulators(JSONObject(it))
        }?.takeIf { it.isNotEmpty() } ?: builtInRegistry()
    }

    /**
     * Same flow as fetchRemoteRanking, under the "emulator_registry" key.
     */
    suspend fun fetchRemoteRegistry(context: Context): List<EmulatorEntry> = withContext(Dispatchers.IO) {
        val cacheText = DiskRegistryCache.read(context, "emulator_registry")
        if (cacheText != null) {
            val cached = parseEmulators(JSONObject(cacheText))
            if (!cached.isNullOrEmpty()) return@withContext cached
        }
        val url = Accelerator.rewriteUrl(DEFAULT_EMULATOR_REGISTRY_URL)
        val request = Request.Builder().url(url).build()
        val remote = runCatching {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use null
                val text = response.body?.string() ?: return@use null
                val json = JSONObject(text)
                val parsed = parseEmulators(json)
                if (parsed.isEmpty()) return@use null
                DiskRegistryCache.write(context, "emulator_registry", json.toString())
                parsed
            }
        }.getOrNull()
        if (remote != null) return@withContext remote
        DiskRegistryCache.read(context, "emulator_registry")?.let {
            parseEmulators(JSONObject(it))
        }?.takeIf { it.isNotEmpty() } ?: builtInRegistry()
    }
}
