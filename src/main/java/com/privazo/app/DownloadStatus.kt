/*
 * The four states a download can report, from connecting through cancelling.
 */
package com.privazo.app

enum class DownloadStatus {
    CONNECTING,
    DOWNLOADING,
    PAUSED,
    CANCELLING
}
