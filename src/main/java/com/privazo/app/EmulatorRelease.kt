/*
 * Describes one release by tag, date, body text and assets, all defaulting empty.
 */
package com.privazo.app

data class EmulatorRelease(
    val tag: String = "",
    val date: String = "",
    val body: String = "",
    val assets: List<EmulatorAsset> = emptyList(),
)
