/*
 * Shows a short toast that a download stopped and will retry after the backoff.
 */
package com.privazo.app

import android.content.Context
import android.widget.Toast

class RetryBackoffToast(
    private val context: Context,
    private val backoffMs: Long,
    private val attempt: Int,
    private val maxAttempts: Int
) {
    suspend operator fun invoke() {
        // Integer division shows whole seconds, so 2500 ms reads 2s, and attempt 0 of 3 shows 1/3.
        Toast.makeText(context,
            "下载中断，${backoffMs / 1000}s 后自动重试（${attempt + 1}/${maxAttempts}）",
            Toast.LENGTH_SHORT).show()
    }
}
