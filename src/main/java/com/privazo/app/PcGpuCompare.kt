/*
 * Holds GPU bandwidth and compute figures, each with a name and percentage.
 */
package com.privazo.app

data class PcGpuCompare(
    val bandwidthName: String,
    val bandwidthGBs: Double,
    val bandwidthPct: Int,
    val computeName: String,
    val computeTFLOPS: Double,
    val computePct: Int
)
