/*
 * Card click action that calls onDownload only for a ready component with a non-blank URL.
 */
package com.privazo.app

/** 推荐卡片点击处理器 */
class RuntimeRecommendedStripClickHandler(
    private val comp: RuntimeComponent,
    private val onDownload: (RuntimeComponent) -> Unit
) : () -> Unit {
    override fun invoke() {
        if (comp.isReady && comp.downloadUrl.isNotBlank()) onDownload(comp)
    }
}
