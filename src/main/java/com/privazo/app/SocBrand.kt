package com.privazo.app

/** SoC 品牌: 名字 + 品牌色 + 标签. */
data class SocBrand(val name: String, val color: Long, val label: String)
