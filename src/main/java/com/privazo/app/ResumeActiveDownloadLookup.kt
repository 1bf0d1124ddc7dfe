/*
 * Looks up the active download registered under this file name, else null.
 */
package com.privazo.app

class ResumeActiveDownloadLookup(private val fileName: String) {
    suspend operator fun invoke(): DownloadsManager.ActiveDownload? {
        return DownloadsManager.activeDownloads[fileName]
    }
}
