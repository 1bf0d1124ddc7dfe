/*
 * Builds the list of installable runtime components. load first fetches and parses a remote
 * catalog on the IO dispatcher. It then appends built-in fallback entries for names the catalog
 * lacks, and finally swaps listed download URLs, always in that order. A failed or empty fetch
 * gives an empty catalog list, so the result then holds only the fallback entries. groupByCategory
 * does no fetching; it only arranges a given list by category, and the only shared state is the
 * lazily built HTTP client and the two fixed tables.
 */
package com.privazo.app

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 运行库管理：
 *
 * 数据源：
 * 1. 社区服务器 (components.json)
 * 2. 官方直链兜底 —— 微软官方直链
 *
 * 合并策略：按运行库名称对齐，社区已有的条目不再追加官方兜底项。
 */
object RuntimeLibraryRepository {
    /**
     * This is the catalog address used when load gets no argument; fetchCommunity passes it
     * through Accelerator.rewriteUrl before requesting it.
     */
    private const val DEFAULT_CATALOG_URL = "https://catalog.example/winlator-contents/main/components.json"

    /**
     * The client is built on the first fetch and then reused. A connect taking over 8 s or a read
     * stalling over 12 s throws, and fetchCommunity turns that into an empty list.
     */
    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Each of these describes one fallback download, which mergeWithOfficial turns into a
     * RuntimeComponent with a single install_exe step.
     */
    private data class OfficialEntry(
        val name: String,
        val displayName: String,
        val description: String,
        val provider: String,
        val url: String,
        val category: RuntimeCategory,
    )

    /**
     * 官方兜底直链。
     *
     * **只兜底社区 components.json 上没有的条目**，社区已有的条目从社区数据读取。
     */
    private val officialEntries = listOf(
        OfficialEntry(
            name = "dotnet9",
            displayName = ".NET 9.0 桌面运行库",
            description = ".NET 9 桌面运行时（LTS），微软官方直链",
            provider = "Microsoft",
            url = "https://aka.ms/dotnet/9.0/dotnet-runtime-win-x64.zip",
            category = RuntimeCategory.DOTNET,
        ),
        OfficialEntry(
            name = "vcredist2026",
            displayName = "VC++ 2026 运行库 (x64)",
            description = "Visual C++ 2015-2026 Redistributable x64，微软官方直链（aka.ms/vc14 最新）",
            provider = "Microsoft",
            url = "https://aka.ms/vc14/vc_redist.x64.exe",
            category = RuntimeCategory.VC_RUNTIME,
        ),
        OfficialEntry(
            name = "vcredist2026_x86",
            displayName = "VC++ 2026 运行库 (x86)",
            description = "Visual C++ 2015-2026 Redistributable x86，微软官方直链（aka.ms/vc14 最新）",
            provider = "Microsoft",
            url = "https://aka.ms/vc14/vc_redist.x86.exe",
            category = RuntimeCategory.VC_RUNTIME,
        ),
        OfficialEntry(
            name = "dotnet481",
            displayName = ".NET Framework 4.8.1",
            description = ".NET Framework 4.8.1（含 x86/x64），微软官方直链",
            provider = "Microsoft",
            url = "https://download.microsoft.com/download/8/1/8/81877d8b-a9b2-4153-9ad2-63a6441d11dd/NDP481-DevPack-ENU.exe",
            category = RuntimeCategory.DOTNET,
        ),
        // WMV9 解码器：仅 x86 安装包.
        OfficialEntry(
            name = "wmv9vcm",
            displayName = "WMV9 解码器 (wmv9vcm)",
            description = "Windows Media Video 9 VCM 解码器，解决游戏过场动画/媒体 WMV 无法播放问题，微软官方直链",
            provider = "Microsoft",
            url = "https://download.microsoft.com/download/2/8/D/28DA9C3E-6DA2-456F-BD33-1F937EB6E0FF/WindowsServer2003-WindowsMedia-KB2845142-x86-ENU.exe",
            category = RuntimeCategory.CODEC,
        ),
    )

