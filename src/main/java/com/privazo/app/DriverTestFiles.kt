package com.privazo.app

import android.content.Context

fun ensureTrailingSlash(path: String): String = TODO("#10")
fun stepLogTail(context: Context, resultId: String): String = TODO("#10")
