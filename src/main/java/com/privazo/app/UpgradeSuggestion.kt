package com.privazo.app

// 升级建议：下一档及可选替代项的名称、分数与百分比提升。
data class UpgradeSuggestion(
    val nextName: String,
    val nextScore: Long,
    val gainPct: Int,
    val altName: String? = null,
    val altScore: Long? = null,
    val altGainPct: Int? = null,
)
