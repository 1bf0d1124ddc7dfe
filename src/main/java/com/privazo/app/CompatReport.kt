/*
 * Holds project, status, game and note strings for one compatibility report.
 */
package com.privazo.app

data class CompatReport(
    val project: String = "",
    val status: String = "",
    val game: String = "",
    val note: String = ""
)
