package com.privazo.app

import org.json.JSONObject

data class VulkanDeviceInfo(val deviceName: String) {
    companion object {
        fun fromJson(obj: JSONObject): VulkanDeviceInfo = TODO("#10")
    }
}
