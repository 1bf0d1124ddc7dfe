package com.privazo.app

import androidx.compose.runtime.Composable

// TODO("#4"): the Drivers tab
@Composable
fun DriversScreen(activity: MainActivity) {
}
