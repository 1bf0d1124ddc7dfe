/*
 * Enum of GPU vendors, each carrying a display label, plus an UNKNOWN entry.
 */
package com.privazo.app

enum class GpuVendor(val displayName: String) {
    ADRENO("高通 Adreno"),
    MALI("ARM Mali"),
    POWERVR("Imagination PowerVR"),
    XCLIPSE("三星 Xclipse"),
    UNKNOWN("未知"),
}
