/*
 * Turns the community components.json text into RuntimeComponent values, one per array entry in
 * source order. parse builds each component and hands the volumes and steps arrays to the two
 * helpers. Absent optional fields become empty strings, zero sizes or empty lists rather than
 * errors.
 */
package com.privazo.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * 解析社区 components.json：
 * {"components":[{"name","description","provider","category","status","volumes":[...],
 *   "steps":[{"action","fileName","url","arguments","checksum","size","rename","dll","forArch"}],
 *   "primaryFile":{"fileName","url","size","checksum","arch"}}]}
 * category 按枚举名匹配（不区分大小写），未知归入 OTHER。
 */
object RuntimeLibraryParser {
    fun parse(json: String): List<RuntimeComponent> {
        // A body without a components array yields an empty list; text that isn't a JSON object
        // makes the JSONObject constructor throw.
        val arr = JSONObject(json).optJSONArray("components") ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // A missing category reads as an empty string, which matches no enum name and so lands
            // in OTHER; "dotnet" matches DOTNET.
            val category = o.optString("category")
            RuntimeComponent(
                name = o.optString("name"),
                description = o.optString("description"),
                provider = o.optString("provider"),
                category = RuntimeCategory.entries.firstOrNull { it.name.equals(category, ignoreCase = true) }
                    ?: RuntimeCategory.OTHER,
                status = o.optString("status"),
                volumes = strings(o.optJSONArray("volumes")),
                steps = steps(o.optJSONArray("steps")),
                primaryFile = o.optJSONObject("primaryFile")?.let {
                    // A primaryFile key that is absent or not an object leaves primaryFile null.
                    RuntimeFile(it.optString("fileName"), it.optString("url"), it.optLong("size"), it.optString("checksum"), it.optString("arch"))
                },
            )
        }
    }

    private fun strings(arr: JSONArray?): List<String> =
        if (arr == null) emptyList() else (0 until arr.length()).map { arr.optString(it) }

    /**
     * Fields are passed by position, so their order must stay in step with RuntimeStep's
     * constructor.
     */
    private fun steps(arr: JSONArray?): List<RuntimeStep> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).map { i ->
            val s = arr.getJSONObject(i)
            RuntimeStep(
                s.optString("action"), s.optString("fileName"), s.optString("url"),
                s.optString("arguments"), s.optString("checksum"), s.optLong("size"),
                s.optString("rename"), s.optString("dll"), s.optString("forArch"),
            )
        }
    }
}
