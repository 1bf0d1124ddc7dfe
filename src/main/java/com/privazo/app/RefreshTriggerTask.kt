/*
 * Raises the local refreshing flag, bumps the shared trigger counter, waits, then lowers the flag.
 */
package com.privazo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

suspend fun refreshTriggerTask(
    isRefreshingLocal: MutableState<Boolean>,
    refreshTrigger: MutableIntState
) {
    isRefreshingLocal.value = true
    // Adding one on each call means every call yields a new counter value.
    refreshTrigger.intValue += 1
    // The fixed 600 ms pause sets how long the flag stays true.
    delay(600)
    isRefreshingLocal.value = false
}
