/*
 * Checks that SlowDownloadDetector emits one suggestAccelerator event for a file whose reports
 * stay slow, none for fast or interrupted runs, and none once a custom node is set. The collector
 * starts undispatched so that it is subscribed before the first report, and each yield lets it
 * handle emissions before the count is checked.
 */
package com.privazo.app

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SlowDownloadDetectorTest {
    /**
     * Drains the main looper, because the test writes customNode.
     */
    @After fun tearDown() = idleAfterTest()

    @Test fun emitsOncePerSlowDirectDownload() = runBlocking {
        SettingsManager.init(ApplicationProvider.getApplicationContext())
        var count = 0
        val job = launch(start = CoroutineStart.UNDISPATCHED) { SlowDownloadDetector.suggestAccelerator.collect { count++ } }
        repeat(10) { SlowDownloadDetector.report("fast.zip", 2_000_000) }
        repeat(4) { SlowDownloadDetector.report("bursty.zip", 10_000) }
        SlowDownloadDetector.report("bursty.zip", 500_000) // a fast report resets the run
        repeat(4) { SlowDownloadDetector.report("bursty.zip", 10_000) }
        yield()
        assertEquals(0, count)
        // Eight slow reports in a row must give exactly one event, whereas the runs of four above
        // give none.
        repeat(8) { SlowDownloadDetector.report("slow.zip", 10_000) }
        yield()
        assertEquals(1, count)
        // With a custom node in use the accelerator is already on: no suggestion.
        SettingsManager.customNode = "http://127.0.0.1:9/"
        repeat(8) { SlowDownloadDetector.report("slow2.zip", 10_000) }
        yield()
        assertEquals(1, count)
        job.cancel()
    }
}
