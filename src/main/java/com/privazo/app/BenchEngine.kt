/*
 * Looks up benchmark data for the device's chip in bundled JSON assets and assembles it into one
 * result. resolve turns the SoC name, the GPU model and a SoC name derived from the GPU into
 * candidate keys, takes the first alias in bench_meta.json that overlaps one of them, and then
 * adds PC equivalents, emulator tiers, upgrade suggestions, same-chip devices, a generation line
 * and the device's own benchmark record. Each asset is parsed on first use and kept in a private
 * field of this object, so later calls skip the read. A failed parse leaves the field null, and
 * the read is tried again next time. driverVsPc is a separate entry point that matches measured
 * GPU fill bandwidth and compute against the PC GPU table in the same metadata file.
 */
package com.privazo.app

import android.content.Context
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

/**
 * Benchmark lookup engine.
 *
 * Reads the bench JSON files from assets (bench/bench_meta.json, bench/ludashi.json,
 * bench/device_bench.json, bench/antutu_soc.json, device_models.json) and caches them.
 *
 * Entry point:
 *  - [resolve] SoC + GPU model + Context → SocBenchInfo
 */
object BenchEngine {

    /**
     * Parsed bench_meta.json, shared by resolve and driverVsPc; it stays null until a parse
     * succeeds.
     */
    private var metaCache: JSONObject? = null
    private var ludashiCache: JSONObject? = null
    /**
     * Only the level1 array of antutu_soc.json, which is used for the generation line of one SoC
     * family.
     */
    private var antutuCache: JSONArray? = null
    /**
     * Holds only a successful device lookup. A miss leaves it null, so the next call scans the
     * asset again.
     */
    private var deviceBenchCache: DeviceBench? = null
    /**
     * Brand plus model string, built once and then reused for every later call.
     */
    private var marketingNameCache: String? = null

    private fun normalizeSoc(s: String): String {
        // Lowercasing and stripping spaces, hyphens and underscores lets differently written names
        // meet. For example, "Snapdragon 8 Gen-2" becomes "snapdragon8gen2" before its brand word
        // is swapped for the alias form.
        var r = s.lowercase()
        r = r.replace(" ", "").replace("-", "").replace("_", "")
        // Map English brand names to the Chinese names used in the alias keys.
        r = r.replace("snapdragon", "\u9a81\u9f99")
        r = r.replace("dimensity", "\u5929\u7391")
        r = r.replace("kirin", "\u9e92\u9e9f")
        r = r.replace("qualcomm", "\u9ad8\u901a")
        return r
    }

    private fun readAsset(ctx: Context, path: String): String =
        ctx.assets.open(path).bufferedReader(Charsets.UTF_8).use { it.readText() }

    /**
     * runCatching turns a missing asset or malformed JSON into null, so resolve and driverVsPc
     * return null instead of throwing.
     */
    private fun meta(ctx: Context): JSONObject? = metaCache ?: runCatching {
        JSONObject(readAsset(ctx, "bench/bench_meta.json"))
    }.getOrNull().also { metaCache = it }

    private fun ludashi(ctx: Context): JSONObject? = ludashiCache ?: runCatching {
        JSONObject(readAsset(ctx, "bench/ludashi.json"))
    }.getOrNull().also { ludashiCache = it }

