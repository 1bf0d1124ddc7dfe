package com.privazo.app

import androidx.compose.runtime.Composable

// TODO("#9"): the Device tab
@Composable
fun DeviceScreen(activity: MainActivity) {
}
