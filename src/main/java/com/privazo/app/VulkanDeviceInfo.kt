package com.privazo.app

import org.json.JSONObject

/** One physical device of a Vulkan info payload. */
data class VulkanDeviceInfo(
    val deviceName: String,
    val deviceType: String,
    val apiVersion: String,
    val driverVersion: String,
    val vendorId: Int,
    val deviceId: Int,
    val limits: Map<String, String>,
    val memoryHeaps: List<MemoryHeapInfo>,
    val memoryTypes: List<MemoryTypeInfo>,
    val queueFamilies: List<QueueFamilyInfo>,
    val extensions: List<ExtensionInfo>,
    val formats: List<FormatSupportInfo>,
) {
    companion object {
        fun fromJson(obj: JSONObject): VulkanDeviceInfo = TODO("#10")
    }
}
