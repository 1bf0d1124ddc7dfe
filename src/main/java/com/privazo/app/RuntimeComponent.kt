package com.privazo.app

data class RuntimeComponent(
    val name: String,
    val description: String,
    val provider: String,
    val category: RuntimeCategory,
    val status: String,
    val volumes: List<String>,
    val steps: List<RuntimeStep>,
    val primaryFile: RuntimeFile?,
) {
    val isReady: Boolean get() = TODO("#8")
    val downloadUrl: String get() = TODO("#8")
    val fileSize: Long get() = TODO("#8")
    val installTag: String get() = TODO("#8")
    val chineseHint: String get() = TODO("#8")
    val noDownloadReason: String get() = TODO("#8")
}
