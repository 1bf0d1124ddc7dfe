package com.privazo.app

/**
 * A wrapper descriptor entry with its metadata, download URL and targeted GPUs.
 */
data class WrapperItem(
    val id: String,
    val name: String,
    val description: String,
    val author: String,
    val license: String,
    val url: String,
    val fileSizeBytes: Long,
    val version: Int,
    val gpuTargets: List<String>
)
