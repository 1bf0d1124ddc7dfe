/*
 * Translates a changelog section or the full notes, then publishes the result through three shared
 * states.
 */
package com.privazo.app

import androidx.compose.runtime.MutableState

/** ReleaseChangelog 翻译当前选中段；只有一段或选中段不存在时翻译整份 notes */
suspend fun translateReleaseSection(
    sections: List<Pair<String, String>>,
    notes: String,
    selectedSection: MutableState<Int>,
    translated: MutableState<String?>,
    showTranslated: MutableState<Boolean>,
    translating: MutableState<Boolean>
) {
    val original = (if (sections.size > 1) sections.getOrNull(selectedSection.value)?.second else null)
        ?: notes
    val result = translateReleaseNotes(original)
    translated.value = result
    // On a null result, the translated view stays hidden so the original text remains visible.
    showTranslated.value = result != null
    translating.value = false
}