    /**
     * URL 覆盖表：把社区 components.json 给出的 URL 替换成官方直链.
     *
     * key 用 "原 url"（与 [RuntimeFile.url] 比较），value 用 "替换后 url".
     * 替换后该 item 的 status 置为 "ready".
     */
    private val urlReplacements: Map<String, String> = mapOf(
        "https://lon-01.dlo4d.com/files/visual-basic-runtime-files/VB6.0-KB290887-X86.exe"
            to "https://download.microsoft.com/download/5/6/3/5635D6A9-885E-4C80-A2E7-8A7F4488FBF1/VB60SP6-KB2708437-x86-ENU.msi",
    )

    suspend fun load(url: String = DEFAULT_CATALOG_URL): List<RuntimeComponent> {
        // The blocking execute call inside fetchCommunity must not run on the caller's thread, so
        // all three steps run on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            val community = fetchCommunity(url)
            // Merging comes before URL replacement so that the replacement pass sees the full
            // list, fallback entries included.
            val merged = mergeWithOfficial(community)
            applyUrlReplacements(merged)
        }
    }

    private suspend fun fetchCommunity(url: String): List<RuntimeComponent> {
        return try {
            val accelerated = Accelerator.rewriteUrl(url)
            val request = Request.Builder().url(accelerated).build()
            // use closes the response on every path, including the early return below, which
            // leaves fetchCommunity itself and not just the lambda.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return emptyList()
                val body = response.body?.string().orEmpty()
                if (body.isBlank()) emptyList() else RuntimeLibraryParser.parse(body)
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun mergeWithOfficial(community: List<RuntimeComponent>): List<RuntimeComponent> {
        if (officialEntries.isEmpty()) return community
        // Names are matched exactly, and duplicate names inside the community list are kept as
        // they are.
        val communityNames = community.mapTo(HashSet()) { it.name }
        // For example, if the catalog already has dotnet9 and wmv9vcm, only the other three
        // entries become fallback components. The file name is the URL text after the last slash,
        // such as vc_redist.x64.exe; the size is 0 and the other string fields are empty.
        val fallback = officialEntries.filterNot { it.name in communityNames }
            .map { entry ->
                RuntimeComponent(
                    name = entry.name,
                    description = entry.description,
                    provider = entry.provider,
                    category = entry.category,
                    status = "ready",
                    volumes = emptyList(),
                    steps = listOf(
                        RuntimeStep(
                            "install_exe",
                            entry.url.substringAfterLast('/'),
                            entry.url,
                            "",
                            "",
                            0L,
                            "",
                            "",
                            "",
                        ),
                    ),
                    primaryFile = RuntimeFile(
                        entry.url.substringAfterLast('/'),
                        entry.url,
                        0L,
                        "",
                        "",
                    ),
                )
            }
        // Community entries keep their order and come first, and fallbacks follow in table order.
        return community + fallback
    }

    /**
     * 按 [urlReplacements] 替换条目主文件的 URL.
     *
     * 与主文件 URL 相同的 step.url 也同步替换，避免安装分支里拿到旧 URL.
     *
     * 替换成功的 item 把 status 置为 `ready`.
     */
    private fun applyUrlReplacements(components: List<RuntimeComponent>): List<RuntimeComponent> {
        if (urlReplacements.isEmpty()) return components
        return components.map { item ->
            val pf = item.primaryFile ?: return@map item
            // An item with no primary file, or whose URL is not an exact key in the table, is
            // returned unchanged.
            val replacement = urlReplacements[pf.url] ?: return@map item
            val newPf = pf.copy(url = replacement)
            // Steps are compared with the old primary URL by exact string equality, and steps
            // pointing elsewhere keep their own URLs.
            val newSteps = item.steps.map { step ->
                if (step.url == pf.url) step.copy(url = replacement) else step
            }
            item.copy(
                primaryFile = newPf,
                steps = newSteps,
                status = "ready",
            )
        }
    }

    fun groupByCategory(components: List<RuntimeComponent>): Map<RuntimeCategory, List<RuntimeComponent>> {
        // Each category's list is sorted by name, and categories are ordered by their order value,
        // so the map iterates in that order. Categories with no components do not appear.
        return components.groupBy { it.category }
            .mapValues { (_, list) -> list.sortedBy { it.name } }
            .toSortedMap(compareBy { it.order })
    }
}
