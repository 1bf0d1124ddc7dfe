package com.privazo.app

import android.content.Context
import java.io.File

/** The driver .so that a downloaded package's meta.json names, extracted to the app's files. */
fun extractSoFor(context: Context, id: String, filePath: String): File? = TODO("#10")
