package com.privazo.app

/** 一个可更新项。 */
data class Component(
    val type: String,
    val verName: String,
    val verCode: String,
    val remoteUrl: String,
    val sizeBytes: Long? = null,
)
