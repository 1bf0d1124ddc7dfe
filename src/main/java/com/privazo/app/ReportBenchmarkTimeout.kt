/*
 * Sets a fixed timeout text as the benchmark error.
 */
package com.privazo.app

import androidx.compose.runtime.MutableState

/**
 * 跑分超时时写入错误提示。
 */
fun reportBenchmarkTimeout(benchmarkError: MutableState<String?>) {
    benchmarkError.value = "跑分超时（60s），可能是驱动异常或设备过慢"
}
