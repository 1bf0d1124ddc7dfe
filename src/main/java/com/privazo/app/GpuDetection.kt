package com.privazo.app

import android.content.Context

fun getGpuRenderer(): String = TODO("#4")
fun detectGpuModel(renderer: String): String = TODO("#4")
fun detectAdrenoSeries(renderer: String): String = TODO("#4")
fun detectGpuVendor(renderer: String): GpuVendor = TODO("#4")
fun getTotalRam(context: Context): String = TODO("#4")
