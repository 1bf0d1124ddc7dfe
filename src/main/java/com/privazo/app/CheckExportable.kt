/*
 * Extracts the driver's .so for the given id and path, then records in exportFlags whether it
 * exports vkGetInstanceProcAddr.
 */
package com.privazo.app

import androidx.compose.runtime.MutableState
import java.io.File

suspend fun checkExportable(
    extractSoFor: (String, String) -> File?,
    id: String,
    filePath: String,
    exportFlags: MutableState<Map<String, Boolean>>
) {
    val so = extractSoFor(id, filePath)
    val exportable = DriverMetaParser.soExportsVkGetInstanceProcAddr(so)
    exportFlags.value = exportFlags.value + (id to exportable)
}
