/*
 * Repeats the same existing-file scan through DownloadsManager with this context.
 */
package com.privazo.app

import android.content.Context

/** 再次扫描已存在的下载文件 */
fun scanExistingDownloadsAgain(context: Context) {
    DownloadsManager.scanExistingFiles(context)
}
