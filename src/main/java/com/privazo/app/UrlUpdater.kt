/*
 * Replaces the URL recorded for the named download in the manager.
 */
package com.privazo.app

class UrlUpdater(
    private val uniqueFileName: String,
    private val targetUrl: String
) {
    suspend operator fun invoke() {
        DownloadsManager.updateUrl(uniqueFileName, targetUrl)
    }
}
