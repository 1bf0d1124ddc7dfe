/*
 * Scrolls to section 4. The device info, loading state, releases and section flags with their
 * filtered lists go to sectionIndex, and the state then animates to the resulting lazy list item
 * index.
 */
package com.privazo.app

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollToSection4(
    state: LazyListState, deviceInfo: DeviceInfo, isLoading: Boolean,
    turnipReleases: List<GithubRelease>, qualcommReleases: List<GithubRelease>,
    showTurnipSection: Boolean, filteredTurnip: List<TurnipSource>,
    showPanvkSection: Boolean, filteredPanvk: List<TurnipSource>,
    showQualcommSection: Boolean, filteredQualcomm: List<QualcommSource>,
    showXclipseSection: Boolean, filteredXclipse: List<TurnipSource>,
    showWrapperSection: Boolean, filteredWrapper: List<TurnipSource>
) {
    val index = sectionIndex(deviceInfo, isLoading, turnipReleases, qualcommReleases,
        showTurnipSection, filteredTurnip, showPanvkSection, filteredPanvk, showQualcommSection, filteredQualcomm, showXclipseSection, filteredXclipse, showWrapperSection, filteredWrapper, 4)
    // The scroll runs as an animation inside this suspend call, which returns once the animation
    // ends or is cancelled.
    state.animateScrollToItem(index)
}
