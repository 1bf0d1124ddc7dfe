/*
 * Opens the guide screen in English through ScreenHost, follows one topic into its detail and
 * back, then switches SettingsManager.appLanguage to Chinese. The already shown screen is expected
 * to recompose with translated titles, without being shown again.
 */
package com.privazo.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GuideScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    @get:Rule val host = ScreenHost()

    @Test fun listsTopicsAndOpensOne() {
        SettingsManager.init(ApplicationProvider.getApplicationContext())
        SettingsManager.appLanguage = AppLanguage.ENGLISH
        val activity = MainActivity()
        host.show { ProvideAppLanguage(SettingsManager.appLanguage) { GuideScreen(activity) } }
        compose.onNodeWithText("Turnip drivers").assertExists()
        compose.onNodeWithText("Qualcomm drivers").performClick()
        compose.onNodeWithText("What it is").assertExists()
        compose.onNodeWithText("Switch when").assertExists()
        compose.onNodeWithText("Back").performClick()
        compose.onNodeWithText("Turnip drivers").assertExists()
        // Only the setting changes here, and the topic title must update in the composed screen.
        SettingsManager.appLanguage = AppLanguage.CHINESE
        compose.onNodeWithText("Turnip 驱动").assertExists()
    }
}