    /**
     * Resolve a SoC name and GPU model into full bench info.
     * Candidates:
     *  1. normalized [socName]
     *  2. "adreno"/"mali" + [gpuModel]
     *  3. SoC name derived from the GPU model via SocNameMapper
     */
    fun resolve(socName: String, gpuModel: String, context: Context): SocBenchInfo? {
        // Without the metadata file or its aliases array, nothing can be matched, so the whole
        // lookup yields null.
        val meta = meta(context) ?: return null
        val aliases = meta.optJSONArray("aliases") ?: return null

        // Collect candidate keys; matched against normalized alias keys.
        val candidates = mutableListOf<String>()
        if (socName.isNotBlank()) candidates.add(normalizeSoc(socName))
        // The vendor is not checked here, so both GPU prefixes are tried. Alias matching then
        // decides which one, if any, hits.
        if (gpuModel.isNotBlank() && gpuModel != "unknown") {
            candidates.add("adreno$gpuModel")
            candidates.add("mali$gpuModel")
        }
        // This is called even when gpuModel is blank or "unknown"; a null result simply adds no
        // candidate.
        val byGpu = SocNameMapper.resolveByGpu(gpuModel)
        if (byGpu != null) candidates.add(normalizeSoc(byGpu))

        // Returning here keeps the symmetric contains check below from running with nothing to
        // compare.
        if (candidates.isEmpty()) return null

        // Find first alias whose any key is contained in any candidate (symmetric).
        var match: JSONObject? = null
        // Aliases are tried in array order, and within an alias its keys are tried in order, so
        // the first overlap wins even if a later alias would fit better.
        outer@ for (i in 0 until aliases.length()) {
            val a = aliases.getJSONObject(i)
            val akeys = a.optJSONArray("keys") ?: continue
            for (j in 0 until akeys.length()) {
                val ak = normalizeSoc(akeys.optString(j))
                // Containment is checked both ways, so "8gen2" as a key matches a longer candidate
                // and a short candidate matches a longer key.
                if (candidates.any { c -> c.contains(ak) || ak.contains(c) }) {
                    match = a
                    break@outer
                }
            }
        }
        val m = match ?: return null

        // The keys value is read back as a string and reparsed, and its first entry becomes the
        // name shown for the SoC.
        val keysArr = JSONArray(m.optString("keys"))
        val primaryKey = keysArr.optString(0) // human-readable SoC name

        // A default of -1 plus takeIf turns missing, zero and negative scores into null, so
        // callers never see placeholder numbers.
        val atTotal = m.optLong("antutu_total", -1L).takeIf { it > 0 }
        val atCpu = m.optLong("antutu_cpu", -1L).takeIf { it > 0 }
        val atGpu = m.optLong("antutu_gpu", -1L).takeIf { it > 0 }
        val ludashi = m.optLong("ludashi_score", -1L).takeIf { it > 0 }
        // A blank family falls back to a fixed label, which also becomes the key for the same-chip
        // and generation lookups.
        val family = m.optString("family").takeIf { it.isNotBlank() } ?: "\u5176\u4ed6"
        val year = m.optString("year")
        val pc = ludashi?.let { equivalentPc(it, context) }
        val gpuEquiv = m.optJSONObject("gpu_equiv")
        val tiers = emulatorTiers(atTotal, meta.optJSONObject("emulator_tiers"))
        val upgrade = atTotal?.let {
            // The brand is found in the raw primary key, not the normalized one. The Exynos check
            // is case-sensitive, and any other brand gives an empty string, which makes every
            // candidate count as cross-brand.
            val selfBrand = when {
                primaryKey.contains("\u9a81\u9f99") -> "\u9a81\u9f99"
                primaryKey.contains("\u5929\u7391") -> "\u5929\u7391"
                primaryKey.contains("Exynos") -> "Exynos"
                else -> ""
            }
            upgradeFrom(it, aliases, selfBrand)
        }
        val sameChip = sameChipDevices(family, meta.optJSONArray("same_chip_devices"))
        val gen = generation(family, aliases, primaryKey, context)
        val db = deviceBench(context)

        return SocBenchInfo(
            primaryKey,
            family,
            year,
            m.optString("antutu_name").takeIf { it.isNotBlank() },
            atTotal,
            atCpu,
            atGpu,
            m.optString("antutu_clusters").takeIf { it.isNotBlank() },
            ludashi,
            pc,
            gpuEquiv?.optString("name")?.takeIf { it.isNotBlank() },
            gpuEquiv?.optString("nvidia_name")?.takeIf { it.isNotBlank() },
            gpuEquiv?.optLong("score", -1L)?.takeIf { it > 0 },
            gpuEquiv?.optDouble("ratio", -1.0)?.takeIf { it > 0 },
            tiers,
            upgrade,
            sameChip,
            gen,
            db
        )
    }

    /** Returns the "Brand Model" marketing name (model falls back to Build.MODEL). */
    fun marketingName(context: Context): String {
        // Once the cache is set, Build and the asset are not read again for the rest of the
        // process.
        marketingNameCache?.let { return it }
        val model = runCatching { Build.MODEL }.getOrDefault("")
        val marketing = runCatching {
            val raw = readAsset(context, "device_models.json")
            val j = JSONObject(raw)
            val m = j.optJSONObject("models")
            // device_models.json maps Build.MODEL to a marketing name. A missing file, a missing
            // models object or a blank entry all lead to the raw model below.
            m?.optString(model)?.takeIf { it.isNotBlank() }
        }.getOrNull()
        val brand = runCatching { Build.BRAND }.getOrDefault("")
        val out = buildString {
            if (brand.isNotBlank()) append(brand)
            // The separator space is appended even when the brand is blank, so the result then
            // starts with a space.
            append(' ').append(marketing ?: model)
        }
        marketingNameCache = out
        return out
    }

