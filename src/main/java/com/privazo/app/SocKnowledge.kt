package com.privazo.app

/**
 * SoC 知识库条目 (从 assets/soc_knowledge.json 加载).
 */
data class SocKnowledge(
    val name: String,
    val process: String,
    val cpu: String,
    val gpu: String,
    val gpuArch: String,
    val score: String,
    val devices: String
)
