package com.privazo.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

// TODO("#3"): ThemeMode, ColorTheme and UiScale from SettingsManager
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    MaterialTheme { content() }
}
