/*
 * Launches the real MainActivity with no server configured and checks the startup path. All tab
 * labels are present, loading finishes with the built-in catalog's Turnip sources, and clicking a
 * tab changes the activity's screen state.
 */
package com.privazo.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /** Starts with no server reachable: the tabs show and loadAppData ends on the built-in catalog. */
    @Test fun startsAndShowsItsTabs() {
        listOf("Device", "Drivers", "Components", "Emulators", "Runtime", "Downloads", "Settings", "Guide")
            .forEach { compose.onNodeWithText(it).assertExists() }
        // Loading must finish even though every network source fails; the 20 s wait allows for
        // those failures.
        compose.waitUntil(20_000) { compose.activity.fullyLoaded.value }
        assertTrue(compose.activity.sourceCatalog.value.turnipSources.isNotEmpty())
        // The tab is scrolled into view first, since it may sit outside the visible part of the
        // tab list.
        compose.onNodeWithText("Settings").performScrollTo().performClick()
        assertEquals(AppScreen.SETTINGS, compose.activity.screen.value)
    }
}
