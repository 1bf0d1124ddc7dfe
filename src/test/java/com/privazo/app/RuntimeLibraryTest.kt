/*
 * Checks the runtime-library catalog. It tests parsing the stub catalog into components, steps and
 * files, and merging official entries with URL replacement during loading. It also tests grouping
 * by category and the runtime tab's UI. Network tests enqueue responses on a MockWebServer that
 * SettingsManager.customNode points at, so each load consumes exactly one queued response.
 */
package com.privazo.app

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.filter
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RuntimeLibraryTest {
    private val host = composeHostRegistered()
    private val compose = createComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(compose)
    private val server = MockWebServer()
    /**
     * The same stub file RouteServer.stub would read for the catalog's original URL.
     */
    private val catalog = File("stubs/data/catalog.example/winlator-contents/main/components.json").readText()

    @Before fun setUp() {
        SettingsManager.init(ApplicationProvider.getApplicationContext())
        server.start()
        // Set before any load so every catalog request goes to the mock server.
        SettingsManager.customNode = server.url("/").toString()
    }

    @After fun tearDown() = server.shutdown()

    @Test fun parserReadsStepsFilesAndCategories() {
        val comps = RuntimeLibraryParser.parse(catalog).associateBy { it.name }
        val d3dx = comps.getValue("d3dx9")
        assertEquals(RuntimeCategory.DIRECTX, d3dx.category)
        assertEquals(listOf("x86", "x64"), d3dx.volumes)
        // A single extract step whose size (43) and target come from the catalog; it reuses the
        // component's downloadUrl.
        assertEquals(RuntimeStep("extract", "d3dx9_43.zip", d3dx.downloadUrl, "", "", 43L, "", "d3dx9_43", ""), d3dx.steps.single())
        assertEquals("DLL 覆盖", d3dx.installTag)
        val vc = comps.getValue("vcredist2019")
        assertEquals(RuntimeFile("vc_redist.2019.x64.exe", vc.downloadUrl, 52L, "", "x64"), vc.primaryFile)
        assertEquals("EXE", vc.installTag)
        assertTrue(vc.isReady && vc.noDownloadReason.isEmpty())
        assertEquals("VC++ 运行库 · Visual C++ 2015-2019 Redistributable x64", vc.chineseHint)
        assertEquals("中日韩字体包，修复游戏内方块字", comps.getValue("cjkfonts").chineseHint)
        val physx = comps.getValue("physx")
        // With no downloadable file, the component is not ready, and the reason includes the
        // catalog's status value.
        assertEquals(null, physx.primaryFile)
        assertFalse(physx.isReady)
        assertEquals("暂不可下载（状态：manual）", physx.noDownloadReason)
        // An unknown category falls back to OTHER, and a catalog without "components" parses to an
        // empty list.
        assertEquals(RuntimeCategory.OTHER, RuntimeLibraryParser.parse("""{"components":[{"name":"x","category":"weird"}]}""").single().category)
        assertEquals(emptyList<RuntimeComponent>(), RuntimeLibraryParser.parse("{}"))
    }

    @Test fun loadMergesOfficialEntriesAndReplacesUrls() {
        server.enqueue(MockResponse().setBody(catalog))
        val comps = runBlocking { loadRuntimeComponents() }
        // The request path is "/" plus the full original catalog URL, the same scheme RouteServer
        // answers.
        assertEquals("/https://catalog.example/winlator-contents/main/components.json", server.takeRequest(5, TimeUnit.SECONDS)!!.path)
        val names = comps.map { it.name }
        // The catalog's dotnet481 stays the community one; the other official entries are appended.
        assertEquals(listOf("dotnet481", "vcredist2019", "d3dx9", "vb6run", "cjkfonts", "physx",
            "dotnet9", "vcredist2026", "vcredist2026_x86", "wmv9vcm"), names)
        // The catalog's own description is kept for dotnet481 rather than the official one.
        assertEquals(".NET Framework 4.8.1 offline installer (mirror)", comps[0].description)
        val vb6 = comps.single { it.name == "vb6run" }
        val msi = "https://download.microsoft.com/download/5/6/3/5635D6A9-885E-4C80-A2E7-8A7F4488FBF1/VB60SP6-KB2708437-x86-ENU.msi"
        // Both the component URL and its single step's URL are replaced with the same direct link,
        // which makes vb6run ready.
        assertEquals(msi, vb6.downloadUrl)
        assertEquals(msi, vb6.steps.single().url)
        assertTrue(vb6.isReady)
        // A failing catalog leaves only the official entries.
        server.enqueue(MockResponse().setResponseCode(500))
        // 5 = dotnet481 plus the four official entries appended above, so a failed catalog still
        // yields a usable list.
        assertEquals(5, runBlocking { loadRuntimeComponents() }.size)
    }

    @Test fun groupByCategoryOrdersCategoriesAndNames() {
        // The input is reversed to show that neither category order nor name order depends on
        // catalog order.
        val groups = RuntimeLibraryRepository.groupByCategory(RuntimeLibraryParser.parse(catalog).reversed())
        assertEquals(listOf(RuntimeCategory.DOTNET, RuntimeCategory.VC_RUNTIME, RuntimeCategory.DIRECTX,
            RuntimeCategory.FONT, RuntimeCategory.OTHER), groups.keys.toList())
        // Within a group, names come out sorted: physx before vb6run.
        assertEquals(listOf("physx", "vb6run"), groups.getValue(RuntimeCategory.OTHER).map { it.name })
    }

    @Test fun runtimeTabShowsStripGroupsAndNotReadyReason() {
        server.enqueue(MockResponse().setBody(catalog))
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()
        compose.setContent { ProvideAppLanguage(AppLanguage.ENGLISH) { RuntimeScreen(activity) } }
        compose.waitUntil(5000) { compose.onAllNodesWithText("Recommended").fetchSemanticsNodes().isNotEmpty() }
        // Strip card (name + hint) and the .NET group's card.
        compose.onNodeWithText(".NET 运行库 · .NET Framework 4.8.1 offline installer (mirror)").assertExists()
        // Two matches: one in the recommended strip and one in the .NET group.
        compose.onAllNodesWithText("dotnet481").assertCountEquals(2)
        compose.onAllNodesWithText("Source: Microsoft .NET · 官网直链").onFirst().assertExists()
        // The list is the node with a vertical scroll range. It is a lazy list, so far items exist
        // only after scrolling to them.
        val list = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
        val reason = "Not downloadable: 暂不可下载（状态：manual）"
        // Scrolling to the not-ready reason brings the physx card on screen.
        list.performScrollToNode(hasText(reason))
        compose.onNodeWithText("Source: NVIDIA · 官网直链").assertExists()
        // The card that shows the reason has no Download button among its children.
        compose.onNodeWithText(reason).onParent().onChildren().filter(hasText("Download")).assertCountEquals(0)
    }
}
