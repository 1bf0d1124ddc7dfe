/*
 * Downloads one component source's bundle, stores the result under the source id, and shows a
 * toast for full success, partial failure or an exception. The busy flag for that source is reset
 * in every outcome.
 */
package com.privazo.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * 下载单个组件源的整包：全部成功时提示 bundleDoneMsg，有失败项时提示"完成 N，失败 M"。
 */
suspend fun runComponentBundle(
    results: SnapshotStateMap<String, BundleResult>,
    source: ComponentSource,
    context: Context,
    bundleDoneMsg: String,
    busyIds: SnapshotStateMap<String, Boolean>
) {
    try {
        results[source.id] = downloadSourceBundle(context, source.manifestUrl, source.name)
        val res = results[source.id]
        // An empty failed list means all items succeeded; 5 done and 0 failed shows bundleDoneMsg.
        if (res != null && res.failed.isEmpty()) {
            Toast.makeText(context, bundleDoneMsg, Toast.LENGTH_LONG).show()
        } else if (res != null && res.failed.isNotEmpty()) {
            // For example, 8 successes and 2 failures shows "完成 8，失败 2 个（可点击重试）".
            Toast.makeText(
                context,
                "完成 ${res.success.size}，失败 ${res.failed.size} 个（可点击重试）",
                Toast.LENGTH_LONG
            ).show()
        }
    } catch (e: Exception) {
        // The assignment above never ran, so any earlier result for this source stays.
        Toast.makeText(context, e.message ?: "bundle failed", Toast.LENGTH_LONG).show()
    } finally {
        // The finally block clears the busy flag even after an exception.
        busyIds[source.id] = false
    }
}
