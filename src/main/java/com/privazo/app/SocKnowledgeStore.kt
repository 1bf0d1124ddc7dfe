/*
 * Matches a device's SoC name and GPU model against knowledge-base entries. find builds normalised
 * candidate strings, and load reads the asset's entries with lowercased keys. The first entry with
 * a key of at least 5 characters contained in any candidate is returned. The first load result,
 * even an empty one, is reused by every later call.
 */
package com.privazo.app

import android.content.Context
import org.json.JSONObject

/**
 * SoC 知识库查询 (从 assets/soc_knowledge.json 加载, 懒加载 + 缓存).
 *
 * 匹配规则: SoC 名字/GPU 型号 → 归一化候选串; 第一个有 key (5 字符以上)
 * 作为子串出现在任一候选串里的条目即为命中.
 */
object SocKnowledgeStore {

    /** 每条: 小写化后的 keys + 条目. 加载失败时为空列表. */
    private var cache: List<Pair<List<String>, SocKnowledge>>? = null

    /**
     * Any failure while opening or parsing the asset yields an empty list, so find then returns
     * null for every input.
     */
    private fun load(context: Context): List<Pair<List<String>, SocKnowledge>> {
        cache?.let { return it }
        val result = runCatching {
            val json = context.assets.open("soc_knowledge.json").bufferedReader().use { it.readText() }
            val arr = JSONObject(json).getJSONArray("socs")
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    val keys = buildList {
                        val ka = o.optJSONArray("keys")
                        // An entry without a keys array gets an empty key list and can never
                        // match.
                        if (ka != null) for (j in 0 until ka.length()) add(ka.optString(j).lowercase())
                    }
                    add(keys to SocKnowledge(
                        name = o.optString("name"),
                        process = o.optString("process"),
                        cpu = o.optString("cpu"),
                        gpu = o.optString("gpu"),
                        gpuArch = o.optString("gpu_arch"),
                        score = o.optString("score"),
                        devices = o.optString("devices")
                    ))
                }
            }
        }.getOrDefault(emptyList())
        // The result is cached even when empty, so a failed load is not retried.
        cache = result
        return result
    }

    /** 拿到 SoC + GPU 型号后匹配知识库. 没命中返回 null.
     *
     * 归一化规则: 转小写, 去掉空格/"-"/"_", 再把英文厂商前缀
     * "snapdragon/dimensity/kirin/qualcomm" 换成中文"骁龙/天玑/麒麟/高通".
     */
    fun find(socName: String, gpuModel: String, context: Context): SocKnowledge? {
        // For example, "Dimensity-9000" becomes "dimensity9000" after lowercasing and stripping,
        // and then its vendor word is replaced.
        val candidates = buildList {
            if (socName.isNotBlank()) {
                val s = socName.lowercase()
                add(
                    s.replace(" ", "").replace("-", "").replace("_", "")
                        .replace("snapdragon", "骁龙")
                        .replace("dimensity", "天玑")
                        .replace("kirin", "麒麟")
                        .replace("qualcomm", "高通")
                )
            }
            // GPU 型号扩展成 adreno/mali 家族名
            if (gpuModel.isNotBlank() && gpuModel != "unknown") {
                // A GPU model "750" yields "adreno750" and "mali750". The model is not lowercased,
                // so it only matches a lowercased key if its own letters are already lowercase.
                add("adreno" + gpuModel)
                add("mali" + gpuModel)
            }
        }
        // Returning here skips reading the asset when both inputs are blank.
        if (candidates.isEmpty()) return null
        val db = load(context)
        // 命中规则: keys 中任一 (长度 ≥ 5) 子串出现在任一 candidate 里 → 返回第一个命中的条目.
        return db.firstOrNull { (keys, _) ->
            keys.any { k -> candidates.any { cand -> cand.contains(k) && k.length >= 5 } }
        }?.second
    }
}
