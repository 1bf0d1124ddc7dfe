/*
 * Pairs a format name with three Long feature values for linear tiling, optimal tiling and buffer
 * use.
 */
package com.privazo.app

data class FormatSupportInfo(
    val format: String,
    val linearTilingFeatures: Long,
    val optimalTilingFeatures: Long,
    val bufferFeatures: Long,
)
