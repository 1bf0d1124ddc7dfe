package com.privazo.app

object SourceCatalogRepository {
    suspend fun load(): SourceCatalog = TODO("#4")
}
