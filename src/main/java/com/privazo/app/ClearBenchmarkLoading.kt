/*
 * Turns the benchmark loading state off by writing false.
 */
package com.privazo.app

import androidx.compose.runtime.MutableState

/** 清除跑分 loading 状态。 */
fun clearBenchmarkLoading(benchmarkLoading: MutableState<Boolean>) {
    benchmarkLoading.value = false
}
