/*
 * Holds a device's name, soc and optional cpu, gpu and total scores.
 */
package com.privazo.app

data class DeviceBench(
    val name: String,
    val soc: String,
    val cpuScore: Long?,
    val gpuScore: Long?,
    val totalScore: Long?
)
