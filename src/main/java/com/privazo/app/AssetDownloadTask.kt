package com.privazo.app

import android.content.Context

/**
 * ctx must be non-null; a null context throws before downloading begins.
 */
suspend fun assetDownloadTask(ctx: Context?, release: GithubRelease, asset: GithubAsset) {
    downloadAsset(ctx!!, release, asset)
}
