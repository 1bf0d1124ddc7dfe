/*
 * Records a fixed HTTP 416 message as the named download's last error.
 */
package com.privazo.app

/**
 * 记录 HTTP 416（续传偏移无效）错误。
 */
suspend fun markRangeNotSatisfiable(fileName: String) {
    DownloadsManager.setLastError(fileName, "HTTP 416 续传偏移与本地不符，已清空，下一轮从头下载")
}
