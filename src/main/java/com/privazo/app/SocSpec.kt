package com.privazo.app

/** 单颗 SoC 的规格数据。 */
data class SocSpec(
    val cpuSummary: String,
    val totalCores: Int,
    val maxFreqGhz: Double,
    val cpuScore: String,
    val gpuScore: String,
    val totalScore: String,
)
