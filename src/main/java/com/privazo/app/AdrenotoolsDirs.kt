package com.privazo.app

import android.content.Context

/** (external tmp dir, internal hook lib dir) handed to the driver loader. */
fun adrenotoolsDirs(context: Context): Pair<String, String> = TODO("#10")
