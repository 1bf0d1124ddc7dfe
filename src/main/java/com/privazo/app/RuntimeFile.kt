package com.privazo.app

data class RuntimeFile(val fileName: String, val url: String, val size: Long, val checksum: String, val arch: String)
