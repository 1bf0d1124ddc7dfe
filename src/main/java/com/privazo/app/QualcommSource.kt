package com.privazo.app

/**
 * stars, updatedAt and archived default to 0, 0 and false when omitted.
 */
data class QualcommSource(
    val id: String,
    val name: String,
    val apiUrl: String,
    val description: String,
    val experimental: Boolean,
    val filters: List<String>,
    val stars: Long = 0,
    val updatedAt: Long = 0,
    val archived: Boolean = false
)
