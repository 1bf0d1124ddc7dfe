/*
 * Turns one entry of a native Vulkan info JSON payload into a typed device record. fromJson reads
 * the scalar fields directly, copies `limits` into a string map, and builds every list through the
 * private objects helper, passing it a lambda that reads one element. Only those lambdas check
 * element fields, so one bad element aborts the whole device rather than being skipped.
 */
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
    /**
     * Parsing lives here so callers build a device only from a JSONObject, with no separate parser
     * type.
     */
    companion object {
        /**
         * Reads one entry of the native `devices` array. deviceName, apiVersion and every list
         * element's numbers are required: a missing or mistyped one throws, and
         * VulkanInfoPayload.fromJson turns that into its JSON_PARSE_ERROR payload. A missing list
         * or `limits` reads as empty.
         */
        fun fromJson(obj: JSONObject): VulkanDeviceInfo {
            // optJSONObject gives null when `limits` is absent or not an object, and the safe
            // calls below then leave the map empty.
            val limitsObj = obj.optJSONObject("limits")
            val limits = mutableMapOf<String, String>()
            // Each value is kept as its text form whatever its JSON type, so 4096 becomes "4096"
            // and true becomes "true"; keys come in the order keys() yields them.
            limitsObj?.keys()?.forEach { key -> limits[key] = limitsObj.get(key).toString() }
            return VulkanDeviceInfo(
                deviceName = obj.getString("deviceName"),
                deviceType = obj.optString("deviceType", ""),
                apiVersion = obj.getString("apiVersion"),
                driverVersion = obj.optString("driverVersion", ""),
                vendorId = obj.optInt("vendorId", 0),
                deviceId = obj.optInt("deviceId", 0),
                limits = limits,
                memoryHeaps = objects(obj, "memoryHeaps") {
                    // size is read as a Long, so byte counts past Int's range, such as 8589934592,
                    // are kept whole.
                    MemoryHeapInfo(it.getLong("size"), it.optString("flags", ""))
                },
                memoryTypes = objects(obj, "memoryTypes") {
                    // heapIndex is required and read as an Int, while propertyFlags defaults to an
                    // empty string.
                    MemoryTypeInfo(it.optString("propertyFlags", ""), it.getInt("heapIndex"))
                },
                queueFamilies = objects(obj, "queueFamilies") { q ->
                    val g = q.optJSONArray("minImageTransferGranularity")
                    // A missing granularity array gives an empty list; a present one is read index
                    // by index with getInt, so a non-numeric element throws.
                    QueueFamilyInfo(
                        queueFlags = q.optString("queueFlags", ""),
                        queueCount = q.getInt("queueCount"),
                        timestampValidBits = q.optInt("timestampValidBits", 0),
                        minImageTransferGranularity = if (g == null) emptyList() else List(g.length()) { g.getInt(it) }
                    )
                },
                extensions = objects(obj, "extensions") { ExtensionInfo(it.getString("name"), it.optInt("specVersion", 0)) },
                formats = objects(obj, "formats") {
                    // The format name is required; each tiling and buffer feature mask defaults to
                    // 0 when absent.
                    FormatSupportInfo(
                        format = it.getString("format"),
                        linearTilingFeatures = it.optLong("linearTilingFeatures", 0),
                        optimalTilingFeatures = it.optLong("optimalTilingFeatures", 0),
                        bufferFeatures = it.optLong("bufferFeatures", 0)
                    )
                },
            )
        }

        /** Each object of the array at [key]; getJSONObject throws on a non-object element. */
        private fun <T> objects(obj: JSONObject, key: String, read: (JSONObject) -> T): List<T> {
            // optJSONArray gives null for a missing key or a non-array value, and both read as an
            // empty list.
            val arr = obj.optJSONArray(key) ?: return emptyList()
            // Elements keep their array order, because List(n) calls read for indices 0 through
            // n-1 in turn.
            return List(arr.length()) { read(arr.getJSONObject(it)) }
        }
    }
}
