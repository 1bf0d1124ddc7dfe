/*
 * Runs the native Vulkan benchmark under a 60-second limit and reports the result, a timeout or
 * another exception on the main thread.
 */
package com.privazo.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/** 运行基准测试（60 秒超时），结果与错误回到主线程更新，最后清除加载状态 */
suspend fun runBenchmarkWithTimeout(
    benchmarkResult: MutableState<BenchmarkResult?>,
    benchmarkError: MutableState<String?>,
    benchmarkLoading: MutableState<Boolean>,
) {
    try {
        val result = withTimeout(60_000L) {
            NativeVulkanBridge.benchmarkSystemVulkan()
        }
        withContext(Dispatchers.Main) { applyBenchmarkResult(result, benchmarkResult, benchmarkError) }
    } catch (e: TimeoutCancellationException) {
        withContext(Dispatchers.Main) { reportBenchmarkTimeout(benchmarkError) }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { reportBenchmarkException(e, benchmarkError) }
    } finally {
        // Placed in finally, so loading clears after success, timeout or error.
        withContext(Dispatchers.Main) { clearBenchmarkLoading(benchmarkLoading) }
    }
}
