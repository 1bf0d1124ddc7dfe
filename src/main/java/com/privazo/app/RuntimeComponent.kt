/*
 * Models one runtime library entry and derives its download and display facts from status, steps
 * and primaryFile: readiness, URL, size, install tag and the reason it can't be downloaded.
 * RuntimeScreen reads these values to choose between a download button and an error line.
 */
package com.privazo.app

/** 一个运行库条目（components.json 的一项，或官方兜底项） */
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
    /** 只有 status 为 "ready" 的条目可下载 */
    val isReady: Boolean get() = status == "ready"

    /**
     * Empty when there is no primary file, which makes noDownloadReason report a missing address.
     */
    val downloadUrl: String get() = primaryFile?.url.orEmpty()

    val fileSize: Long get() = primaryFile?.size ?: 0L

    /** 主文件所在步骤的安装方式：install_exe → EXE，install_msi → MSI，extract → 解压，带 dll 的步骤 → DLL 覆盖 */
    val installTag: String
        get() {
            // Prefers the step whose url equals the primary file's URL, else the first step; with
            // no steps the tag is empty. For example, action "install_msi" gives "MSI".
            val step = steps.firstOrNull { it.url == downloadUrl } ?: steps.firstOrNull() ?: return ""
            return when {
                // Checked first, so a step with a dll is tagged DLL 覆盖 even when its action starts
                // with install_.
                step.dll.isNotBlank() || "dll" in step.action -> "DLL 覆盖"
                step.action.startsWith("install_") -> step.action.removePrefix("install_").uppercase()
                step.action.startsWith("extract") -> "解压"
                else -> step.action
            }
        }

    /** 描述本身含中文时直接用，否则给分类的中文提示 */
    val chineseHint: String
        get() = if (description.any { it in '\u4e00'..'\u9fff' }) description else "${category.hint} · $description"

    /** 不可下载的原因；可下载时为空 */
    val noDownloadReason: String
        get() = when {
            // Status is checked before the URL, so an unready entry with no URL still reports its
            // status.
            !isReady -> "暂不可下载（状态：$status）"
            downloadUrl.isBlank() -> "缺少下载地址"
            else -> ""
        }
}
