/*
 * Pairs a CPU name and score with a GPU name and score.
 */
package com.privazo.app

data class PcEquiv(val cpuName: String, val cpuScore: Long, val gpuName: String, val gpuScore: Long)
