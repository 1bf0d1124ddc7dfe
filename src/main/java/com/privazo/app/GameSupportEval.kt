/*
 * Immutable record that pairs a title with a free-form String level and a note.
 */
package com.privazo.app

data class GameSupportEval(
    val title: String,
    val level: String,
    val note: String,
)
