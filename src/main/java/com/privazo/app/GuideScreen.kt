package com.privazo.app

import androidx.compose.runtime.Composable

// TODO("#11"): the Guide tab
@Composable
fun GuideScreen(activity: MainActivity) {
}
