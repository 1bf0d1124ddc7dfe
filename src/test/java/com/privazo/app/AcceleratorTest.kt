/*
 * Tests Accelerator's URL rewriting, its best-node choice from latency and speed maps, and the
 * node test that fills UI state, under Robolectric. Each test writes SettingsManager fields such
 * as customNode and acceleratorMode directly, and the code under test reads them back. The node
 * test replaces the process-wide ProxySelector so that only the mock server can be reached, then
 * restores it in finally.
 */
package com.privazo.app

import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AcceleratorTest {
    @After fun tearDown() = idleAfterTest()

    /**
     * SettingsManager is set up again before every test because the tests write its fields.
     */
    @Before fun setUp() = SettingsManager.init(ApplicationProvider.getApplicationContext())

    @Test fun rewriteUrlWithAndWithoutNode() {
        val url = "https://api.github.com/repos/o/r/releases"
        // With no custom node set, the URL is returned unchanged.
        assertEquals(url, Accelerator.rewriteUrl(url))
        SettingsManager.customNode = "http://127.0.0.1:9/"
        // With a node set, the node prefix is put in front of the whole original URL, scheme
        // included.
        assertEquals("http://127.0.0.1:9/$url", Accelerator.rewriteUrl(url))
        // DIRECT mode ignores the node even though customNode is still set.
        SettingsManager.acceleratorMode = Accelerator.Mode.DIRECT
        assertEquals(url, Accelerator.rewriteUrl(url))
    }

    @Test fun bestNodeWithMissingLatencies() {
        SettingsManager.customNode = "http://127.0.0.1:9/"
        // The first map decides: with no latencies, direct is chosen even though custom has a
        // speed entry.
        assertEquals("direct", Accelerator.selectBestNode(emptyMap(), mapOf("custom" to 999L)).id)
        assertEquals("custom", Accelerator.selectBestNode(mapOf("custom" to 80L), emptyMap()).id)
        // When both nodes have a latency, the lower one wins, here direct at 20 against custom at
        // 80.
        assertEquals("direct", Accelerator.selectBestNode(mapOf("direct" to 20L, "custom" to 80L), emptyMap()).id)
        // Equal latency: the faster node wins.
        assertEquals("custom", Accelerator.selectBestNode(mapOf("direct" to 50L, "custom" to 50L), mapOf("direct" to 10L, "custom" to 20L)).id)
    }

    @Test fun nodeTestAgainstCustomNode() {
        // Direct requests go to a dead local proxy, so only the mock server is ever contacted.
        val server = MockWebServer()
        // The default selector is saved so finally can put it back.
        val oldProxy = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(
                if (uri.host == server.hostName) Proxy.NO_PROXY else Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 9))
            )
            // Failures are ignored here, so the failed direct probe does not trigger any further
            // selector handling.
            override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {}
        })
        try {
            // The first run is served the 2048-byte body and the second run the 500, in the order
            // the two runs reach the server.
            server.enqueue(MockResponse().setBody("x".repeat(2048)))
            server.enqueue(MockResponse().setResponseCode(500))
            server.start()
            val context = ApplicationProvider.getApplicationContext<android.content.Context>()
            // Pointing customNode at the server makes the custom node's probe arrive there.
            SettingsManager.customNode = server.url("/").toString()
            val lats = mutableStateOf<Map<String, Long>?>(null)
            val speeds = mutableStateOf<Map<String, Long>?>(null)
            val auto = mutableStateOf<Pair<String, String>?>(null)
            // testing starts true so the check further down shows the run cleared it.
            val testing = mutableStateOf(true)
            val mode = mutableStateOf(Accelerator.Mode.AUTO)
            runBlocking { runAcceleratorTest(context, lats, speeds, mode, auto, testing) }
            // Only custom appears because the direct probe fails through the proxy.
            assertEquals(setOf("custom"), lats.value!!.keys)
            assertEquals(setOf("custom"), speeds.value!!.keys)
            assertEquals("Custom", auto.value!!.first)
            assertEquals("custom", SettingsManager.bestNodeId)
            assertFalse(testing.value)
            // The request path is the catalog URL placed after the node's slash, which shows the
            // probe went through the node prefix.
            assertEquals("/$DEFAULT_SOURCE_CATALOG_URL", server.takeRequest(5, TimeUnit.SECONDS)!!.path)
            // A node answering non-2xx has no latency: AUTO falls back to direct, shown as a timeout.
            runBlocking { runAcceleratorTest(context, lats, speeds, mode, auto, testing) }
            // After a failed probe the latency map is empty rather than null.
            assertEquals(emptyMap<String, Long>(), lats.value)
            assertEquals("Direct" to "timeout", auto.value)
            // formatLatency reads the app language, so a null latency is shown in Chinese after
            // this switch.
            SettingsManager.appLanguage = AppLanguage.CHINESE
            assertEquals("超时", Accelerator.formatLatency(context, null))
        } finally {
            server.shutdown()
            ProxySelector.setDefault(oldProxy)
        }
    }
}
