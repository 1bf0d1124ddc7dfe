package com.privazo.app

import androidx.compose.runtime.Composable

// TODO("#7"): the Emulators tab
@Composable
fun EmulatorsScreen(activity: MainActivity) {
}
