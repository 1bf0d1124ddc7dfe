/*
 * Suspends until downloadComponent has handled the given component with this context.
 */
package com.privazo.app

import android.content.Context

suspend fun componentDownloadTask(ctx: Context, c: Component) {
    downloadComponent(ctx, c)
}
