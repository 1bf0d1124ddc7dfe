package com.privazo.app

import kotlinx.coroutines.flow.Flow

object SlowDownloadDetector {
    val suggestAccelerator: Flow<Unit> get() = TODO("#3")

    /** Called by the download engine with a running download's current speed. */
    fun report(fileName: String, bytesPerSecond: Long) {
        // TODO("#3")
    }
}
