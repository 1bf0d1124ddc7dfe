/*
 * Suspends until downloadRuntimeLibrary has handled the given runtime component with this context.
 */
package com.privazo.app

import android.content.Context

suspend fun runtimeLibraryDownloadTask(ctx: Context, comp: RuntimeComponent) {
    downloadRuntimeLibrary(ctx, comp)
}
