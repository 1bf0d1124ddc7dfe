/*
 * Checks that settings are read back after a second SettingsManager.init, that the language
 * buttons on SettingsScreen switch the shown strings, and that AppTheme follows the theme, scale
 * and colour settings. ScreenHost supplies the activity and the content, and the empty compose
 * rule only finds and drives nodes. setUp runs init before every test, and ScreenHost's after()
 * drains the looper that settings writes post to.
 */
package com.privazo.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @get:Rule val host = ScreenHost()

    /**
     * Runs before every test, so each test starts from the values that init reads from storage.
     */
    @Before fun setUp() = SettingsManager.init(ApplicationProvider.getApplicationContext())

    @Test fun settingsSurviveReInit() {
        SettingsManager.appLanguage = AppLanguage.CHINESE
        SettingsManager.themeMode = ThemeMode.AMOLED
        SettingsManager.uiScale = UiScale.LARGE
        SettingsManager.matchDriversByDevice = true
        SettingsManager.acceleratorMode = Accelerator.Mode.CUSTOM
        // Stored with spaces around it; the last assert expects the value to come back trimmed.
        SettingsManager.customNode = " http://10.0.0.1/ "
        // A second init must load the written values from storage instead of keeping the values
        // already in memory.
        SettingsManager.init(ApplicationProvider.getApplicationContext())
        assertEquals(AppLanguage.CHINESE, SettingsManager.appLanguage)
        assertEquals(ThemeMode.AMOLED, SettingsManager.themeMode)
        assertEquals(UiScale.LARGE, SettingsManager.uiScale)
        assertTrue(SettingsManager.matchDriversByDevice)
        assertEquals(Accelerator.Mode.CUSTOM, SettingsManager.acceleratorMode)
        assertEquals("http://10.0.0.1/", SettingsManager.customNode)
    }

    @Test fun languageButtonsSwitchTexts() {
        val activity = MainActivity()
        host.show {
            ProvideAppLanguage(SettingsManager.appLanguage) {
                AppTheme {
                    // This label sits outside SettingsScreen, so the test expects it to change
                    // along with the screen when a language button is clicked.
                    Text(appString(AppScreen.SETTINGS.labelRes))
                    SettingsScreen(activity)
                }
            }
        }
        compose.onNodeWithText("中文").performClick()
        compose.onNodeWithText("设置").assertExists()
        compose.onNodeWithText("语言").assertExists()
        compose.onNodeWithText("English").performClick()
        compose.onNodeWithText("Settings").assertExists()
        // Scrolls the scrollable node until the option is laid out, because a click needs a node
        // on screen. Clicking it is then expected to set matchDriversByDevice to true.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Match drivers by device"))
        compose.onNodeWithText("Match drivers by device").performClick()
        assertTrue(SettingsManager.matchDriversByDevice)
    }

    @Test fun themeAndScaleFollowSettings() {
        // These are written from inside the composition on every recomposition, so after
        // waitForIdle they hold the latest theme values.
        var background = Color.Unspecified
        var fontScale = 0f
        var primary = Color.Unspecified
        host.show {
            AppTheme {
                background = MaterialTheme.colorScheme.background
                primary = MaterialTheme.colorScheme.primary
                fontScale = LocalDensity.current.fontScale
            }
        }
        compose.waitForIdle()
        // Values before the settings change; the scale check is relative to them, so it holds for
        // any device font scale.
        val base = fontScale
        val dynamicPrimary = primary
        SettingsManager.themeMode = ThemeMode.AMOLED
        SettingsManager.uiScale = UiScale.XLARGE
        SettingsManager.colorTheme = ColorTheme.CN
        compose.waitForIdle()
        assertEquals(Color.Black, background)
        // XLARGE must multiply the base scale by 1.3. For example, a base of 1.0 must become 1.3,
        // within 0.001.
        assertEquals(base * 1.3f, fontScale, 0.001f)
        // Only a change is checked, not any particular colour.
        assertTrue(primary != dynamicPrimary)
    }
}
