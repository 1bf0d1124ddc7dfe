/*
 * Finds an offline Winlator configuration recommendation for a GPU model from a bundled JSON
 * asset. load parses the asset once into cache; find normalizes the model, picks the Mali or
 * general combo table, takes the first matching key, and combines that entry's parseCombos result
 * with parseOfficial recipes of the same GPU family.
 */
package com.privazo.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * 离线 GPU→Winlator 配置推荐（winlator-recipes.json）。
 * 从 gpu_combos / mali_combos（Mali）取数。
 * 单例 + 懒加载；资产缺失返回 null。
 */
object ConfigRecommendStore {

    /**
     * Shared parsed asset; stays null until a read succeeds.
     */
    private var cache: JSONObject? = null

    private fun load(ctx: Context): JSONObject? {
        // A failed read leaves cache null, so each later call retries the asset.
        cache?.let { return it }
        // A missing asset or malformed JSON is caught here and becomes null.
        val obj = runCatching {
            ctx.assets.open("winlator-recipes.json").bufferedReader().use { it.readText() }
                .let { JSONObject(it) }
        }.getOrNull()
        cache = obj
        return obj
    }

    private fun parseOfficial(arr: JSONArray?): List<OfficialRecipe> {
        if (arr == null) return emptyList()
        val out = ArrayList<OfficialRecipe>()
        for (i in 0 until arr.length()) {
            // Each element must be an object; missing fields become empty strings.
            val o = arr.getJSONObject(i)
            val settings = ArrayList<Pair<String, String>>()
            o.optJSONArray("settings")?.let { sa ->
                for (j in 0 until sa.length()) {
                    val s = sa.getJSONObject(j)
                    settings.add(s.optString("key") to s.optString("value"))
                }
            }
            val checks = ArrayList<String>()
            o.optJSONArray("checks")?.let { ca ->
                for (j in 0 until ca.length()) checks.add(ca.getJSONObject(j).optString("title"))
            }
            out.add(OfficialRecipe(o.optString("title"), o.optString("summary"), settings, checks))
        }
        return out
    }

    private fun parseCombos(arr: JSONArray?): List<ConfigCombo> {
        if (arr == null) return emptyList()
        val out = ArrayList<ConfigCombo>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val combo = ArrayList<Pair<String, String>>()
            o.optJSONArray("combo")?.let { ca ->
                for (j in 0 until ca.length()) {
                    val pair = ca.getJSONArray(j)
                    // Pairs shorter than two are skipped, and extra elements are ignored.
                    if (pair.length() >= 2) combo.add(pair.getString(0) to pair.getString(1))
                }
            }
            // A missing count gives 0 and a missing share gives NaN.
            out.add(ConfigCombo(combo, o.optInt("count"), o.optDouble("share")))
        }
        return out
    }

    /**
     * 查 GPU 型号推荐。逐条比对：条目含型号数字，或条目与型号互相包含，取第一个命中。
     * unknown / 无数据返回 null。
     */
    fun find(gpuModel: String, ctx: Context): GpuConfigRecommend? {
        val data = load(ctx) ?: return null
        if (gpuModel.isBlank() || gpuModel == "unknown") return null
        // Lowercase with spaces removed, so "Adreno 830" becomes "adreno830".
        val key = gpuModel.lowercase().replace(" ", "")
        // Mali 走 mali_combos，其余走 gpu_combos
        val isMali = key.contains("mali")
        val combos: JSONObject = if (isMali) {
            data.optJSONObject("mali_combos") ?: return null
        } else {
            data.optJSONObject("gpu_combos") ?: return null
        }
        if (combos.length() == 0) return null

        // 数字尾（"adreno830"/"830" → "830"；mali 同样抓型号数字）
        val num = Regex("(?:adreno|g)?(\\d{3,4})").find(key)?.groupValues?.get(1)
            ?: Regex("g(\\d{2,3})").find(key)?.groupValues?.get(1)  // Mali "Mali-G78"→"78"

        // num comes from the regexes above: "adreno830" gives "830" from the first one; "mali-g78"
        // has no three-digit run, so the fallback gives "78".
        val keys = combos.names()
        var matchedKey: String? = null
        var matchedEntry: JSONObject? = null
        if (keys != null) {
            for (i in 0 until keys.length()) {
                val k = keys.getString(i)
                val kl = k.lowercase().replace(" ", "")
                // 条目含型号数字 或 条目与型号互相包含
                if (num != null && kl.contains(num)) { matchedKey = k; matchedEntry = combos.getJSONObject(k); break }
                // Otherwise a key matches if either normalized string contains the other.
                if (key.contains(kl) || kl.contains(key)) { matchedKey = k; matchedEntry = combos.getJSONObject(k); break }
            }
        }
        if (matchedKey == null || matchedEntry == null) return null

        // The recipe family follows the matched key's prefix, and titles are filtered
        // case-sensitively for "Mali" or "Adreno".
        val isMaliRecipe = matchedKey.startsWith("Mali", ignoreCase = true)
        val recipes = parseOfficial(data.optJSONArray("official_recipes"))
            .filter { if (isMaliRecipe) it.title.contains("Mali") else it.title.contains("Adreno") }

        return GpuConfigRecommend(matchedKey, matchedEntry.optInt("configs"), parseCombos(matchedEntry.optJSONArray("top")), recipes)
    }
}
