/*
 * Holds three lists of sources and a flag for whether they came from a remote catalog. A shared
 * HTTP client is created lazily with 6-second connect and read timeouts.
 */
package com.privazo.app

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

const val DEFAULT_SOURCE_CATALOG_URL = "https://raw.githubusercontent.com/example-owner/example-repo/main/catalog/catalog.json"

internal val sourceCatalogClient by lazy {
    OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .build()
}

data class SourceCatalog(
    val turnipSources: List<TurnipSource>,
    val qualcommSources: List<QualcommSource>,
    val componentSources: List<ComponentSource>,
    val isRemote: Boolean = false,
) {
    fun compatibleTurnipSources(
        adrenoSeries: String?,
        gpuModel: String? = null,
        gpuVendor: String? = null,
    ): List<TurnipSource> {
        val vendorFiltered = if (gpuVendor.isNullOrBlank()) {
            turnipSources
        } else {
            turnipSources.filter {
                // Sources with no required vendor always pass, and the vendor check ignores case.
                it.requiredVendor == null || it.requiredVendor.equals(gpuVendor, true)
            }
        }
        // A blank or "unknown" series skips series filtering entirely.
        if (adrenoSeries.isNullOrBlank()) return vendorFiltered
        if (adrenoSeries == "unknown") return vendorFiltered
        // An empty supportedSeries means any series. If nothing fits, the vendor-filtered list is
        // returned, so the series filter by itself never empties the result.
        return vendorFiltered.filter {
            it.supportedSeries.isEmpty() || adrenoSeries in it.supportedSeries
        }.ifEmpty {
            // 系列过滤后 0 个：降级回 vendor 过滤结果
            vendorFiltered
        }
    }
}
