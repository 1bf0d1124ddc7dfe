package com.privazo.app

/** 单个下载/安装步骤 */
data class RuntimeStep(
    val action: String, val fileName: String, val url: String,
    val arguments: String, val checksum: String, val size: Long,
    val rename: String, val dll: String, val forArch: String
)
