package com.privazo.app

import androidx.compose.runtime.Composable

// TODO("#6"): the Components tab
@Composable
fun ComponentsScreen(activity: MainActivity) {
}
