/*
 * Collects accelerator suggestions and raises the slow-download dialog flag on every emitted
 * value.
 */
package com.privazo.app

import androidx.compose.runtime.MutableState

suspend fun loadSlowDownloadSuggestions(showSlowDownloadDialog: MutableState<Boolean>) {
    SlowDownloadDetector.suggestAccelerator.collect {
        showSlowDownloadDialog.value = true
    }
}
