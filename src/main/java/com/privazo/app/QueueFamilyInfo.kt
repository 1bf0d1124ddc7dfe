package com.privazo.app

/**
 * queueFlags is held as a String rather than a bit mask.
 */
data class QueueFamilyInfo(
    val queueFlags: String,
    val queueCount: Int,
    val timestampValidBits: Int,
    val minImageTransferGranularity: List<Int>
)
