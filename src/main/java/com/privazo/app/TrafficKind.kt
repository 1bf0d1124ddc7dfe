package com.privazo.app

/**
 * Reordering the constants changes their ordinal values and anything keyed on them.
 */
enum class TrafficKind {
    RELEASE_ASSET,  // Release 资源文件
    RAW_FILE,       // 原始文件
    API,            // API 查询
}
