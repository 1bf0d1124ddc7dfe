/*
 * Downloadable emulator file: name, byte size and URL, defaulting empty.
 */
package com.privazo.app

data class EmulatorAsset(
    val name: String = "",
    val sizeBytes: Long = 0,
    val url: String = "",
)
