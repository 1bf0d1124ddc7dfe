/*
 * Renders ComponentsScreen from a MainActivity whose source catalog and component catalogs are set
 * by hand. It then checks the sources, types and versions shown, and drives the release-notes and
 * translate flow through the UI. The rule orders put composeHostRegistered first, so the host
 * activity is registered with Robolectric's package manager before createComposeRule launches it.
 * Release notes and translations come from the MockWebServer acting as the custom node.
 */
package com.privazo.app

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Declares createComposeRule's host activity, which the app's manifest does not list. */
internal fun composeHostRegistered() = TestRule { base, _ ->
    object : Statement() {
        override fun evaluate() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            // addActivityIfNotPresent leaves an already registered activity as it is, so applying
            // the rule more than once does not add it twice.
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
            // The wrapped statement runs only after registration, so the compose rule finds the
            // activity.
            base.evaluate()
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2000dp")
class ComponentsScreenTest {
    @get:Rule(order = 0) val host = composeHostRegistered()
    @get:Rule(order = 1) val compose = createComposeRule()
    private val server = MockWebServer()

    @After fun tearDown() = server.shutdown()

    @Test fun listsSourcesTypesVersionsAndNotes() {
        SettingsManager.init(ApplicationProvider.getApplicationContext())
        SettingsManager.customNode = server.url("/").toString()
        // Only the v1 tag route is given; translation requests are answered by serveOriginalUrls
        // itself.
        server.serveOriginalUrls(mapOf("https://api.github.com/repos/O/R/releases/tags/v1" to
            JSONObject().put("body", "Batch one\n## Fixes\n- fix one").toString()))
        // get() returns the activity without running its lifecycle; here it only holds the catalog
        // state that the screen reads.
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()
        val maker = ComponentSource("examplemaker-wcp", "Maker source", "https://m/contents.json", "", false)
        val registry = ComponentSource("registry-DXVK-dxvk-builds", "DXVK builds", "https://api.github.com/x", "", true)
        // The catalog's third list holds the component sources, and the screen shows them in this
        // order.
        activity.sourceCatalog.value = SourceCatalog(emptyList(), emptyList(), listOf(maker, registry))
        activity.componentCatalogs.value = mapOf(
            "examplemaker-wcp" to mapOf(
                "DXVK" to listOf(Component("DXVK", "dxvk-2.5", "", "https://github.com/O/R/releases/download/v1/a.wcp"),
                    Component("DXVK", "dxvk-1.9.4", "", "https://contents.example/x.wcp")),
                "Box64" to listOf(Component("Box64", "box64-0.3.4", "", "https://github.com/O/R/releases/download/v1/b.wcp")),
            ),
            "registry-DXVK-dxvk-builds" to mapOf("DXVK" to listOf(Component("DXVK", "v2.6", "", "https://github.com/O/R/releases/download/v2.6/c"))),
        )
        compose.setContent { ProvideAppLanguage(AppLanguage.SYSTEM) { ComponentsScreen(activity) } }
        listOf("Maker source", "DXVK builds", "Experimental", "Box64", "dxvk-2.5", "dxvk-1.9.4", "box64-0.3.4", "v2.6")
            .forEach { compose.onNodeWithText(it).assertExists() }
        // There is one "Download all" per source, so two sources give two.
        assertEquals(2, compose.onAllNodesWithText("Download all").fetchSemanticsNodes().size)
        // "DXVK" is shown twice, once as a type heading under each source.
        assertEquals(2, compose.onAllNodesWithText("DXVK").fetchSemanticsNodes().size)

        // The first Notes button loads the v1 release notes served above.
        compose.onAllNodesWithText("Notes")[0].performClick()
        // The notes are fetched from the server, so the test polls for up to 20 seconds until the
        // first line is shown.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Batch one").fetchSemanticsNodes().isNotEmpty() }
        // Clicking the Fixes section shows its lines in place of the intro.
        compose.onNodeWithText("Fixes").performClick()
        compose.onNodeWithText("- fix one").assertExists()
        compose.onNodeWithText("Translate").performClick()
        // Translated lines carry the server's "译: " prefix, which shows the translate request came
        // back.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("译: - fix one").fetchSemanticsNodes().isNotEmpty() }
        // Once the translation is shown, the toggle reads "Original".
        compose.onNodeWithText("Original").assertExists()
    }
}
