/*
 * Benchmarks one driver package by extracting its .so, starting DriverTestService in a separate
 * process with stage "benchmark", and polling the service's result file until a benchmark or
 * collect entry appears or 25 seconds pass. The outcome is stored in benchmarkResults under id,
 * and exportFlags records whether the .so exports vkGetInstanceProcAddr. benchmarkingId is cleared
 * on the extract-failure return, after polling, and in the catch block. Failures carry codes such
 * as EXTRACT_FAILED, STAGE_CRASHED, DRIVER_CRASHED_IN_SERVICE, SERVICE_NOT_STARTED and
 * BENCHMARK_EXCEPTION.
 */
package com.privazo.app

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import java.io.File
import org.json.JSONObject

suspend fun benchmarkDriver(
    extractSoFor: (String, String) -> File?,
    id: String,
    filePath: String,
    adrenotoolsDirs: Pair<String, String>,
    context: Context,
    exportFlags: MutableState<Map<String, Boolean>>,
    benchmarkResults: MutableState<Map<String, BenchmarkResult>>,
    benchmarkingId: MutableState<String?>
) {
    try {
        val driverFile = extractSoFor(id, filePath)
        // The export flag is written before the null check, so it is stored even when extraction
        // fails.
        exportFlags.value = exportFlags.value + (id to DriverMetaParser.soExportsVkGetInstanceProcAddr(driverFile))
        if (driverFile == null) {
            // Failure results carry only the false flag, the code and the message; the other
            // fields are zero or empty.
            benchmarkResults.value = benchmarkResults.value + (id to BenchmarkResult(false, "EXTRACT_FAILED", "驱动包解压失败，未找到 .so", "", 0.0, 0.0, 0.0, "", 0.0, 0.0, 1, 0, 0, 0, 0, 0.0))
            benchmarkingId.value = null
            return
        }

        // The first element is passed as tmpDir and the second as hookLibDir.
        val (externalTmp, internalLib) = adrenotoolsDirs
        // A file with no parent directory falls back to its own absolute path.
        val driverDir = driverFile.parent ?: driverFile.absolutePath
        val resultId = "bench_$id"
        // A stale result file is removed so that an earlier run's output is not read as this
        // run's.
        DriverTestService.resultFile(context, resultId).delete()
        val startedFlag = File(context.filesDir, "driver_test_$resultId.started")
        // The service writes this marker when it starts; after a timeout, its presence selects
        // DRIVER_CRASHED_IN_SERVICE over SERVICE_NOT_STARTED. A previous run's marker is removed.
        startedFlag.delete()
        val intent = Intent(context, DriverTestService::class.java).apply {
            putExtra("driverDir", ensureTrailingSlash(driverDir))
            putExtra("driverName", driverFile.name)
            putExtra("tmpDir", externalTmp)
            putExtra("hookLibDir", internalLib)
            putExtra("resultId", resultId)
            putExtra("stage", "benchmark")
        }
        context.startService(intent)
        // 等待 collect+benchmark 两个阶段写出结果，25 秒超时。
        val deadline = System.currentTimeMillis() + 25000L
        var finished = false
        // The loop checks every 300 ms, so at most about 83 checks fit in the 25 s window.
        while (System.currentTimeMillis() < deadline) {
            val f = DriverTestService.resultFile(context, resultId)
            if (f.exists()) {
                // The file may be caught part-way through being written, so a failed read, blank
                // text or invalid JSON is skipped and checked again later.
                val raw = runCatching { f.readText() }.getOrNull()
                if (!raw.isNullOrBlank()) {
                    val resultJson = runCatching { JSONObject(raw) }.getOrNull()
                    if (resultJson != null) {
                        // 后台实测优先于 collect 结果显示。
                        val bench = resultJson.optJSONObject("benchmark")
                        when {
                            bench != null -> {
                                benchmarkResults.value = benchmarkResults.value + (id to BenchmarkResult.fromJson(bench.toString()))
                                // The file is deleted once read, so a later run cannot pick it up.
                                f.delete(); finished = true
                            }
                            resultJson.has("collect") -> {
                                // 仅 collect 写入但 stage=benchmark 已崩溃：显示崩溃提示，collect 数据保留。
                                benchmarkResults.value = benchmarkResults.value + (id to BenchmarkResult(false, "STAGE_CRASHED", "跑分/渲染阶段进程崩溃，采集结果已保留", "", 0.0, 0.0, 0.0, "", 0.0, 0.0, 1, 0, 0, 0, 0, 0.0))
                                f.delete(); finished = true
                            }
                            else -> continue
                        }
                    }
                }
                // Breaking here skips the final sleep once a result is stored.
                if (finished) break
            }
            Thread.sleep(300)
        }
        if (!finished) {
            val startedExists = startedFlag.exists()
            // The tail of the step log for this resultId is appended to the message to show the
            // last step that was reached.
            val tail = stepLogTail(context, resultId)
            benchmarkResults.value = benchmarkResults.value + (id to BenchmarkResult(
                false,
                if (startedExists) "DRIVER_CRASHED_IN_SERVICE" else "SERVICE_NOT_STARTED",
                (if (startedExists) "驱动加载崩溃（独立进程被杀）。可能为驱动包与内置 AdrenoTools 运行时不匹配" else "独立进程实测未启动，请重试") +
                        (if (tail.isNotEmpty()) "\n崩溃步骤：$tail" else ""),
                "", 0.0, 0.0, 0.0, "", 0.0, 0.0, 1, 0, 0, 0, 0, 0.0
            ))
        }
        benchmarkingId.value = null
    } catch (e: Exception) {
        // An exception from extraction, starting the service or parsing is stored under its
        // message, or "unknown" when the message is null.
        benchmarkResults.value = benchmarkResults.value + (id to BenchmarkResult(false, "BENCHMARK_EXCEPTION", e.message ?: "unknown", "", 0.0, 0.0, 0.0, "", 0.0, 0.0, 1, 0, 0, 0, 0, 0.0))
        benchmarkingId.value = null
    }
}
