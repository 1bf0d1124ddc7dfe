package com.privazo.app

// 内存缓存
internal data class CacheEntry<T>(
    val data: T,
    val timestamp: Long
)
