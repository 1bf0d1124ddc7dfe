/*
 * Suspending wrapper that deletes a partially written output file at the given Uri.
 */
package com.privazo.app

import android.content.Context
import android.net.Uri

/**
 * 删除未下载完的输出文件。
 */
suspend fun deletePartialOutputAction(context: Context, outputUri: Uri) {
    deletePartialOutput(context, outputUri)
}
