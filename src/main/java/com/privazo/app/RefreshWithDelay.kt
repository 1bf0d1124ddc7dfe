/*
 * Raises the refreshing flag, increments the refresh trigger, and clears the flag after a 600 ms
 * delay.
 */
package com.privazo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun refreshWithDelay(
    isRefreshingLocal: MutableState<Boolean>,
    refreshTrigger: MutableIntState,
) {
    isRefreshingLocal.value = true
    refreshTrigger.intValue++
    delay(600)
    isRefreshingLocal.value = false
}
