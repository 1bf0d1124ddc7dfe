/*
 * Publishes a benchmark result to Compose state and, on failure, fills the error state too.
 */
package com.privazo.app

import androidx.compose.runtime.MutableState

/**
 * 写入跑分结果；失败时把 errorMessage（缺省为 errorCode）写入错误状态。
 */
fun applyBenchmarkResult(
    result: BenchmarkResult,
    benchmarkResult: MutableState<BenchmarkResult?>,
    benchmarkError: MutableState<String?>
) {
    // The result is stored even when it failed, so both states are set together.
    benchmarkResult.value = result
    if (!result.success) {
        benchmarkError.value = result.errorMessage ?: result.errorCode
    }
}
