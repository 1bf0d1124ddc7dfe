/*
 * Computes the scroll target for a Drivers section by adding the leading items to the item counts
 * of every shown section before it.
 */
package com.privazo.app

/**
 * The LazyColumn item index where a section of the Drivers screen starts (0 Turnip, 1 Mali
 * (PanVK), 2 Qualcomm, 3 Xclipse, 4 Wrapper). It follows DriversScreen's list: the device item,
 * the loading item while loading, then each shown section: Turnip and Qualcomm as a header item
 * plus one item per release, the other three as one item each. A section is shown when its flag
 * is set and it has sources. An absent section gives the index where it would start.
 */
fun sectionIndex(
    deviceInfo: DeviceInfo, isLoading: Boolean,
    turnipReleases: List<GithubRelease>, qualcommReleases: List<GithubRelease>,
    showTurnipSection: Boolean, filteredTurnip: List<TurnipSource>,
    showPanvkSection: Boolean, filteredPanvk: List<TurnipSource>,
    showQualcommSection: Boolean, filteredQualcomm: List<QualcommSource>,
    showXclipseSection: Boolean, filteredXclipse: List<TurnipSource>,
    showWrapperSection: Boolean, filteredWrapper: List<TurnipSource>,
    section: Int
): Int {
    val itemCounts = listOf(
        if (showTurnipSection && filteredTurnip.isNotEmpty()) 1 + turnipReleases.size else 0,
        if (showPanvkSection && filteredPanvk.isNotEmpty()) 1 else 0,
        if (showQualcommSection && filteredQualcomm.isNotEmpty()) 1 + qualcommReleases.size else 0,
        if (showXclipseSection && filteredXclipse.isNotEmpty()) 1 else 0,
        if (showWrapperSection && filteredWrapper.isNotEmpty()) 1 else 0,
    )
    // Example: not loading, Turnip shown with 3 releases and PanVK shown, so section 2 gives 1 + 0
    // + (1 + 3) + 1 = 6. Sections outside 0..4 are clamped, so 9 targets the Wrapper section.
    return 1 + (if (isLoading) 1 else 0) + itemCounts.take(section.coerceIn(0, 4)).sum()
}
