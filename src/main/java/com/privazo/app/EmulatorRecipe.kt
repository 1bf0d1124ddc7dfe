/*
 * Holds one emulator recipe; every field defaults to empty, so a no-argument constructor works,
 * and settings keep ordered name-value pairs.
 */
package com.privazo.app

data class EmulatorRecipe(
    val id: String = "",
    val title: String = "",
    val summary: String = "",
    val settings: List<Pair<String, String>> = emptyList(),
    val checks: List<String> = emptyList(),
    val sources: List<String> = emptyList(),
)
