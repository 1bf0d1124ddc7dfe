/*
 * Moves a lazy list to where section 0 starts. sectionIndex maps the device info, loading state,
 * releases and per-section flags and lists to an item index, and the list state then animates to
 * that index.
 */
package com.privazo.app

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollToSection0(
    state: LazyListState, deviceInfo: DeviceInfo, isLoading: Boolean,
    turnipReleases: List<GithubRelease>, qualcommReleases: List<GithubRelease>,
    showTurnipSection: Boolean, filteredTurnip: List<TurnipSource>,
    showPanvkSection: Boolean, filteredPanvk: List<TurnipSource>,
    showQualcommSection: Boolean, filteredQualcomm: List<QualcommSource>,
    showXclipseSection: Boolean, filteredXclipse: List<TurnipSource>,
    showWrapperSection: Boolean, filteredWrapper: List<TurnipSource>
) {
    // These arguments must describe the list as currently composed, or the index lands on the
    // wrong item.
    val index = sectionIndex(deviceInfo, isLoading, turnipReleases, qualcommReleases,
        showTurnipSection, filteredTurnip, showPanvkSection, filteredPanvk, showQualcommSection, filteredQualcomm, showXclipseSection, filteredXclipse, showWrapperSection, filteredWrapper, 0)
    state.animateScrollToItem(index)
}
