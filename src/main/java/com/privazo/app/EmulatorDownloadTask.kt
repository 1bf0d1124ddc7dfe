package com.privazo.app

import android.content.Context

/**
 * ctx must be non-null; a null context throws before downloading begins.
 */
suspend fun emulatorDownloadTask(ctx: Context?, emu: EmulatorEntry) {
    downloadEmulator(ctx!!, emu, emu.latestApkUrl, emu.latestApkFileName)
}
