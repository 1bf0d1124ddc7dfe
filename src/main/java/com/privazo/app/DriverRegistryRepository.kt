package com.privazo.app

import android.content.Context

object DriverRegistryRepository {
    val COMPONENT_TYPES: Set<String> = emptySet()
    suspend fun load(context: Context): List<DriverRegistryEntry> = TODO("#4")
    fun match(deviceInfo: DeviceInfo, entries: List<DriverRegistryEntry>): List<DriverMatchResult> = TODO("#4")
    fun matchComponents(deviceInfo: DeviceInfo, entries: List<DriverRegistryEntry>): List<DriverRegistryEntry> = TODO("#4")
    fun toTurnipSource(entry: DriverRegistryEntry): TurnipSource = TODO("#4")
}
