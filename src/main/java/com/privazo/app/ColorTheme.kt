package com.privazo.app

// ========== Color Theme ==========
enum class ColorTheme {
    /**
     * Declaration order sets ordinals and values() order; inserting entries shifts later ordinals.
     */
    DYNAMIC,  // 动态取色（Material You）
    EMUHUB,   // 暖系
    BLUE,     // 静谧蓝
    PURPLE,   // 紫罗兰
    ORANGE,   // 暖阳橙
    CN        // 经典中国红
}
