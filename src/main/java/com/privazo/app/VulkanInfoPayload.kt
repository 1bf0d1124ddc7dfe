package com.privazo.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * Vulkan information payload parsed from JSON.
 *
 * A failure payload carries `success = false` with `errorCode` and `errorMessage`;
 * the device-list fields may then be empty.
 */
data class VulkanInfoPayload(
    /** Value of the `success` field. */
    val success: Boolean,

    /** Machine-readable error code, null when absent or empty. */
    val errorCode: String?,

    /** Human-readable error message, null when absent or empty. */
    val errorMessage: String?,

    /** Vulkan loader string. */
    val loader: String,

    /** Number of instance-level extensions reported. */
    val instanceExtCount: Int,

    /** List of instance extensions. Each: {"name": String, "specVersion": Int}. */
    val instanceExtensions: List<ExtensionInfo>,

    /** Number of GPU devices found. */
    val deviceCount: Int,

    /** List of enumerated devices. */
    val devices: List<VulkanDeviceInfo>
) {
    companion object {
        /** Parse a JSON string into a [VulkanInfoPayload]. Falls back to an error object on malformed input. */
        fun fromJson(json: String): VulkanInfoPayload {
            return try {
                val obj = JSONObject(json)

                val deviceList = mutableListOf<VulkanDeviceInfo>()
                // A missing or non-array `devices` field yields an empty list instead of an error.
                val devicesArr: JSONArray? = obj.optJSONArray("devices")
                if (devicesArr != null) {
                    for (i in 0 until devicesArr.length()) {
                        deviceList.add(VulkanDeviceInfo.fromJson(devicesArr.getJSONObject(i)))
                    }
                }

                val extList = mutableListOf<ExtensionInfo>()
                val extArr: JSONArray? = obj.optJSONArray("instanceExtensions")
                if (extArr != null) {
                    for (i in 0 until extArr.length()) {
                        // getJSONObject throws when an element is not an object, so a single
                        // non-object entry makes the whole call return the JSON_PARSE_ERROR
                        // payload.
                        val extObj = extArr.getJSONObject(i)
                        extList.add(
                            ExtensionInfo(
                                name = extObj.optString("name", ""),
                                specVersion = extObj.optInt("specVersion", 0)
                            )
                        )
                    }
                }

                // The counts are read from their own fields and never checked against the list
                // sizes, so deviceCount can differ from devices.size. A missing `success` field
                // reads as false.
                VulkanInfoPayload(
                    success = obj.optBoolean("success", false),
                    errorCode = obj.optString("errorCode", "").takeIf { it.isNotEmpty() },
                    errorMessage = obj.optString("errorMessage", "").takeIf { it.isNotEmpty() },
                    loader = obj.optString("loader", ""),
                    instanceExtCount = obj.optInt("instanceExtCount", 0),
                    instanceExtensions = extList,
                    deviceCount = obj.optInt("deviceCount", 0),
                    devices = deviceList
                )
            } catch (e: Exception) {
                // Any exception thrown while parsing or building the lists ends up here, so one
                // bad entry discards the whole payload rather than only that entry.
                VulkanInfoPayload(
                    success = false,
                    errorCode = "JSON_PARSE_ERROR",
                    errorMessage = e.message ?: "unknown",
                    loader = "",
                    instanceExtCount = 0,
                    instanceExtensions = emptyList(),
                    deviceCount = 0,
                    devices = emptyList()
                )
            }
        }
    }
}
