/*
 * Shows the device page as one lazy column of cards: device facts, SoC benchmark data, spec and
 * knowledge entries, configuration recommendations, on-demand Vulkan info and GPU benchmark, and
 * news. Device info comes from the live value or, while that is null, the cached one, and every
 * lookup derived from it is remembered with info as key, so it reruns only when info changes. The
 * Vulkan query and the benchmark run off the main thread and report through their own loading,
 * result and error states. The helpers below turn nullable scores and doubles into text.
 */
package com.privazo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 设备页：设备信息、SoC 跑分与推荐、规格/知识库、Vulkan 信息与跑分、资讯 */
@Composable
fun DeviceScreen(activity: MainActivity) {
    // The live value wins; the cached one fills in while the live one is null, so the page is not
    // blank.
    val info = activity.deviceInfo.value ?: activity.cachedDeviceInfo.value
    // These lookups key off the SoC name and GPU model; a null info leaves all of them null and
    // their cards out.
    val bench = remember(info) { info?.let { BenchEngine.resolve(it.socName, it.gpuModel, activity) } }
    val spec = remember(info) { info?.let { SocSpecStore.find(it.socName, activity) } }
    val knowledge = remember(info) { info?.let { SocKnowledgeStore.find(it.socName, it.gpuModel, activity) } }
    val recommend = remember(info) { info?.let { ConfigRecommendStore.find(it.gpuModel, activity) } }
    // Has no key, so it is computed once while this screen stays composed.
    val marketing = remember { BenchEngine.marketingName(activity) }
    val news = remember { mutableStateOf<List<NewsItem>?>(null) }
    // The Unit key runs the load once on entering composition; null means still loading and an
    // empty list means no news, which get different texts below.
    LaunchedEffect(Unit) { news.value = NewsRepository.loadNews(activity) }

    val scope = rememberCoroutineScope()
    val vulkan = remember { mutableStateOf<VulkanInfoPayload?>(null) }
    val vulkanError = remember { mutableStateOf<String?>(null) }
    val vulkanLoading = remember { mutableStateOf(false) }
    val benchmarkResult = remember { mutableStateOf<BenchmarkResult?>(null) }
    val benchmarkError = remember { mutableStateOf<String?>(null) }
    val benchmarkLoading = remember { mutableStateOf(false) }

    LazyColumn(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            DeviceCard(appString(R.string.device_title)) {
                if (info == null) Text(appString(R.string.device_loading))
                else {
                    Text(appString(R.string.device_android, info.androidVersion))
                    Text(appString(R.string.device_ram, info.ram))
                    Text(appString(R.string.device_gpu, info.gpuRenderer, info.gpuModel))
                    Text(appString(R.string.device_gpu_vendor, info.gpuVendor.displayName, info.adrenoSeries))
                    Text(appString(R.string.device_brand_model, info.deviceBrand, info.deviceModel))
                    Text(appString(R.string.device_marketing, marketing))
                    Text(appString(R.string.device_soc, info.socName))
                }
            }
        }
        // The benchmark card appears whenever info is known and shows a no-data line when nothing
        // matched; the spec, knowledge and recommend cards are left out entirely when null.
        if (info != null) item {
            DeviceCard(appString(R.string.device_bench_title)) {
                if (bench == null) Text(appString(R.string.device_no_data))
                else BenchLines(bench)
            }
        }
        if (spec != null) item {
            DeviceCard(appString(R.string.device_spec_title)) {
                Text(spec.cpuSummary)
                Text(appString(R.string.device_spec_cores, spec.totalCores, spec.maxFreqGhz.toString()))
                Text(appString(R.string.device_spec_scores, spec.cpuScore, spec.gpuScore, spec.totalScore))
            }
        }
        if (knowledge != null) item {
            DeviceCard(appString(R.string.device_knowledge_title, knowledge.name)) {
                Text(appString(R.string.device_knowledge_process, knowledge.process))
                Text(appString(R.string.device_knowledge_cpu, knowledge.cpu))
                Text(appString(R.string.device_knowledge_gpu, knowledge.gpu, knowledge.gpuArch))
                Text(appString(R.string.device_knowledge_score, knowledge.score))
                Text(appString(R.string.device_knowledge_devices, knowledge.devices))
            }
        }
        if (recommend != null) item {
            DeviceCard(appString(R.string.device_recommend_title, recommend.gpuKey, recommend.configs)) {
                // share is a fraction, so it is multiplied by 100 and printed with one decimal;
                // e.g. 0.1234 shows as 12.3.
                recommend.top.forEach { c ->
                    Text(appString(
                        R.string.device_recommend_combo,
                        c.combo.joinToString(" · ") { "${it.first}: ${it.second}" },
                        c.count,
                        String.format(Locale.US, "%.1f", c.share * 100),
                    ))
                }
                recommend.official.forEach { r ->
                    Text(r.title, style = MaterialTheme.typography.titleSmall)
                    Text(r.summary, style = MaterialTheme.typography.bodySmall)
                    r.settings.forEach { (k, v) -> Text("$k = $v", style = MaterialTheme.typography.bodySmall) }
                    r.checks.forEach { Text("✓ $it", style = MaterialTheme.typography.bodySmall) }
                }
            }
        }
        item {
            DeviceCard(appString(R.string.device_vulkan_title)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The button stays disabled until the coroutine clears the loading flag, so
                    // Vulkan queries never overlap.
                    Button(enabled = !vulkanLoading.value, onClick = {
                        vulkanLoading.value = true
                        scope.launch {
                            // 原生库缺失时抛 UnsatisfiedLinkError（Error），因此按 Throwable 捕获
                            val r = withContext(Dispatchers.IO) { runCatching { collectDeviceVulkanInfo() } }
                            // Every run overwrites both the previous payload and the previous
                            // error, and an error without a message falls back to its toString.
                            vulkan.value = r.getOrNull()
                            vulkanError.value = r.exceptionOrNull()?.let { it.message ?: it.toString() }
                            vulkanLoading.value = false
                        }
                    }) { Text(appString(R.string.device_vulkan_info)) }
                    // The old error is cleared before the run, so a past failure does not stay
                    // beside a new result.
                    Button(enabled = !benchmarkLoading.value, onClick = {
                        benchmarkLoading.value = true
                        benchmarkError.value = null
                        scope.launch(Dispatchers.IO) {
                            // Errors such as UnsatisfiedLinkError are not Exceptions, so they are
                            // caught here and written to the state on the main thread.
                            try {
                                runBenchmarkWithTimeout(benchmarkResult, benchmarkError, benchmarkLoading)
                            } catch (e: Error) {
                                withContext(Dispatchers.Main) { benchmarkError.value = e.message ?: e.toString() }
                            }
                        }
                    }) { Text(appString(R.string.device_benchmark)) }
                }
                // One running line covers both jobs and shows while either is busy.
                if (vulkanLoading.value || benchmarkLoading.value) Text(appString(R.string.device_running))
                vulkanError.value?.let { Text(appString(R.string.device_error, it), color = MaterialTheme.colorScheme.error) }
                vulkan.value?.let { VulkanLines(it) }
                benchmarkError.value?.let { Text(appString(R.string.device_error, it), color = MaterialTheme.colorScheme.error) }
                // Only a successful result is drawn, with its PC comparison computed once per
                // result through remember(r).
                benchmarkResult.value?.takeIf { it.success }?.let { r ->
                    BenchmarkLines(r, remember(r) { BenchEngine.driverVsPc(r.fillBandwidthGBs, r.computeGFLOPS, activity) })
                }
            }
        }
        item {
            DeviceCard(appString(R.string.device_news_title)) {
                val list = news.value
                when {
                    list == null -> Text(appString(R.string.device_news_loading))
                    list.isEmpty() -> Text(appString(R.string.device_news_empty))
                    else -> list.forEach { n ->
                        Text("[${n.categoryLabel}] ${n.title}", style = MaterialTheme.typography.titleSmall)
                        if (n.summary.isNotBlank()) Text(n.summary, style = MaterialTheme.typography.bodySmall)
                        // publishedAt is taken as Unix seconds and scaled to milliseconds for
                        // Date, then printed as year-month-day in the US locale followed by the
                        // link.
                        Text(
                            SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(n.publishedAt * 1000)) + "  " + n.url,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Every section uses this card: a title line, then the caller's content in a column spaced 4 dp
 * apart.
 */
@Composable
private fun DeviceCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

/**
 * Missing scores print as a dash instead of "null".
 */
private fun score(v: Long?): String = v?.toString() ?: "—"

/**
 * Locale.US keeps a dot as decimal separator whatever the device language; e.g. fmt(3.14159, 2)
 * gives "3.14".
 */
private fun fmt(v: Double, digits: Int = 1): String = String.format(Locale.US, "%.${digits}f", v)

/**
 * Prints the bench entry line by line; each optional field adds its line only when present, and
 * the tiers and generation headings appear only when their lists are non-empty.
 */
@Composable
private fun BenchLines(b: SocBenchInfo) {
    Text(appString(R.string.device_bench_name, b.name, b.family, b.year), style = MaterialTheme.typography.titleSmall)
    b.antutuName?.let { Text(it) }
    Text(appString(R.string.device_bench_antutu, score(b.antutuTotal), score(b.antutuCpu), score(b.antutuGpu)))
    b.antutuClusters?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    b.ludashiScore?.let { Text(appString(R.string.device_bench_ludashi, it.toString())) }
    b.pcEquiv?.let { Text(appString(R.string.device_bench_pc, it.cpuName, it.cpuScore.toString(), it.gpuName, it.gpuScore.toString())) }
    b.gpuEquivName?.let {
        Text(appString(
            R.string.device_bench_gpu_equiv, it, b.gpuEquivNvidia ?: "—", score(b.gpuEquivScore),
            b.gpuEquivRatio?.let { r -> fmt(r, 2) } ?: "—",
        ))
    }
    if (b.emulatorTiers.isNotEmpty()) Text(appString(R.string.device_bench_tiers), style = MaterialTheme.typography.titleSmall)
    b.emulatorTiers.forEach { Text(appString(R.string.device_bench_tier, it.name, it.tier, it.note)) }
    b.upgrade?.let { u ->
        Text(appString(R.string.device_bench_upgrade, u.nextName, u.nextScore.toString(), u.gainPct))
        // The alternative upgrade line needs all three alt values, since a partial set has nothing
        // to fill the string with.
        if (u.altName != null && u.altScore != null && u.altGainPct != null) {
            Text(appString(R.string.device_bench_upgrade_alt, u.altName, u.altScore.toString(), u.altGainPct))
        }
    }
    b.sameChip?.let { list ->
        Text(appString(R.string.device_bench_same_chip, list.joinToString(", ") { "${it.name} (${score(it.score)})" }))
    }
    if (b.generation.isNotEmpty()) Text(appString(R.string.device_bench_generation), style = MaterialTheme.typography.titleSmall)
    // Each generation entry destructures into year, name and total.
    b.generation.forEach { (year, name, total) -> Text("$year · $name · $total", style = MaterialTheme.typography.bodySmall) }
    b.deviceBench?.let {
        Text(appString(R.string.device_bench_device, it.name, it.soc, score(it.totalScore), score(it.cpuScore), score(it.gpuScore)))
    }
}

/**
 * A failed payload still lists whatever loader and device data it carries, after an error line
 * built from code and message with surrounding blanks trimmed.
 */
@Composable
private fun VulkanLines(p: VulkanInfoPayload) {
    if (!p.success) {
        Text(appString(R.string.device_error, "${p.errorCode ?: ""} ${p.errorMessage ?: ""}".trim()), color = MaterialTheme.colorScheme.error)
    }
    Text(appString(R.string.device_vulkan_loader, p.loader, p.instanceExtCount))
    p.devices.forEach { d ->
        Text(d.deviceName, style = MaterialTheme.typography.titleSmall)
        Text(appString(R.string.device_vulkan_device, d.deviceType, d.apiVersion, d.driverVersion, d.extensions.size))
        // Extensions are sorted with ExtensionInfoNameComparator before joining, so the list reads
        // in a stable order.
        Text(d.extensions.sortedWith(ExtensionInfoNameComparator()).joinToString { it.name }, style = MaterialTheme.typography.bodySmall)
        d.memoryHeaps.forEach { Text(appString(R.string.device_vulkan_heap, formatFileSize(it.size), it.flags), style = MaterialTheme.typography.bodySmall) }
        d.queueFamilies.forEach { Text(appString(R.string.device_vulkan_queue, it.queueFlags, it.queueCount), style = MaterialTheme.typography.bodySmall) }
    }
}

/**
 * Shows a compute error in place of the GFLOPS figure when one was reported, and the PC comparison
 * lines only when driverVsPc found a match.
 */
@Composable
private fun BenchmarkLines(r: BenchmarkResult, pc: PcGpuCompare?) {
    if (r.deviceName.isNotBlank()) Text(r.deviceName, style = MaterialTheme.typography.titleSmall)
    Text(appString(R.string.device_benchmark_bandwidth, fmt(r.fillBandwidthGBs), fmt(r.copyBandwidthGBs)))
    Text(
        if (r.computeError.isBlank()) appString(R.string.device_benchmark_compute, fmt(r.computeGFLOPS))
        else appString(R.string.device_benchmark_compute_error, r.computeError)
    )
    Text(appString(R.string.device_benchmark_cpu, fmt(r.cpuIntMIPS, 0), fmt(r.cpuFloatMFLOPS, 0), r.cpuThreads))
    Text(appString(R.string.device_benchmark_total, r.totalScore))
    if (pc == null) Text(appString(R.string.device_benchmark_no_pc))
    else {
        Text(appString(R.string.device_benchmark_pc_bandwidth, pc.bandwidthName, fmt(pc.bandwidthGBs), pc.bandwidthPct))
        Text(appString(R.string.device_benchmark_pc_compute, pc.computeName, fmt(pc.computeTFLOPS, 2), pc.computePct))
    }
}
