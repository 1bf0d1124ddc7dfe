/*
 * Loads a table of SoC specs from a bundled JSON asset once and keeps it in memory for later
 * calls. Lookups normalize both the query and every key. They try exact equality first, then a
 * substring match.
 */
package com.privazo.app

import android.content.Context
import org.json.JSONObject

/** 从 assets/bench/soc_specs.json 懒加载 SoC 规格库。 */
object SocSpecStore {

    /**
     * Set on the first load call even when parsing fails, so a broken asset yields a cached empty
     * map and is not read again.
     */
    private var cache: Map<String, SocSpec>? = null

    private fun load(context: Context): Map<String, SocSpec> {
        cache?.let { return it }
        // Any exception inside this block, such as a missing file, a missing "socs" object or one
        // non-object entry, discards the whole map and leaves it empty.
        val result = runCatching {
            val raw = context.assets.open("bench/soc_specs.json")
                .bufferedReader().use { it.readText() }
            val obj = JSONObject(raw)
            val socs = obj.getJSONObject("socs")
            val map = mutableMapOf<String, SocSpec>()
            socs.names()?.let { names ->
                for (i in 0 until names.length()) {
                    val name = names.getString(i)
                    val s = socs.getJSONObject(name)
                    // 跳过缺少 cpu_summary 的条目
                    if (!s.has("cpu_summary")) continue
                    // Missing numeric fields become 0 and NaN, and missing score fields become
                    // empty strings.
                    map[name] = SocSpec(
                        cpuSummary = s.getString("cpu_summary"),
                        totalCores = s.optInt("total_cores"),
                        maxFreqGhz = s.optDouble("max_freq_ghz"),
                        cpuScore = s.optString("cpu_score"),
                        gpuScore = s.optString("gpu_score"),
                        totalScore = s.optString("total_score"),
                    )
                }
            }
            map
        }.getOrDefault(emptyMap())
        cache = result
        return result
    }

    /** 模糊规范化：统一大小写和中文译名，便于跨语言匹配。 */
    private fun normalizeSoc(s: String): String {
        // Lowercasing comes first so the lowercase English names can match; e.g. "Snapdragon
        // 8-Gen_3" becomes "snapdragon8gen3", then "骁龙8gen3".
        return s.lowercase()
            .replace(" ", "")
            .replace("-", "")
            .replace("_", "")
            .replace("snapdragon", "骁龙")
            .replace("dimensity", "天玑")
            .replace("kirin", "麒麟")
            .replace("qualcomm", "高通")
    }

    /**
     * 查找 SoC 规格。两级匹配：
     * 1. 完全相等（规范化后）
     * 2. 字段包含（规范化后，要求长度 >= 6 防止短串误匹配）
     */
    fun find(socName: String, context: Context): SocSpec? {
        if (socName.isBlank()) return null
        val target = normalizeSoc(socName)
        val map = load(context)

        // 精确匹配
        map.entries.firstOrNull { normalizeSoc(it.key) == target }?.let { return it.value }
        // 包含匹配（长度 >= 6 才用）
        if (target.length >= 6) {
            map.entries
                .firstOrNull { normalizeSoc(it.key).contains(target) }
                ?.let { return it.value }
        }
        return null
    }
}
