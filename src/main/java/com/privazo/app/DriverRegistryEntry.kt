package com.privazo.app

/**
 * One registry row describing a GPU-driver source.
 *
 * Release fields (latestTag/latestDate/latestBody) and updatedAt start blank
 * unless given.
 */
data class DriverRegistryEntry(
    val id: String,
    /** Display name. */
    val name: String,
    val owner: String,
    val repo: String,
    val apiUrl: String,
    val gpuVendor: String,
    val gpuArch: List<String>,
    val gpuModels: List<String>,
    val driverType: String,
    /** Optional component subtype. */
    val componentType: String? = null,
    val frontend: String?,
    val targetEmulator: String,
    val packageFormat: String,
    val maturity: String,
    val stars: Int,
    val updatedAt: Long = 0L,
    val latestTag: String = "",
    val latestDate: Long = 0L,
    val latestBody: String = "",
    val description: String,
    val notes: String,
    val companion: List<String>,
    /** Map of filter facet to allowed values. */
    val filters: Map<String, List<String>>,
    val strictFilter: Boolean = false
)
