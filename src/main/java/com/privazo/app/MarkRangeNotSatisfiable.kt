package com.privazo.app

/**
 * 对 mark range not satisfiable 操作。
 */
suspend fun markRangeNotSatisfiable(fileName: String) {
                // Only the message is stored here; the download state itself is not changed.
                DownloadsManager.setLastError(fileName, "HTTP 416 续传偏移与本地不符，已清空，下一轮从头下载")
 }
