package com.privazo.app

import android.content.Context
import android.net.Uri

/**
 * 删除 partial output。
 */
suspend fun deletePartialOutputAction(context: Context, outputUri: Uri) {
            // Deletes the output with no change to download state.
            deletePartialOutput(context, outputUri)
 }
