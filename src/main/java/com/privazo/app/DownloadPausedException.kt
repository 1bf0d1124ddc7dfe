/*
 * An IOException whose message marks a download as paused.
 */
package com.privazo.app

import java.io.IOException

class DownloadPausedException : IOException("Download paused")
