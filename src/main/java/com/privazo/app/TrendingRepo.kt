/*
 * Trending record with a repo name, a Long delta and a date; every field has a default.
 */
package com.privazo.app

data class TrendingRepo(
    val repo: String = "",
    val delta: Long = 0,
    val date: String = ""
)
