/*
 * Stores the response status code as the last error, for example "HTTP 404".
 */
package com.privazo.app

import okhttp3.Response

/**
 * 记录 HTTP 错误状态码。
 */
suspend fun setHttpError(fileName: String, response: Response) {
    DownloadsManager.setLastError(fileName, "HTTP ${response.code}")
}
