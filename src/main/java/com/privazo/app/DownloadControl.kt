/*
 * Volatile flags and the current HTTP call, shared so other threads can pause or cancel.
 */
package com.privazo.app

import okhttp3.Call

data class DownloadControl(
    @Volatile var paused: Boolean = false,
    @Volatile var cancelled: Boolean = false,
    @Volatile var call: Call? = null
)
