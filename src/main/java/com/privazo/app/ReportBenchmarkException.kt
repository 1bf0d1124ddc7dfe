/*
 * Copies an exception's message into the benchmark error state.
 */
package com.privazo.app

import androidx.compose.runtime.MutableState

/**
 * 跑分异常时写入异常信息。
 */
fun reportBenchmarkException(e: Exception, benchmarkError: MutableState<String?>) {
    // A message-less exception still produces non-null error text.
    benchmarkError.value = e.message ?: "unknown error"
}
