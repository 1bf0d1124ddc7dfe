@file:JvmName("SourceCatalogKt")

package com.privazo.app

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

const val DEFAULT_SOURCE_CATALOG_URL = "https://raw.githubusercontent.com/example-owner/example-repo/main/catalog/catalog.json"

/**
 * One client is shared and built on first use, with 6-second connect and read timeouts.
 */
internal val sourceCatalogClient by lazy {
    OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .build()
}
