package com.privazo.app

/** 针对特定 GPU 的配置推荐 */
data class GpuConfigRecommend(
    val gpuKey: String,
    val configs: Int,
    val top: List<ConfigCombo>,
    val official: List<OfficialRecipe>,
)
