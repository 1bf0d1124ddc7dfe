package com.privazo.app

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AcceleratorTest {
    @Before fun setUp() = SettingsManager.init(ApplicationProvider.getApplicationContext())

    @Test fun rewriteUrlWithAndWithoutNode() {
        val url = "https://api.github.com/repos/o/r/releases"
        assertEquals(url, Accelerator.rewriteUrl(url))
        SettingsManager.customNode = "http://127.0.0.1:9/"
        assertEquals("http://127.0.0.1:9/$url", Accelerator.rewriteUrl(url))
        SettingsManager.acceleratorMode = Accelerator.Mode.DIRECT
        assertEquals(url, Accelerator.rewriteUrl(url))
    }
}
