/*
 * Downloads an emulator asset, labelling it with the entry's display name.
 */
package com.privazo.app

import android.content.Context

/** 下载模拟器资产 */
suspend fun downloadEmulator(context: Context, entry: EmulatorEntry, url: String, name: String) {
    downloadEmulatorAsset(context, entry.displayName, url, name)
}
