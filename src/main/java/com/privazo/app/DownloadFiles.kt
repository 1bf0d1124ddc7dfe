package com.privazo.app

import android.content.Context
import android.net.Uri

val forceFreshResume: MutableSet<String> get() = TODO("#5")
fun outputPath(uri: Uri): String = TODO("#5")
fun deletePartialOutput(context: Context, uri: Uri): Unit = TODO("#5")
fun deleteFile(context: Context, completed: DownloadsManager.CompletedDownload): Boolean = TODO("#5")
