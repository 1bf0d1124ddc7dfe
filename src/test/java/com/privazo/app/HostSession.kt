/*
 * Turns stdin into user actions on a live MainActivity under Robolectric. drive() applies host
 * properties, launches the activity and settles. It then loops over command lines and prints the
 * on-screen text after each, so one command's output is always followed by "----". tap, type,
 * back, restart, wait and shot act through the compose rule or the activity. pump advances the
 * main looper and compose clock in 16 ms frames and starts any services the app requested, keeping
 * one ServiceController per service class across commands.
 */
package com.privazo.app

import android.app.Application
import android.app.Service
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * Not a test: the session HostRunner hands to JUnitCore. Launches MainActivity under Robolectric and
 * runs the commands read from standard input (tap TEXT [#N], type TEXT, back, restart, wait MS, shot FILE.png, quit),
 * printing the text on screen after launch and after each command. Services the app starts are
 * created and started as Android would.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = [35], qualifiers = "w400dp-h800dp-xhdpi")
class HostSession {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * One controller per service class, so repeated starts reach the same instance until it stops
     * itself.
     */
    private val services = mutableMapOf<Class<*>, ServiceController<Service>>()
    /**
     * Increases with each start command, giving each one a distinct start id as Android does.
     */
    private var startId = 0
    private var toasts = 0

    @Test fun drive() {
        SettingsManager.init(app)
        // Applied before launch so the node and Build values are in place when MainActivity first
        // reads them.
        System.getProperty("host.node")?.let { SettingsManager.customNode = it }
        System.getProperty("host.hardware")?.let { ShadowBuild.setHardware(it) }
        System.getProperty("host.brand")?.let { ShadowBuild.setBrand(it); ShadowBuild.setManufacturer(it) }
        System.getProperty("host.model")?.let { ShadowBuild.setModel(it) }
        lateinit var activity: MainActivity
        // Rebinds `activity` on each launch, so "back" and "shot" act on the current instance
        // after a restart.
        fun launch() = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        var scenario = launch()
        settle()
        val input = System.`in`.bufferedReader()
        while (true) {
            // End of input ends the session the same way "quit" does.
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            // The argument is everything after the first space: "tap Save #2" gives the command
            // "tap" and the argument "Save #2".
            val arg = line.substringAfter(' ', "").trim()
            println("> $line")
            try {
                when (line.substringBefore(' ')) {
                    "quit" -> break
                    "tap" -> tap(arg)
                    "type" -> (first(isFocused() and hasSetTextAction()) ?: first(hasSetTextAction())
                        ?: error("no text field")).performTextInput(arg)
                    "back" -> activity.onBackPressedDispatcher.onBackPressed()
                    // Closing and reopening the app: a new MainActivity on the same app data.
                    "restart" -> { scenario.close(); scenario = launch() }
                    "wait" -> pump(arg.toLong())
                    "shot" -> shot(activity, File(arg))
                    else -> println("! commands: tap TEXT [#N], type TEXT, back, restart, wait MS, shot FILE.png, quit")
                }
            } catch (e: Throwable) {
                // A failing command prints only the first line of its error, and the loop
                // continues with the next command.
                println("! ${e.toString().lines().first()}")
            }
            // Runs after every command, including failed ones, so the printed screen always
            // reflects the current state.
            settle()
        }
    }

    /**
     * Returns null rather than failing when nothing matches. Unmerged so that child texts inside
     * clickable rows are matched one by one.
     */
    private fun first(m: SemanticsMatcher): SemanticsNodeInteraction? =
        compose.onAllNodes(m, useUnmergedTree = true).let { if (it.fetchSemanticsNodes().isEmpty()) null else it[0] }

    /** Taps the [arg]'s text, or with "TEXT #N" the N-th (screen order) of the nodes that show it. */
    private fun tap(arg: String) {
        // "Save #2" → text "Save", n=2. Text without a trailing "#digits" is used whole with n=1.
        val (text, n) = Regex("(.+?)\\s+#(\\d+)").matchEntire(arg)?.destructured?.let { (t, i) -> t to i.toInt() } ?: (arg to 1)
        // While a dialog is open a person can touch only the dialog.
        val reachable = if (first(isDialog()) == null) SemanticsMatcher("on screen") { true } else hasAnyAncestor(isDialog())
        val shows = hasText(text, substring = true, ignoreCase = true) and reachable
        // Like a person scrolling: a lazy list composes only what is on screen, so scroll it to the text first.
        if (first(shows) == null) {
            // The lists are looked up again for each index, because scrolling one can recompose
            // the tree. Lists that lack the text fail, and runCatching skips them.
            compose.onAllNodes(hasScrollToNodeAction() and reachable, useUnmergedTree = true).fetchSemanticsNodes().indices.forEach { i ->
                runCatching { compose.onAllNodes(hasScrollToNodeAction() and reachable, useUnmergedTree = true)[i].performScrollToNode(shows) }
            }
        }
        // Tried in order: exact text, then case-insensitive substring, then content description.
        // The first kind that matches anything is used.
        val found = listOf(hasText(text) and reachable, shows, hasContentDescription(text, substring = true, ignoreCase = true) and reachable)
            .map { compose.onAllNodes(it, useUnmergedTree = true) }.firstOrNull { it.fetchSemanticsNodes().isNotEmpty() }
            ?: error("nothing shows \"$text\"")
        val nodes = found.fetchSemanticsNodes()
        // Nodes are ordered top to bottom, then left to right. n is 1-based, so #1 is the topmost
        // match.
        val i = nodes.indices.sortedWith(compareBy({ nodes[it].positionInRoot.y }, { nodes[it].positionInRoot.x })).getOrNull(n - 1)
            ?: error("${nodes.size} show \"$text\", no #$n")
        // Not every node sits in a scrollable container, so a failed scroll is ignored and the
        // click still happens.
        runCatching { found[i].performScrollTo() }
        found[i].performClick()
    }

    /** Lets the app run for [ms] of real time: main looper, compose clock, started services. */
    private fun pump(ms: Long) {
        // do/while runs at least one frame, so "wait 0" still advances by 16 ms.
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            compose.mainClock.advanceTimeBy(16)
            startServices()
            // Real sleeping lets background threads such as network calls progress between frames.
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
    }

    @Suppress("UNCHECKED_CAST")
    private fun startServices() {
        while (true) {
            // Drains every pending start request, including ones made by services started in this
            // same loop.
            val intent = shadowOf(app).nextStartedService ?: return
            val cls = Class.forName(intent.component!!.className) as Class<Service>
            // A service that stopped itself gets a new controller and is created again, as Android
            // would do.
            val c = services[cls]?.takeUnless { shadowOf(it.get()).isStoppedBySelf }
                ?: Robolectric.buildService(cls, intent).create().also { services[cls] = it }
            c.withIntent(intent).startCommand(0, ++startId)
        }
    }

    /** Runs pending work, then prints every Text of the semantics tree (unmerged), one a line. */
    private fun settle() {
        try {
            // Gives the app 100 ms of frames before idling; a crash here is reported, and the
            // screen is still printed.
            pump(100)
            compose.waitForIdle()
        } catch (e: Throwable) {
            println("! app error: ${e.toString().lines().first()}")
            e.printStackTrace()
        }
        fun walk(n: SemanticsNode) {
            // Newlines are replaced so each text node stays on one output line. Editable text is
            // shown in brackets to set it apart.
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text.replace("\n", " ⏎ ")) }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[${it.text}]") }
            n.children.forEach(::walk)
        }
        runCatching { compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk) }
        // Toasts are counted so each one is printed only once, after the command that showed it.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount()
            println("(toast) ${ShadowToast.getTextOfLatestToast()}")
        }
        // Separator that marks the end of one screen dump for whoever reads stdout.
        println("----")
        System.out.flush()
    }

    private fun shot(activity: MainActivity, file: File) {
        val root = activity.window.decorView
        // Bitmap.createBitmap rejects zero sizes, so a view not yet laid out still yields a 1×1
        // image.
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("(saved ${file.path}, ${bmp.width}x${bmp.height})")
    }
}
