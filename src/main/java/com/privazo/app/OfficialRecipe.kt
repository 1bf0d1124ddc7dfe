/*
 * Holds a titled settings recipe with key-value settings and a list of checks.
 */
package com.privazo.app

data class OfficialRecipe(
    val title: String,
    val summary: String,
    val settings: List<Pair<String, String>>,
    val checks: List<String>
)
