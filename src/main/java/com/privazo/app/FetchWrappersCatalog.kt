/*
 * Downloads a wrapper catalog on the IO dispatcher and maps each JSON object to a WrapperItem.
 */
package com.privazo.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Reads a wrapper catalog: a JSON array of {id, name, description, author, license, url,
 * fileSizeBytes, version, gpuTargets[]}. Items without a url are skipped; any failure gives an
 * empty list.
 */
suspend fun fetchWrappersCatalog(url: String): List<WrapperItem> = withContext(Dispatchers.IO) {
    // Any thrown error, whether from the fetch, a non-array body or a non-object element, discards
    // the whole list rather than one item.
    runCatching {
        val arr = JSONArray(fetchContentText(url))
        List(arr.length()) { i ->
            val o = arr.getJSONObject(i)
            val targets = o.optJSONArray("gpuTargets") ?: JSONArray()
            WrapperItem(
                id = o.optString("id"),
                name = o.optString("name"),
                description = o.optString("description"),
                author = o.optString("author"),
                license = o.optString("license"),
                url = o.optString("url"),
                fileSizeBytes = o.optLong("fileSizeBytes", 0L),
                version = o.optInt("version", 0),
                gpuTargets = List(targets.length()) { targets.getString(it) },
            )
        }.filter { it.url.isNotBlank() }
    }.getOrElse { emptyList() }
}
