/*
 * Brings section 1 into view in a lazy list. It asks sectionIndex for that section's item
 * position, using the inputs that shape the list, and animates the scroll state to that position.
 */
package com.privazo.app

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollToSection1(
    state: LazyListState, deviceInfo: DeviceInfo, isLoading: Boolean,
    turnipReleases: List<GithubRelease>, qualcommReleases: List<GithubRelease>,
    showTurnipSection: Boolean, filteredTurnip: List<TurnipSource>,
    showPanvkSection: Boolean, filteredPanvk: List<TurnipSource>,
    showQualcommSection: Boolean, filteredQualcomm: List<QualcommSource>,
    showXclipseSection: Boolean, filteredXclipse: List<TurnipSource>,
    showWrapperSection: Boolean, filteredWrapper: List<TurnipSource>
) {
    val index = sectionIndex(deviceInfo, isLoading, turnipReleases, qualcommReleases,
        showTurnipSection, filteredTurnip, showPanvkSection, filteredPanvk, showQualcommSection, filteredQualcomm, showXclipseSection, filteredXclipse, showWrapperSection, filteredWrapper, 1)
    // Suspends until the animation finishes, and cancelling the caller's coroutine stops the
    // scroll part-way.
    state.animateScrollToItem(index)
}
