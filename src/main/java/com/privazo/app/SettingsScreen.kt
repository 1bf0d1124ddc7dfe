package com.privazo.app

import androidx.compose.runtime.Composable

// TODO("#3"): the Settings tab
@Composable
fun SettingsScreen(activity: MainActivity) {
}
