/*
 * Returns the active download keyed by this file name, as a nullable result.
 */
package com.privazo.app

class ActiveDownloadLookup(private val uniqueFileName: String) {
    suspend operator fun invoke(): DownloadsManager.ActiveDownload? {
        return DownloadsManager.activeDownloads[uniqueFileName]
    }
}