    /**
     * Look up the device benchmark record by marketing name.
     * Returns null when no exact/fuzzy match found.
     */
    fun deviceBench(context: Context): DeviceBench? {
        deviceBenchCache?.let { return it }
        val data = runCatching {
            JSONObject(readAsset(context, "bench/device_bench.json")).optJSONArray("devices")
        }.getOrNull() ?: return null

        val mn = marketingName(context)
        if (mn.isBlank()) return null
        // Lowercasing and dropping spaces and hyphens lets "Brand X-12" and "brandx12" compare
        // equal.
        val norm = { s: String -> s.lowercase().replace(" ", "").replace("-", "") }
        val target = norm(mn)
        var hit: JSONObject? = null
        for (i in 0 until data.length()) {
            val e = data.getJSONObject(i)
            val name = e.optString("name")
            val en = norm(name)
            // An exact match ends the scan at once and overrides any fuzzy hit found earlier.
            if (en == target) {
                hit = e; break
            }
            // On fuzzy containment, the entry with the shortest normalized name is kept. For
            // target "brandx12", "brandx12pro" beats "brandx12ultra".
            if (en.contains(target) || target.contains(en)) {
                if (hit == null || norm(e.optString("name")).length < norm(hit.optString("name")).length) hit =
                    e
            }
        }
        val h = hit ?: return null
        // A matched entry without a positive total score is treated as no match and is not cached.
        val total = h.optLong("total_score", -1L).takeIf { it > 0 } ?: return null
        val res = DeviceBench(
            name = h.optString("name"),
            soc = h.optString("soc"),
            cpuScore = h.optLong("cpu_score", -1L).takeIf { it > 0 },
            gpuScore = h.optLong("gpu_score", -1L).takeIf { it > 0 },
            totalScore = total
        )
        deviceBenchCache = res
        return res
    }

    /**
     * This finds the desktop CPU and the desktop GPU whose scores lie closest to the phone's
     * ludashi score. For a score of 1,000,000, a CPU at 900,000 (diff 100,000) beats one at
     * 1,150,000 (diff 150,000). On ties, the earlier entry is kept.
     */
    private fun equivalentPc(score: Long, ctx: Context): PcEquiv? {
        val ld = ludashi(ctx) ?: return null
        val cpus = ld.optJSONArray("desktop_cpu") ?: return null
        val gpus = ld.optJSONArray("desktop_gpu") ?: return null
        var bestCpu: Pair<String, Long>? = null
        var bestCpuDiff = Long.MAX_VALUE
        for (i in 0 until cpus.length()) {
            val s = cpus.getJSONObject(i).optLong("score", -1L)
            // Entries with a missing or non-positive score are skipped, so they can never be
            // picked as nearest.
            if (s <= 0) continue
            val d = abs(s - score)
            if (d < bestCpuDiff) {
                bestCpuDiff = d; bestCpu = cpus.getJSONObject(i).optString("name") to s
            }
        }
        var bestGpu: Pair<String, Long>? = null
        var bestGpuDiff = Long.MAX_VALUE
        for (i in 0 until gpus.length()) {
            val s = gpus.getJSONObject(i).optLong("score", -1L)
            if (s <= 0) continue
            val d = abs(s - score)
            if (d < bestGpuDiff) {
                bestGpuDiff = d; bestGpu = gpus.getJSONObject(i).optString("name") to s
            }
        }
        // A PC equivalent is returned only if both lists yield a valid entry.
        val cpu = bestCpu ?: return null
        val gpu = bestGpu ?: return null
        return PcEquiv(cpu.first, cpu.second, gpu.first, gpu.second)
    }

