/*
 * Animates a lazy list to the first item of section 3, using sectionIndex to compute that item's
 * index from the list's inputs. Because it suspends, it has to be launched from a coroutine scope.
 */
package com.privazo.app

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollToSection3(
    state: LazyListState, deviceInfo: DeviceInfo, isLoading: Boolean,
    turnipReleases: List<GithubRelease>, qualcommReleases: List<GithubRelease>,
    showTurnipSection: Boolean, filteredTurnip: List<TurnipSource>,
    showPanvkSection: Boolean, filteredPanvk: List<TurnipSource>,
    showQualcommSection: Boolean, filteredQualcomm: List<QualcommSource>,
    showXclipseSection: Boolean, filteredXclipse: List<TurnipSource>,
    showWrapperSection: Boolean, filteredWrapper: List<TurnipSource>
) {
    // The final argument chooses section 3, and stale flags or lists here give an index that no
    // longer matches the shown items.
    val index = sectionIndex(deviceInfo, isLoading, turnipReleases, qualcommReleases,
        showTurnipSection, filteredTurnip, showPanvkSection, filteredPanvk, showQualcommSection, filteredQualcomm, showXclipseSection, filteredXclipse, showWrapperSection, filteredWrapper, 3)
    state.animateScrollToItem(index)
}
