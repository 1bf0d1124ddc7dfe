package com.privazo.app

/** 组件源 */
data class ComponentSource(
    val id: String,
    val name: String,
    val manifestUrl: String,
    val description: String,
    val experimental: Boolean,
    val updatedAt: Long = 0
)
