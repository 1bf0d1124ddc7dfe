/*
 * Hands downloadEmulator the entry plus its own latestApkUrl and latestApkFileName fields.
 */
package com.privazo.app

import android.content.Context

suspend fun emulatorDownloadTask(ctx: Context, emu: EmulatorEntry) {
    downloadEmulator(ctx, emu, emu.latestApkUrl, emu.latestApkFileName)
}
