/*
 * Holds the outcome of one benchmark run. fromJson builds it from a JSON string and reads every
 * field with a fallback default, so a missing key never throws. Any parse failure still returns an
 * instance, with success false, errorCode JSON_PARSE_ERROR and a message quoting the start of the
 * input. Callers therefore always receive a result instead of an exception.
 */
package com.privazo.app

import org.json.JSONObject

/** Kotlin 侧的基准结果数据类，对应 native 返回的 JSON */
data class BenchmarkResult(
    val success: Boolean,
    val errorCode: String?,
    val errorMessage: String?,
    val deviceName: String,
    val fillBandwidthGBs: Double,
    val copyBandwidthGBs: Double,
    val computeGFLOPS: Double,
    val computeError: String,
    val cpuIntMIPS: Double,
    val cpuFloatMFLOPS: Double,
    val cpuThreads: Int,
    val totalScore: Int,
    val bufferSizeMB: Int,
    val fillIterations: Int,
    val copyIterations: Int,
    val timestampPeriodNs: Double
) {
    companion object {
        fun fromJson(json: String): BenchmarkResult {
            return try {
                // The JSONObject constructor throws on malformed or non-object text, and the catch
                // below turns that into a failed result.
                val o = JSONObject(json)
                // An empty errorCode or errorMessage becomes null, so "" and an absent key both
                // read as no error. cpuThreads defaults to 1 and every other number defaults to 0.
                BenchmarkResult(
                    success = o.optBoolean("success", false),
                    errorCode = o.optString("errorCode", "").ifEmpty { null },
                    errorMessage = o.optString("errorMessage", "").ifEmpty { null },
                    deviceName = o.optString("deviceName", ""),
                    fillBandwidthGBs = o.optDouble("fillBandwidthGBs", 0.0),
                    copyBandwidthGBs = o.optDouble("copyBandwidthGBs", 0.0),
                    computeGFLOPS = o.optDouble("computeGFLOPS", 0.0),
                    computeError = o.optString("computeError", ""),
                    cpuIntMIPS = o.optDouble("cpuIntMIPS", 0.0),
                    cpuFloatMFLOPS = o.optDouble("cpuFloatMFLOPS", 0.0),
                    cpuThreads = o.optInt("cpuThreads", 1),
                    totalScore = o.optInt("totalScore", 0),
                    bufferSizeMB = o.optInt("bufferSizeMB", 0),
                    fillIterations = o.optInt("fillIterations", 0),
                    copyIterations = o.optInt("copyIterations", 0),
                    timestampPeriodNs = o.optDouble("timestampPeriodNs", 0.0)
                )
            } catch (e: Exception) {
                // 显示 native 返回的原始内容（前 120 字符）
                val snippet = json.take(120).replace("\n", " ")
                // The snippet replaces newlines with spaces, so input "{bad\njson" is quoted as
                // "{bad json". Empty or whitespace-only input gets the fixed empty-return message
                // instead.
                BenchmarkResult(
                    success = false,
                    errorCode = "JSON_PARSE_ERROR",
                    errorMessage = if (snippet.isBlank()) "native 返回为空" else "解析失败: $snippet",
                    deviceName = "", fillBandwidthGBs = 0.0, copyBandwidthGBs = 0.0,
                    computeGFLOPS = 0.0, computeError = "", cpuIntMIPS = 0.0,
                    cpuFloatMFLOPS = 0.0, cpuThreads = 1, totalScore = 0,
                    bufferSizeMB = 0, fillIterations = 0, copyIterations = 0,
                    timestampPeriodNs = 0.0
                )
            }
        }
    }
}
