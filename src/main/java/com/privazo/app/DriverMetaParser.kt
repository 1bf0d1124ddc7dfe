package com.privazo.app

import android.content.Context
import java.io.File

object DriverMetaParser {
    data class DriverMeta(val name: String)
    fun parse(context: Context, path: String): DriverMeta? = TODO("#5")
    fun soExportsVkGetInstanceProcAddr(file: File?): Boolean = TODO("#5")
}
