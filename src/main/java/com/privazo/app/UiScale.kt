/*
 * Four relative size steps, each pairing a scale factor with a label resource.
 */
package com.privazo.app

/**
 * 界面缩放档位（相对大小）。
 */
enum class UiScale(val scale: Float, val labelRes: Int) {
    SMALL(0.85f, R.string.ui_scale_small),
    /**
     * A factor of 1.0f leaves sizes unchanged.
     */
    STANDARD(1.0f, R.string.ui_scale_standard),
    LARGE(1.15f, R.string.ui_scale_large),
    XLARGE(1.30f, R.string.ui_scale_xlarge)
}
