/*
 * Pairs a driver registry entry with its match score, vendor flag and reason.
 */
package com.privazo.app

data class DriverMatchResult(
    val entry: DriverRegistryEntry,
    val score: Int,
    val vendorMatch: Boolean,
    val reason: String,
)
