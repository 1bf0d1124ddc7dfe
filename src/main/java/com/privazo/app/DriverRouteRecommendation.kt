/*
 * Holds primary and secondary route choices, Turnip support and note.
 */
package com.privazo.app

private data class DriverRouteRecommendation(
    val primaryRoute: String,
    val secondaryRoute: String,
    val turnipSupport: TurnipSupport,
    val note: String,
)
