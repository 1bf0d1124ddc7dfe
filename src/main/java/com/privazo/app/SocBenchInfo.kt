/*
 * Holds one chip's benchmark scores, equivalents, emulator tiers and related devices as an
 * immutable value; nullable fields mark data that may be missing.
 */
package com.privazo.app

/**
 * sameChip may be null, unlike emulatorTiers and generation, so null and empty can differ there.
 */
data class SocBenchInfo(
    val name: String, val family: String, val year: String,
    val antutuName: String?, val antutuTotal: Long?,
    val antutuCpu: Long?, val antutuGpu: Long?, val antutuClusters: String?,
    val ludashiScore: Long?,
    val pcEquiv: PcEquiv?,
    val gpuEquivName: String?, val gpuEquivNvidia: String?, val gpuEquivScore: Long?, val gpuEquivRatio: Double?,
    val emulatorTiers: List<EmulatorTier>,
    val upgrade: UpgradeSuggestion?,
    val sameChip: List<SameChipDevice>?,
    val generation: List<Triple<String, String, Long>>,
    val deviceBench: DeviceBench?
)
