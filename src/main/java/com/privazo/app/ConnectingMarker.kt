/*
 * Flags the named download as connecting in the shared downloads manager.
 */
package com.privazo.app

class ConnectingMarker(private val fileName: String) {
    suspend operator fun invoke() {
        DownloadsManager.markConnecting(fileName)
    }
}
