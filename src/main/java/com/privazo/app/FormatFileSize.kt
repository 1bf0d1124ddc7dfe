/*
 * Formats a byte count with 1024-based units for display.
 */
package com.privazo.app

import java.util.Locale

/** 字节数 → "0 B" / "1.5 KB" / "12.3 MB" / "1.02 GB"（1024 进制） */
fun formatFileSize(bytes: Long): String {
    if (bytes <= 0) return "0 B"
    val kb = bytes / 1024.0
    val mb = kb / 1024.0
    val gb = mb / 1024.0
    return when {
        bytes < 1024 -> "$bytes B"
        // 1536 bytes gives kb 1.5, so the result is "1.5 KB"; Locale.US keeps the decimal point.
        kb < 1024 -> String.format(Locale.US, "%.1f KB", kb)
        mb < 1024 -> String.format(Locale.US, "%.1f MB", mb)
        else -> String.format(Locale.US, "%.2f GB", gb)
    }
}
