package com.privazo.app

/**
 * Reordering the constants changes their ordinal values and anything keyed on them.
 */
enum class ThemeMode {
    SYSTEM,      // 跟随系统
    LIGHT,       // 浅色
    DARK,        // 暗色
    AMOLED       // 真黑
}
