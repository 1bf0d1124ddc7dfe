package com.privazo.app

import androidx.compose.runtime.Composable

// TODO("#5"): the Downloads tab
@Composable
fun DownloadsScreen(activity: MainActivity) {
}
