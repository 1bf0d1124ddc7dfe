package com.privazo.app

/** 配置组合条目 */
data class ConfigCombo(
    val combo: List<Pair<String, String>>,
    val count: Int,
    val share: Double
)
