package com.privazo.app

import android.content.Context

/**
 * ctx must be non-null; a null context throws before downloading begins.
 */
suspend fun runtimeLibraryDownloadTask(ctx: Context?, comp: RuntimeComponent) {
    downloadRuntimeLibrary(ctx!!, comp)
}
