package com.privazo.app

import androidx.compose.runtime.Composable

// TODO("#8"): the Runtime tab
@Composable
fun RuntimeScreen(activity: MainActivity) {
}
