/*
 * Maps each completed download's id to its parsed driver metadata, or to null if parsing throws.
 */
package com.privazo.app

import android.content.Context

suspend fun parseDriverMetas(
    pending: List<DownloadsManager.CompletedDownload>,
    context: Context
): Map<String, DriverMetaParser.DriverMeta?> {
    return pending.associate { d ->
        d.id to runCatching { DriverMetaParser.parse(context, d.filePath) }.getOrNull()
    }
}
