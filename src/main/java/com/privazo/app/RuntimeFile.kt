package com.privazo.app

/** 运行库主文件：文件名、下载地址、字节数、校验值与架构 */
data class RuntimeFile(val fileName: String, val url: String, val size: Long, val checksum: String, val arch: String)
