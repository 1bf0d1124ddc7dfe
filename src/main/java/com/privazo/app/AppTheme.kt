/*
 * Wraps the app's composables in a Material theme built from settings: the theme mode decides
 * light or dark, the color theme picks the palette, and the UI scale multiplies the font scale.
 * AppTheme settles darkness first, then asks colorSchemeFor for a scheme, and applies the AMOLED
 * black background and surface last, so that override wins over every palette, dynamic ones
 * included.
 */
package com.privazo.app

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

/** ThemeMode, ColorTheme and UiScale from SettingsManager; a change there re-renders at once. */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    val mode = SettingsManager.themeMode
    val dark = when (mode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK, ThemeMode.AMOLED -> true
    }
    var scheme = colorSchemeFor(SettingsManager.colorTheme, dark)
    if (mode == ThemeMode.AMOLED) scheme = scheme.copy(background = Color.Black, surface = Color.Black)
    val density = LocalDensity.current
    // Only fontScale is multiplied, so text sized in sp grows with the UI scale while dp sizes
    // stay put; e.g. a system font scale of 1.0 with a scale of 1.2 gives 1.2.
    val scaled = Density(density.density, density.fontScale * SettingsManager.uiScale.scale)
    MaterialTheme(colorScheme = scheme) {
        CompositionLocalProvider(LocalDensity provides scaled) { content() }
    }
}

@Composable
private fun colorSchemeFor(theme: ColorTheme, dark: Boolean): ColorScheme {
    val primary = when (theme) {
        // Dynamic colors exist only from API 31 (S); older devices get the stock Material scheme,
        // and both branches return early, so the primary-only path at the end is skipped.
        ColorTheme.DYNAMIC -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val context = LocalContext.current
                return if (dark) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
            }
            return if (dark) darkColorScheme() else lightColorScheme()
        }
        ColorTheme.EMUHUB -> if (dark) Color(0xFFE6B98A) else Color(0xFF8A5A2B)
        ColorTheme.BLUE -> if (dark) Color(0xFF9CCBFF) else Color(0xFF1F5FA8)
        ColorTheme.PURPLE -> if (dark) Color(0xFFD4B5FF) else Color(0xFF6A3FB0)
        ColorTheme.ORANGE -> if (dark) Color(0xFFFFB77A) else Color(0xFFC05A00)
        ColorTheme.CN -> if (dark) Color(0xFFFFB4A8) else Color(0xFFB71C1C)
    }
    return if (dark) darkColorScheme(primary = primary) else lightColorScheme(primary = primary)
}
