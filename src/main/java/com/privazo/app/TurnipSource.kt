package com.privazo.app

/**
 * 一个 Turnip (Vulkan 驱动) 下载源。下载源带按模拟器区分的过滤规则。
 */
data class TurnipSource(
    val id: String,
    val name: String,
    /** 下载源的 API 地址。 */
    val apiUrl: String,
    val description: String,
    val experimental: Boolean,
    /** 该源产出哪些 GPU 系列的 driver。 */
    val supportedSeries: Set<String>,
    /** 该源产出的机型 key。 */
    val supportedModels: Set<String> = emptySet(),
    /** 该源仅适用的厂商。null 表示不限定厂商。 */
    val requiredVendor: String? = null,
    /** 按模拟器限定的优先匹配 asset 文件名后缀。 */
    val filters: Map<String, List<String>>,
    /** 按模拟器限定的 asset 名字 includes 名单。 */
    val assetIncludes: Map<String, List<String>> = emptyMap(),
    /** 按模拟器限定的 asset 排除后缀，e.g. ["debug.apk", "source.zip"]。 */
    val assetExcludes: Map<String, List<String>> = emptyMap(),
    /** 目标模拟器 ID。空 = 不限定。 */
    val targetEmulator: String = "",
    val stars: Long = 0,
    val updatedAt: Long = 0,
    val strictFilter: Boolean = false,
    val assetExts: Set<String> = setOf(".zip", ".adpkg"),
)
