package com.privazo.app

import android.content.Context
import android.widget.Toast

/**
 * Shows only a long toast saying the output file cannot be created, with no download state change.
 */
class CannotCreateOutputToast(private val context: Context) {
    suspend operator fun invoke() {
        Toast.makeText(context, "Cannot create output file", Toast.LENGTH_LONG).show()
    }
}
