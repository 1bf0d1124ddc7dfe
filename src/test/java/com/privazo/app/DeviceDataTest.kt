/*
 * Tests BenchEngine's SoC resolution, tiers and upgrade suggestions, the spec, knowledge and
 * config-recommendation stores, the offline news fallback, and the device tab's rendering. All of
 * it runs against the app's bundled data under Robolectric. BenchEngine keeps its results in
 * private static fields, so resetCaches clears them by reflection before each test and again when
 * a test changes the device model. RuleChain registers the host activity before the compose rule
 * starts.
 */
package com.privazo.app

import android.content.Context
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class DeviceDataTest {
    private val host = composeHostRegistered()
    private val compose = createComposeRule()
    /**
     * outerRule(host).around(compose) runs host's setup first and its teardown last.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(compose)
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /** BenchEngine keeps the marketing name and device record for the process: start each test afresh. */
    @Before fun resetCaches() {
        for (f in listOf("marketingNameCache", "deviceBenchCache")) {
            // The fields are static, so set takes a null receiver; isAccessible is needed because
            // they are private.
            BenchEngine::class.java.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
        }
    }

    /**
     * The GPU defaults to an empty string, so most calls resolve by the SoC name alone.
     */
    private fun resolve(soc: String, gpu: String = "") = BenchEngine.resolve(soc, gpu, ctx)

    @Test fun resolveGivesScoresPcTiersSameChipAndGeneration() {
        // A hyphen and an underscore in the input still resolve to 骁龙8 Gen 3, so separators are
        // normalised before matching.
        val b = resolve("Snapdragon 8-Gen_3")!!
        assertEquals("骁龙8 Gen 3", b.name)
        // The order is total, CPU, GPU.
        assertEquals(listOf(2050000L, 440000L, 870000L), listOf(b.antutuTotal, b.antutuCpu, b.antutuGpu))
        assertEquals(PcEquiv("Intel Core i7-10700", 1950000, "GTX 1660 Super", 2000000), b.pcEquiv)
        assertEquals("Adreno 750", b.gpuEquivName)
        assertEquals(listOf("ds3ds", "gc_wii", "ns", "ps2", "psp", "winlator"), b.emulatorTiers.map { it.id })
        // sameChip lists the phones that use this SoC.
        assertEquals(listOf("Xiaomi 14", "OnePlus 12", "Galaxy S24 Ultra"), b.sameChip!!.map { it.name })
        // The 骁龙8 line comes from antutu_soc.json's 高通 骁龙8… rows, by year (same year keeps file order).
        assertEquals(listOf("骁龙865", "骁龙888", "骁龙8 Gen 2", "骁龙8+ Gen 1", "骁龙8 Gen 3"), b.generation.map { it.second })
        // The top of its line has no upgrade suggestion.
        assertNull(b.upgrade)
        // Other families list their aliases.
        assertEquals(listOf("2022" to "Exynos 2200", "2024" to "Exynos 2400"),
            resolve("Exynos 2400")!!.generation.map { it.first to it.second })
    }

    @Test fun resolveNormalisesNamesAndFallsBackToGpu() {
        // An empty SoC name falls back to the GPU number, here 750.
        assertEquals("骁龙8 Gen 3", resolve("", "750")!!.name)
        assertEquals("天玑9300", resolve("Dimensity 9300")!!.name)
        assertEquals("麒麟9000S", resolve("Kirin 9000S")!!.name)
        // A part number such as SM8550 resolves as well.
        assertEquals("骁龙8 Gen 2", resolve("SM8550")!!.name)
        // When neither the SoC nor the GPU is known, resolve gives null, not an empty record.
        assertNull(resolve("Unisoc T820", "unknown"))
    }

    @Test fun tiersFollowThresholds() {
        // associate keys each tier by emulator id, so single tiers can be checked by name.
        val kirin = resolve("Kirin 9000S")!!.emulatorTiers.associate { it.id to it.tier }
        assertEquals("可玩", kirin["winlator"])
        assertEquals("吃力", kirin["ns"])
        assertEquals("流畅", kirin["psp"])
        assertEquals("不建议", resolve("Snapdragon 865")!!.emulatorTiers.single { it.id == "ns" }.tier)
    }

    @Test fun upgradeBandsSameBrandThenCrossBrand() {
        // The fields are the primary's name, score and gain percent, then the alternative's name,
        // score and gain percent.
        assertEquals(UpgradeSuggestion("骁龙8 Gen 3", 2050000, 32, "天玑9300", 2100000, 35), resolve("Snapdragon 8 Gen 2")!!.upgrade)
        // Same brand accepts +61%; the cross-brand pick must stay within 15–50%.
        assertEquals(UpgradeSuggestion("Exynos 2400", 1700000, 61, "天玑8300", 1400000, 33), resolve("Exynos 2200")!!.upgrade)
        // No known brand: only a cross-brand primary, no alternative.
        assertEquals(UpgradeSuggestion("骁龙8+ Gen 1", 1150000, 21), resolve("Kirin 9000S")!!.upgrade)
    }

    @Test fun deviceBenchExactThenShortestMatch() {
        // ShadowBuild sets the brand and model that marketingName and deviceBench read.
        ShadowBuild.setBrand("Xiaomi"); ShadowBuild.setModel("23127PN0CC")
        assertEquals("Xiaomi 14", BenchEngine.marketingName(ctx))
        // The device record's own total, 2080000, is separate from the SoC's 2050000.
        assertEquals(2080000L, resolve("Snapdragon 8 Gen 3")!!.deviceBench!!.totalScore)
        // Clearing the caches is needed because the record for the previous model would otherwise
        // still be returned.
        resetCaches()
        ShadowBuild.setModel("2211133C")
        assertEquals("Xiaomi 13 Pro", BenchEngine.deviceBench(ctx)!!.name)
    }

    @Test fun knowledgeSpecAndRecipes() {
        assertEquals("TSMC N4P 4nm", SocKnowledgeStore.find("Snapdragon 8 Gen 3", "750", ctx)!!.process)
        // With no SoC name, a GPU number alone is enough to find the knowledge entry.
        assertEquals("骁龙8 Gen 2", SocKnowledgeStore.find("", "740", ctx)!!.name)
        // Empty SoC and GPU names find nothing.
        assertNull(SocKnowledgeStore.find("", "", ctx))

        // totalCores adds up the cores listed for the chip.
        assertEquals(8, SocSpecStore.find("Snapdragon 8 Gen 3", ctx)!!.totalCores)
        assertEquals(10, SocSpecStore.find("Exynos 2400", ctx)!!.totalCores)
        // Containment needs six normalised characters; entries without cpu_summary are skipped.
        assertEquals(3.3, SocSpecStore.find("骁龙8 Gen", ctx)!!.maxFreqGhz, 0.0)
        assertNull(SocSpecStore.find("骁龙8", ctx))
        assertNull(SocSpecStore.find("Kirin 9000S", ctx))

        val adreno = ConfigRecommendStore.find("750", ctx)!!
        // gpuKey is the normalised GPU name; configs is the count of configurations recorded for
        // it.
        assertEquals("Adreno 750" to 126, adreno.gpuKey to adreno.configs)
        // Each combo entry is a (setting, value) pair.
        assertEquals("driver" to "Turnip 24.1", adreno.top[0].combo[0])
        assertEquals(listOf("Adreno 7xx 推荐"), adreno.official.map { it.title })
        val mali = ConfigRecommendStore.find("Mali-G720", ctx)!!
        assertEquals("Mali-G720", mali.gpuKey)
        assertEquals(listOf("Mali 推荐"), mali.official.map { it.title })
        // An unknown Adreno number gives null rather than falling back to another Adreno entry.
        assertNull(ConfigRecommendStore.find("Adreno 999", ctx))
        assertNull(ConfigRecommendStore.find("unknown", ctx))
    }

    @Test fun newsFallsBackToOfflineAsset() {
        // Clearing first makes loadNews fetch again instead of returning an earlier result.
        NewsRepository.clearCache()
        val news = runBlocking { NewsRepository.loadNews(ctx) }
        assertEquals(listOf("n3", "n2", "n1"), news.map { it.id })
        // lastSource reports where the last load came from; "assets" is the bundled offline copy.
        assertEquals("assets", NewsRepository.lastSource())
        // categoryLabel is the display text for the news item's category.
        assertEquals("驱动组件", news.last().categoryLabel)
    }

    @Test fun deviceTabShowsSocDataOrNoData() {
        // The activity is only a holder for deviceInfo; get() does not run its lifecycle.
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()
        activity.deviceInfo.value = DeviceInfo("14 (SDK 34)", "12 GB", "Adreno (TM) 750", "7xx", "750", GpuVendor.ADRENO,
            "Xiaomi", "23127PN0CC", "Snapdragon 8 Gen 3")
        compose.setContent { ProvideAppLanguage(AppLanguage.ENGLISH) { DeviceScreen(activity) } }
        compose.onNodeWithText("SoC: Snapdragon 8 Gen 3").assertExists()
        compose.onNodeWithText("AnTuTu: 2050000 (CPU 440000, GPU 870000)").assertExists()
        // The screen has one scrollable list, and the items below are reached through it.
        val list = compose.onNode(hasScrollAction())
        for (text in listOf("Winlator: 流畅 — DX9-DX11 游戏", "8 cores, up to 3.3 GHz", "Process: TSMC N4P 4nm",
            "Settings for Adreno 750 (126 configs)", "Vulkan info", "[生态] DXVK 2.4 发布")) {
            // Sections can appear after the first frame, so each scroll is retried for up to 5
            // seconds; runCatching turns a not-yet-present node into a retry.
            compose.waitUntil(5000) { runCatching { list.performScrollToNode(hasText(text)) }.isSuccess }
        }
        // Replacing deviceInfo recomposes the screen for an unknown SoC.
        activity.deviceInfo.value = DeviceInfo("14 (SDK 34)", "4 GB", "unknown", "unknown", "unknown", GpuVendor.UNKNOWN,
            "Acme", "X1", "Unisoc T820")
        list.performScrollToNode(hasText("SoC: Unisoc T820"))
        compose.onNodeWithText("No benchmark data for this SoC").assertExists()
        // With no spec data there is no "SoC spec" card at all.
        compose.onAllNodesWithText("SoC spec").assertCountEquals(0)
    }
}
