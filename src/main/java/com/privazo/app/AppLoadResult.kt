/*
 * Bundles the result of one app load: device info, source catalog, chosen driver sources, their
 * releases, components and per-source metadata.
 */
package com.privazo.app

/**
 * Turnip, Qualcomm and component catalogs must be given; Panvk, Xclipse and wrapper selections
 * default to null, the other lists and maps to empty.
 */
data class AppLoadResult(
    val deviceInfo: DeviceInfo,
    val catalog: SourceCatalog,
    val selectedTurnipSource: TurnipSource,
    val selectedPanvkSource: TurnipSource? = null,
    val selectedQualcommSource: QualcommSource,
    val selectedXclipseSource: TurnipSource? = null,
    val selectedWrapperSource: TurnipSource? = null,
    val turnipReleases: List<GithubRelease>,
    val panvkReleases: List<GithubRelease> = emptyList(),
    val qualcommReleases: List<GithubRelease>,
    val xclipseReleases: List<GithubRelease> = emptyList(),
    val wrapperReleases: List<GithubRelease> = emptyList(),
    val wrapperItems: List<WrapperItem> = emptyList(),
    val componentCatalogs: Map<String, Map<String, List<Component>>>,
    val componentSourceUpdatedAt: Map<String, Long> = emptyMap(),
    val driverSourceUpdatedAt: Map<String, Long> = emptyMap(),
    val driverSourceStars: Map<String, Long> = emptyMap()
)
