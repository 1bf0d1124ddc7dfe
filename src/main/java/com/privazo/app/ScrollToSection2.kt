/*
 * Scrolls the list to section 2. sectionIndex turns the visibility flags, filtered source lists,
 * releases, device info and loading state into one item index, and animateScrollToItem moves the
 * list there, so callers need a coroutine.
 */
package com.privazo.app

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollToSection2(
    state: LazyListState, deviceInfo: DeviceInfo, isLoading: Boolean,
    turnipReleases: List<GithubRelease>, qualcommReleases: List<GithubRelease>,
    showTurnipSection: Boolean, filteredTurnip: List<TurnipSource>,
    showPanvkSection: Boolean, filteredPanvk: List<TurnipSource>,
    showQualcommSection: Boolean, filteredQualcomm: List<QualcommSource>,
    showXclipseSection: Boolean, filteredXclipse: List<TurnipSource>,
    showWrapperSection: Boolean, filteredWrapper: List<TurnipSource>
) {
    // The trailing 2 picks the section, and the arguments before it describe the list so the index
    // matches what is displayed.
    val index = sectionIndex(deviceInfo, isLoading, turnipReleases, qualcommReleases,
        showTurnipSection, filteredTurnip, showPanvkSection, filteredPanvk, showQualcommSection, filteredQualcomm, showXclipseSection, filteredXclipse, showWrapperSection, filteredWrapper, 2)
    state.animateScrollToItem(index)
}
