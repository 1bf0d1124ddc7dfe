/*
 * Loads release notes for the selected component into log state, with a loading flag around the
 * fetch.
 */
package com.privazo.app

import androidx.compose.runtime.MutableState

/**
 * 拉取当前选中组件的 releaseNotes 日志。
 */
suspend fun runComponentReleaseNotes(
    selected: Component?,
    compLog: MutableState<String?>,
    compLogLoading: MutableState<Boolean>
) {
    // Cleared first, so a null selection leaves no stale log behind.
    compLog.value = null
    if (selected != null) {
        compLogLoading.value = true
        compLog.value = fetchComponentReleaseNotes(selected.remoteUrl)
        compLogLoading.value = false
    }
}
