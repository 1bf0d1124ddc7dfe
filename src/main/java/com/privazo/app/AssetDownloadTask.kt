/*
 * Suspends until downloadAsset has handled the given release asset with this context.
 */
package com.privazo.app

import android.content.Context

suspend fun assetDownloadTask(ctx: Context, release: GithubRelease, asset: GithubAsset) {
    downloadAsset(ctx, release, asset)
}
