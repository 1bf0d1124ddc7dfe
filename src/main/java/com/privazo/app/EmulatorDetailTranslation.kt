/*
 * Translates one emulator release's notes, caches the text under its tag, then clears the busy tag
 * marker.
 */
package com.privazo.app

import androidx.compose.runtime.MutableState

/** 翻译仿真器 release 的 notes，写回 translatedMap 并清空 translatingTag。 */
suspend fun translateEmulatorRelease(
    rel: EmulatorRelease,
    translatedMap: MutableState<Map<String, String>>,
    translatingTag: MutableState<String?>
) {
    // A null translation falls back to the untranslated body.
    val text = translateReleaseNotes(rel.body) ?: rel.body
    translatedMap.value = translatedMap.value + (rel.tag to text)
    translatingTag.value = null
}
