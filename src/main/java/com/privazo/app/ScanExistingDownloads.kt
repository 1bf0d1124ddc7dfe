/*
 * Asks DownloadsManager to scan for existing download files using this context.
 */
package com.privazo.app

import android.content.Context

/** 扫描已存在的下载文件 */
fun scanExistingDownloads(context: Context) {
    DownloadsManager.scanExistingFiles(context)
}
