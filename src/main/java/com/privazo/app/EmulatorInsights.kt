/*
 * Immutable snapshot of emulator statistics, trending repositories, category downloads, recipes
 * and compatibility reports; every field defaults to zero or empty, so a no-argument instance
 * means no data.
 */
package com.privazo.app

data class EmulatorInsights(
    val totalProjects: Int = 0,
    val totalDownloads: Long = 0,
    val totalStars: Long = 0,
    val trendBaseDate: String = "",
    val trendLatestDate: String = "",
    val trending14: List<TrendingRepo> = emptyList(),
    val categoryDownloads: List<CategoryDownloads> = emptyList(),
    val recipes: List<EmulatorRecipe> = emptyList(),
    val weeklyReleases: Int = 0,
    val totalVisits: Long = 0,
    val onlineNow: Int = 0,
    val compatReports: List<CompatReport> = emptyList()
)
