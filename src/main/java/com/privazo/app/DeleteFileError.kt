/*
 * Reports a failed file deletion to the user as a long toast.
 */
package com.privazo.app

import android.content.Context
import android.widget.Toast

suspend fun showDeleteFileError(context: Context, e: Exception) {
    val lang = SettingsManager.appLanguage
    // Uses the app's chosen language and falls back to "Unknown" when the exception has no
    // message.
    val msg = context.appStringFor(
        lang,
        R.string.error_deleting,
        e.message ?: "Unknown",
    )
    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
}
