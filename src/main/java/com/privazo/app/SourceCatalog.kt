package com.privazo.app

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
        // A blank vendor skips vendor filtering; sources without requiredVendor match any vendor,
        // case-insensitively.
        val vendorFiltered = if (gpuVendor.isNullOrBlank()) {
            turnipSources
        } else {
            turnipSources.filter {
                it.requiredVendor == null || it.requiredVendor.equals(gpuVendor, true)
            }
        }
        val series = adrenoSeries
        if (series.isNullOrBlank()) return vendorFiltered
        // "unknown" is treated the same as having no series information.
        if (series == "unknown") return vendorFiltered
        return vendorFiltered.filter {
            // An empty supportedSeries list means the source accepts every series.
            it.supportedSeries.isEmpty() || series in it.supportedSeries
        }.ifEmpty {
            // 系列过滤后 0 个：降级回 vendor 过滤结果
            vendorFiltered
        }
    }
}