    /**
     * Each tier object gives minimum AnTuTu totals for three levels, and the score takes the
     * highest level it reaches. With smooth 1,200,000 and playable 800,000, a score of 900,000
     * gets the second label, and anything below all three gets the last one.
     */
    private fun emulatorTiers(score: Long?, tiersObj: JSONObject?): List<EmulatorTier> {
        if (score == null) return emptyList()
        if (tiersObj == null) return emptyList()
        val out = mutableListOf<EmulatorTier>()
        // Known ids get a display name, and any other id is shown as it is.
        val nameMap = mapOf(
            "winlator" to "Winlator",
            "ns" to "Switch",
            "ps2" to "PS2",
            "gc_wii" to "NGC/Wii",
            "ds3ds" to "3DS",
            "psp" to "PSP"
        )
        val ids = tiersObj.keys()
        while (ids.hasNext()) {
            val id = ids.next()
            val t = tiersObj.optJSONObject(id) ?: continue
            val quality = when {
                // A missing threshold defaults to Long.MAX_VALUE, so that level is in effect
                // skipped.
                score >= t.optLong(
                    "smooth",
                    Long.MAX_VALUE
                ) -> "\u6d41\u7545"

                score >= t.optLong(
                    "playable",
                    Long.MAX_VALUE
                ) -> "\u53ef\u73a9"

                score >= t.optLong(
                    "heavy",
                    Long.MAX_VALUE
                ) -> "\u5403\u529b"

                else -> "\u4e0d\u5efa\u8bae"
            }
            out += EmulatorTier(id, nameMap[id] ?: id, quality, t.optString("note"))
        }
        // The order in the JSON object is not relied on; tiers are sorted by their id string.
        return out.sortedBy { it.id }
    }

    /**
     * Smart upgrade target: among benchmarked SoCs strictly above current:
     *  - same-brand candidate: gap in 15%–85% range
     *  - cross-brand candidate: gap in 15%–50% range (fallback)
     * Within each group the candidate with the smallest gap wins.
     */
    private fun upgradeFrom(
        score: Long,
        aliases: JSONArray,
        selfBrand: String
    ): UpgradeSuggestion? {
        // Every alias with a positive AnTuTu total is a possible upgrade, including the current
        // SoC. The current SoC then drops out because its score is not above its own.
        val all = mutableListOf<Pair<JSONObject, Long>>()
        for (i in 0 until aliases.length()) {
            val a = aliases.getJSONObject(i)
            val s = a.optLong("antutu_total", -1L).takeIf { it > 0 } ?: continue
            all += a to s
        }
        // Because the list is sorted by ascending score, the first candidate that passes a range
        // has the smallest gap. The strict less-than below keeps it over later ones with an equal
        // gap.
        val sorted = all.sortedBy { it.second }

        var sameBest: Pair<JSONObject, Long>? = null
        var crossBest: Pair<JSONObject, Long>? = null
        for ((a, s) in sorted) {
            if (s <= score) continue
            val diff = s - score
            // The gap is relative to the current score. At 1,000,000, a SoC at 1,300,000 has ratio
            // 0.3 and qualifies in either group, while one at 1,600,000 (0.6) qualifies only for
            // the same brand.
            val ratio = diff.toDouble() / score
            val primaryKey = JSONArray(a.optString("keys")).optString(0)
            val isSame = sameBrand(selfBrand, primaryKey)
            if (isSame) {
                if (ratio in 0.15..0.85) {
                    if (sameBest == null || diff < sameBest.second - score) sameBest = a to s
                }
            } else {
                if (ratio in 0.15..0.50) {
                    if (crossBest == null || diff < crossBest.second - score) crossBest = a to s
                }
            }
        }

        // A cross-brand pick becomes the main suggestion only when no same-brand candidate
        // qualifies, and then there is no secondary one.
        val pri = sameBest ?: crossBest ?: return null
        // The cross-brand pick is only a secondary suggestion when a same-brand one exists.
        val sec = if (sameBest != null) crossBest else null
        val priKey = JSONArray(pri.first.optString("keys")).optString(0)
        val priScore = pri.second
        // Integer conversion truncates the percentage, so 1,234,567 against 1,000,000 is reported
        // as a 23 percent gap.
        val priGap = ((pri.second - score).toDouble() / score * 100).toInt()

        val secKey = sec?.let { JSONArray(it.first.optString("keys")).optString(0) }
        val secScore = sec?.second
        val secGap = sec?.let {
            (((it.second - score).toDouble() / score) * 100).toInt()
        }

        return UpgradeSuggestion(priKey, priScore, priGap, secKey, secScore, secGap)
    }

