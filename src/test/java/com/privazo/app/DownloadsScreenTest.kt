/*
 * Drives the downloads screen under Robolectric. A driver zip is written to the app's external
 * drivers folder, and an in-flight download is registered and advanced through DownloadsManager. A
 * ComponentActivity then hosts DownloadsScreen, and the test checks the progress row and opens the
 * package info dialog. It then pauses and cancels the download and deletes the package through its
 * confirmation dialog, checking the file is gone from disk.
 */
package com.privazo.app

import android.content.Context
import android.net.Uri
import android.os.Environment
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadsScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun showsActiveAndCompletedDownloadsAndDeletes() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        SettingsManager.init(ctx)
        val dir = File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "drivers")
        // The zip holds meta.json plus the library TEST_META names, so scanExistingFiles treats it
        // as a driver package; pkg is kept to check the file on disk after deleting.
        val pkg = writeZip(File(dir, "turnip.zip"), "meta.json" to TEST_META.toByteArray(), "libvulkan_test.so" to ByteArray(4))
        DownloadsManager.startDownload("busy.bin", "https://x/busy.bin", Uri.fromFile(File(dir, "busy.bin")).toString(), false, "drivers")
        // markDownloadingWithTotal suspends, hence runBlocking. With total 1000 and progress 500
        // the row reads 500 B / 1.00 kB, so 1000 bytes display as 1.00 kB.
        runBlocking { markDownloadingWithTotal("busy.bin", 1000) }
        DownloadsManager.updateProgress("busy.bin", 500)
        DownloadsManager.scanExistingFiles(ctx)
        // MainActivity is only constructed, never launched; DownloadsScreen just receives it as
        // its argument.
        val activity = MainActivity()
        // ComponentActivity is not in the manifest, so Robolectric starts it instead of the compose rule.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { ProvideAppLanguage(AppLanguage.ENGLISH) { DownloadsScreen(activity) } }

        at("busy.bin").assertExists()
        at("Downloading · 500 B / 1.00 kB").assertExists()
        at("turnip.zip").assertExists()
        // The driver package is recognised by its meta.json.
        compose.waitUntil(5_000) { runCatching { at("Test export") }.isSuccess }
        at("Info").performClick()
        compose.onNodeWithText("Name: Test Driver").assertExists()
        compose.onNodeWithText("Library: libvulkan_test.so").assertExists()
        compose.onNodeWithText("Close").performClick()

        at("Pause").performClick()
        at("Resume").assertExists()
        at("Cancel").performClick()
        // Cancelled is matched only inside the busy.bin row, so cancelled rows from other tests
        // can't satisfy it.
        at(hasText("Cancelled") and hasParent(hasAnyChild(hasText("busy.bin")))).assertExists()

        at("Delete").performClick()
        compose.onNodeWithText("Delete turnip.zip?").assertExists()
        // The row's own Delete button still matches the text, so the dialog's button is singled
        // out by its dialog ancestor.
        compose.onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()
        compose.onNodeWithText("turnip.zip").assertDoesNotExist()
        assertFalse(pkg.exists())
    }

    // Downloads of other tests stay in DownloadsManager, so the list is scrolled to each row first.
    private fun at(text: String) = at(hasText(text))
    /**
     * performScrollToNode fails when no node matches, so at() throws for absent text; the
     * waitUntil above relies on that through runCatching.
     */
    private fun at(m: SemanticsMatcher) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(m).let { compose.onNode(m) }
}
