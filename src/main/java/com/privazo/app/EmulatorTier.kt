/*
 * Gives one emulator its tier and a note; every field is required.
 */
package com.privazo.app

data class EmulatorTier(
    val id: String,
    val name: String,
    val tier: String,
    val note: String,
)