    private fun sameBrand(self: String, target: String): Boolean {
        // A blank brand never counts as the same brand, so unrecognised chips only get cross-brand
        // suggestions.
        if (self.isBlank()) return false
        return target.contains(self)
    }

    /**
     * Only the first entry whose soc equals the family is used. A missing or empty devices list
     * there yields null, even if a later entry has the same family.
     */
    private fun sameChipDevices(family: String, arr: JSONArray?): List<SameChipDevice>? {
        if (arr == null) return null
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            if (o.optString("soc") != family) continue
            val devs = o.optJSONArray("devices") ?: return null
            val out = mutableListOf<SameChipDevice>()
            for (j in 0 until devs.length()) {
                val d = devs.getJSONObject(j)
                out += SameChipDevice(
                    d.optString("name"),
                    d.optLong("score", -1L).takeIf { it > 0 }
                )
            }
            return out.takeIf { it.isNotEmpty() }
        }
        return null
    }

    private fun generation(
        family: String,
        aliases: JSONArray,
        selfName: String,
        ctx: Context
    ): List<Triple<String, String, Long>> {
        // Snapdragon 8 series uses the level1 list from antutu_soc.json;
        // other families use the aliases table.
        if (family == "\u9a81\u9f998") {
            // Without antutu_soc.json, this family gets an empty line instead of falling back to
            // the aliases table.
            val lvl1 = snapdragonLine(ctx) ?: return emptyList()
            val snapYear = snapYearMap()
            val out = mutableListOf<Triple<String, String, Long>>()
            for (i in 0 until lvl1.length()) {
                val name = lvl1.getJSONObject(i).optString("name")
                // Only names that start with the fixed company-and-series prefix are kept, and
                // that company prefix is removed from the displayed name.
                if (!name.startsWith("\u9ad8\u901a \u9a81\u9f998")) continue
                val total = lvl1.getJSONObject(i).optLong("total_score", -1L)
                    .takeIf { sc -> sc > 0 } ?: continue
                // The year comes from the fixed table below, so level1 names not spelled exactly
                // as a key there are dropped.
                val year = snapYear[name] ?: continue
                out += Triple(year, name.removePrefix("\u9ad8\u901a "), total)
            }
            // Years are sorted as strings, and the stable sort keeps the level1 order among chips
            // of the same year.
            return out.sortedBy { it.first }
        }
        val out = mutableListOf<Triple<String, String, Long>>()
        for (i in 0 until aliases.length()) {
            val a = aliases.getJSONObject(i)
            if (a.optString("family") != family) continue
            val total = a.optLong("antutu_total", -1L).takeIf { it > 0 } ?: continue
            // Only years with at least four characters are used, and only their first four are
            // kept, so longer year strings can still sort and group by year.
            val year = a.optString("year").takeIf { it.length >= 4 } ?: continue
            val y = year.substring(0, 4)
            val keys = JSONArray(a.optString("keys"))
            val name = keys.optString(0)
            out += Triple(y, name, total)
        }
        return out.sortedBy { it.first }
    }

    /**
     * Only a successful read is cached, so a missing asset is looked up again on each call.
     */
    private fun snapdragonLine(ctx: Context): JSONArray? {
        antutuCache?.let { return it }
        val data = runCatching {
            JSONObject(readAsset(ctx, "bench/antutu_soc.json")).optJSONArray("level1")
        }.getOrNull() ?: return null
        antutuCache = data
        return data
    }

    /**
     * A new map is built on every call. Its keys must match level1 names character for character,
     * including spacing.
     */
    private fun snapYearMap(): Map<String, String> = mapOf(
        "\u9ad8\u901a \u9a81\u9f99810" to "2015",
        "\u9ad8\u901a \u9a81\u9f99820" to "2016",
        "\u9ad8\u901a \u9a81\u9f99821" to "2016",
        "\u9ad8\u901a \u9a81\u9f99835" to "2017",
        "\u9ad8\u901a \u9a81\u9f99845" to "2018",
        "\u9ad8\u901a \u9a81\u9f99855" to "2019",
        "\u9ad8\u901a \u9a81\u9f99855 Plus" to "2019",
        "\u9ad8\u901a \u9a81\u9f99865" to "2020",
        "\u9ad8\u901a \u9a81\u9f99865 Plus" to "2020",
        "\u9ad8\u901a \u9a81\u9f99870" to "2021",
        "\u9ad8\u901a \u9a81\u9f99860" to "2021",
        "\u9ad8\u901a \u9a81\u9f99888" to "2021",
        "\u9ad8\u901a \u9a81\u9f99888 Plus" to "2021",
        "\u9ad8\u901a \u9a81\u9f998 Gen 1" to "2022",
        "\u9ad8\u901a \u9a81\u9f998+ Gen 1" to "2022",
        "\u9ad8\u901a \u9a81\u9f998+ Gen 1 UC" to "2022",
        "\u9ad8\u901a \u9a81\u9f998 Gen 2" to "2022",
        "\u9ad8\u901a \u9a81\u9f998 Gen 3" to "2023",
        "\u9ad8\u901a \u9a81\u9f998s Gen 3" to "2024",
        "\u9ad8\u901a \u9a81\u9f998s Gen 4" to "2025",
        "\u9ad8\u901a \u9a81\u9f998 \u81f3\u5c0a\u7248" to "2024",
        "\u9ad8\u901a \u9a81\u9f998 Gen 5" to "2025",
        "\u9ad8\u901a \u9a81\u9f998 \u81f3\u5c0a\u7248 Gen5" to "2025",
        "\u9ad8\u901a \u9a81\u9f998 \u81f3\u5c0a\u7248 Gen 6" to "2026",
        "\u9ad8\u901a \u9a81\u9f998 \u8d85\u7ea7\u81f3\u5c0a\u7248 Gen 6" to "2026"
    )

    /**
     * This compares measured GPU fill bandwidth (GB/s) and compute (GFLOPS) with the nearest PC
     * GPUs in pc_gpu_specs. Each entry there is an array of name, fill rate and TFLOPS.
     */
    fun driverVsPc(
        fillBandwidthGBs: Double,
        computeGFLOPS: Double,
        context: Context
    ): PcGpuCompare? {
        // If only one measurement is positive, the other side is left at its defaults of a
        // placeholder name, 0.0 and 0.
        if (fillBandwidthGBs <= 0 && computeGFLOPS <= 0) return null
        val spec = meta(context) ?: return null
        val pcs = spec.optJSONArray("pc_gpu_specs") ?: return null
        if (pcs.length() == 0) return null
        // Compute is converted to TFLOPS so it is on the same scale as the third column of each PC
        // entry.
        val estimatedTFLOPS = computeGFLOPS / 1000.0
        var bestFill: String? = null
        var bestFillR = 0.0
        var bestFillPct = 0
        var bestFillDiff = Double.MAX_VALUE
        var bestCpt: String? = null
        var bestCptR = 0.0
        var bestCptPct = 0
        var bestCptDiff = Double.MAX_VALUE
        for (i in 0 until pcs.length()) {
            val p = pcs.getJSONArray(i)
            // Rows that are too short or have a non-positive fill rate or TFLOPS value are ignored
            // for both comparisons.
            if (p.length() < 3) continue
            val name = p.optString(0)
            val fr = p.optDouble(1, 0.0)
            val ft = p.optDouble(2, 0.0)
            if (fr <= 0 || ft <= 0) continue
            if (fillBandwidthGBs > 0) {
                val d = abs(fr - fillBandwidthGBs)
                if (d < bestFillDiff) {
                    bestFillDiff = d; bestFill = name; bestFillR = fr
                    // The percentage is the phone's share of the matched PC value, capped at 100.
                    // For example, 20 GB/s against 25 gives 80, and 30 against 25 gives 100.
                    bestFillPct =
                        ((fillBandwidthGBs / fr * 100.0).toInt()).coerceAtMost(100)
                }
            }
            if (estimatedTFLOPS > 0) {
                val d = abs(ft - estimatedTFLOPS)
                if (d < bestCptDiff) {
                    bestCptDiff = d; bestCpt = name; bestCptR = ft
                    bestCptPct = ((estimatedTFLOPS / ft * 100.0).toInt()).coerceAtMost(100)
                }
            }
        }
        // If a positive measurement found no valid PC row, no partial comparison is returned.
        if ((fillBandwidthGBs > 0 && bestFill == null) ||
            (estimatedTFLOPS > 0 && bestCpt == null)
        ) return null
        return PcGpuCompare(
            bestFill ?: "\u2014", bestFillR, bestFillPct,
            bestCpt ?: "\u2014", bestCptR, bestCptPct
        )
    }
}
