package com.privazo.app

/**
 * 读取手机自身的 Vulkan 信息 payload。
 */
fun collectDeviceVulkanInfo(): VulkanInfoPayload {
    // Queries the device's own system Vulkan driver through the native bridge.
    return NativeVulkanBridge.collectSystemVulkanInfo()
}
