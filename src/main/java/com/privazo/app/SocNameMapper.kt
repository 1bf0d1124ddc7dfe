/*
 * Turns SoC model codes into display names from a JSON asset and picks a name for the running
 * device. init loads the map once under a lock, and lookups return null until it has run;
 * getCurrentSocName calls it itself. Lookups try the exact key first, then a lowercased copy. The
 * device name falls back from Build values to a fixed GPU-number table.
 */
package com.privazo.app

import android.content.Context
import android.os.Build
import org.json.JSONObject

/**
 * 通用 SoC 型号 → 显示名 映射器.
 *
 * 数据库来自 soc_name_map.json, key 为型号代码 (如 SM8650),
 * value 为显示名 (如 Snapdragon 8 Gen 3).
 */
object SocNameMapper {

    /**
     * Volatile so that the unlocked check in init sees a map published by another thread.
     */
    @Volatile
    private var nameMap: Map<String, String>? = null

    /**
     * Stays null if loading fails. When two keys differ only by case, the first one read keeps its
     * value.
     */
    @Volatile
    private var lowerMap: Map<String, String>? = null

    /**
     * Keys are bare GPU model numbers such as "750", matched exactly after trimming.
     */
    private val gpuToSoc: Map<String, String> = mapOf(
        "618" to "Snapdragon 765G",
        "642" to "Snapdragon 690",
        "650" to "Snapdragon 865",
        "660" to "Snapdragon 888",
        "730" to "Snapdragon 8 Gen 1",
        "740" to "Snapdragon 8 Gen 2",
        "750" to "Snapdragon 8 Gen 3",
        "830" to "Snapdragon 8 Elite",
        "620" to "Snapdragon 750G"
    )

    fun init(context: Context) {
        // Fast path. The second check inside the lock stops two threads from both parsing the
        // asset.
        if (nameMap != null) return
        synchronized(this) {
            if (nameMap != null) return
            try {
                val json = context.assets.open("soc_name_map.json")
                    .bufferedReader().use { it.readText() }
                val obj = JSONObject(json)
                val map = HashMap<String, String>(obj.length())
                val lower = HashMap<String, String>(obj.length())
                for (key in obj.keys()) {
                    val value = obj.getString(key)
                    map[key] = value
                    lower.putIfAbsent(key.lowercase(), value)
                }
                nameMap = map
                lowerMap = lower
            } catch (e: Exception) {
                // An empty map marks init as done, so a failed load is never retried.
                nameMap = emptyMap()
            }
        }
    }

    fun lookup(soc: String): String? {
        nameMap?.get(soc)?.let { return it }
        return lowerMap?.get(soc.lowercase())
    }

    /**
     * 反向查询: 给定英文显示名 (如 "Snapdragon 8 Gen 3") 或型号 key, 返回
     * 从对应 key 中提取出的型号代码 (如 "SM8650"). 不区分大小写.
     * 没匹配返回 null.
     */
    fun lookupCode(englishName: String): String? {
        if (englishName.isBlank()) return null
        val needle = englishName.trim()
        val key = nameMap?.entries?.firstOrNull { (k, v) ->
            v.equals(needle, ignoreCase = true) || k.equals(needle, ignoreCase = true)
        }?.key
            ?: lowerMap?.entries?.firstOrNull { (k, v) ->
                v.equals(needle, ignoreCase = true) || k.equals(needle, ignoreCase = true)
            }?.key
            ?: return null
        // 模式: 形如 SM8650 / MT6895 / Kirin 9000 / 字母+2~4 位数字
        val codeRegex = Regex("(SM\\d{4}|MT\\d{4}|Kirin\\s*\\d+|[A-Z]\\d{2,4})", RegexOption.IGNORE_CASE)
        // For the key "SM8650", the first alternative matches and gives "SM8650". A key with no
        // letter followed by two or more digits gives null.
        val match = codeRegex.find(key) ?: return null
        return match.value.uppercase()
    }

    fun resolveByGpu(gpuModel: String): String? {
        if (gpuModel.isBlank() || gpuModel == "unknown") return null
        return gpuToSoc[gpuModel.trim()]
    }

    private fun isVendorOnly(name: String): Boolean {
        val lc = name.lowercase()
        return lc == "高通骁龙" || lc == "qcom" || lc == "qualcomm" ||
               lc == "联发科" || lc == "mediatek" || lc == "海思" || lc == "hisilicon"
    }

    fun getCurrentSocName(context: Context, gpuModel: String = ""): String {
        init(context)

        var socBuild = ""
        // If Build has no SOC field or its value is not a String, socBuild stays empty and only
        // HARDWARE is looked up.
        try {
            val f = Build::class.java.getField("SOC")
            val v = f.get(null)
            if (v is String) socBuild = v
        } catch (ignored: Exception) {}

        val hardware = Build.HARDWARE

        val resolvedSoc: String? = if (socBuild.isNotEmpty()) lookup(socBuild) else null
        val resolvedHw: String? = if (hardware.isNotEmpty()) lookup(hardware) else null
        val firstResolved = listOfNotNull(resolvedSoc, resolvedHw).firstOrNull()

        // A vendor-only result such as "qualcomm" is not returned yet. With gpuModel "750", the
        // table yields "Snapdragon 8 Gen 3" instead.
        if (firstResolved != null && !isVendorOnly(firstResolved)) return firstResolved

        resolveByGpu(gpuModel)?.let { return it }

        // Without a GPU match, fall back to the vendor name, then the raw Build strings, then a
        // fixed placeholder.
        if (firstResolved != null) return firstResolved
        if (socBuild.isNotEmpty()) return socBuild
        if (hardware.isNotEmpty()) return hardware
        return "未知"
    }
}
