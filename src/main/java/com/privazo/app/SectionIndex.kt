package com.privazo.app

fun sectionIndex(
    deviceInfo: DeviceInfo, isLoading: Boolean,
    turnipReleases: List<GithubRelease>, qualcommReleases: List<GithubRelease>,
    showTurnipSection: Boolean, filteredTurnip: List<TurnipSource>,
    showPanvkSection: Boolean, filteredPanvk: List<TurnipSource>,
    showQualcommSection: Boolean, filteredQualcomm: List<QualcommSource>,
    showXclipseSection: Boolean, filteredXclipse: List<TurnipSource>,
    showWrapperSection: Boolean, filteredWrapper: List<TurnipSource>,
    section: Int
): Int = TODO("#4")
