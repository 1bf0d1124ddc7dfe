/*
 * Provides a JUnit rule that hosts Compose content in a ComponentActivity built by Robolectric
 * and, after each test, takes that activity down and then drains the main looper through
 * idleAfterTest.
 */
package com.privazo.app

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/**
 * A settings write posts Compose's snapshot notice to the main looper; Robolectric drops what is
 * still queued when a test ends, and Compose's dispatcher then waits forever (later Compose tests
 * never get idle). So every test that writes settings runs the queue at its end.
 */
fun idleAfterTest() = ShadowLooper.idleMainLooper()

/** Shows Compose content in a ComponentActivity (not in the manifest, so no createComposeRule). */
class ScreenHost : ExternalResource() {
    // Stays null if show is never called; after() then skips the lifecycle calls but still drains
    // the looper.
    private var host: ActivityController<ComponentActivity>? = null

    fun show(content: @Composable () -> Unit) {
        // setup() takes the activity through create, start and resume, and only then is the
        // content set on it.
        host = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { it.get().setContent(content = content) }
    }

    override fun after() {
        host?.pause()?.stop()?.destroy()
        idleAfterTest()
    }
}
