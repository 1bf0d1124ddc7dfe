/*
 * Joins the compared commits' messages into one text and translates it, with the translating flag
 * raised meanwhile.
 */
package com.privazo.app

import androidx.compose.runtime.MutableState

suspend fun translateVersionDiffNotes(
    translatingState: MutableState<Boolean>,
    commitsState: MutableState<List<CompareCommit>?>,
    translatedState: MutableState<String?>,
) {
    translatingState.value = true
    // commitsState must already hold a list here.
    val snippet = commitsState.value!!
        .joinToString("\n") { it.message }
    // A null translation falls back to the untranslated text.
    translatedState.value = translateReleaseNotes(snippet) ?: snippet
    translatingState.value = false
}
