package com.privazo.app

import kotlinx.coroutines.flow.Flow

object SlowDownloadDetector {
    val suggestAccelerator: Flow<Unit> get() = TODO("#3")
}
