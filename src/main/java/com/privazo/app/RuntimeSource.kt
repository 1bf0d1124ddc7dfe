/*
 * Maps a runtime package name, plus its provider, to a source record with a display name, URL and
 * channel label. The lookup tests substring rules in a fixed order and returns at the first match,
 * so earlier groups win over later ones. Any name that matches no rule falls back to the mirror
 * entry.
 */
package com.privazo.app

/** 统一查表：不同框架走不同源，PhysX → NVIDIA，其余走镜像。 */
object RuntimeSource {

    /**
     * Because matching is by substring and ordered, a name like "d3dx9_fonts" hits "d3d" in the
     * Microsoft group and never reaches the font rule.
     */
    fun lookup(name: String, provider: String): RuntimeSourceInfo {
        // Only the name is lowercased here; the provider is lowercased inside the Vulkan check
        // alone.
        val n = name.lowercase()
        // This pair is read only by the final fallback.
        val mirror = "ExampleHost 镜像托管" to "https://mirror.example/winlator-contents"

        // .NET 官网直链
        if ("dotnet" in n) return RuntimeSourceInfo(
            "Microsoft .NET",
            "https://dotnet.microsoft.com/download",
            "官网直链"
        )
        // Microsoft 组件
        if ("d3dcompiler" in n || "d3dx" in n || "d3d" in n ||
            "directplay" in n || "directmusic" in n || "directshow" in n ||
            "directsound" in n || "dsound" in n || "dmusic" in n || "amstream" in n ||
            "art2k" in n || "devenum" in n || "avifil32" in n ||
            "msvcp" in n || "msxml" in n || "mfc" in n || "mdac" in n ||
            "xact" in n || "xinput" in n || "xaudio" in n || "x3daudio" in n || "xapofx" in n ||
            "dmband" in n || "dmcompos" in n || "dmime" in n || "dmloader" in n ||
            "dmscript" in n || "dmstyle" in n || "dmsynth" in n || "dsdmo" in n ||
            "mediafoundation" in n || "wmdecoder" in n || "wmv" in n || "wmadmod" in n ||
            "wmasf" in n || "qasf" in n || "webview2" in n
        ) return RuntimeSourceInfo("Microsoft", "https://www.microsoft.com/download", "官网直链")
        // Vulkan
        if ("vulkanrt" in n || ("vulkan" in n && provider.lowercase().contains("lunar")))
            // A name containing "vulkan" but not "vulkanrt" qualifies only when the provider
            // contains "lunar", case-insensitively; otherwise it falls through to later rules or
            // the mirror.
            return RuntimeSourceInfo("LunarG", "https://vulkan.lunarg.com", "官网直链")
        // 游戏修复工具（需从官网下载）
        if ("cnc-ddraw" in n || "ddraw" in n)
            return RuntimeSourceInfo("CnCNet", "https://cncnet.org", "官网直链")
        if ("k-lite" in n || "codec" in n)
            return RuntimeSourceInfo("Codec Guide", "https://codecguide.com", "官网直链")
        if ("xlive" in n || "xliveless" in n)
            return RuntimeSourceInfo("XLiveless/GFWL", "https://github.com/thirteenAG/Ultimate-ASI-Loader", "官网直链")
        if ("atmlib" in n || "atm" in n)
            return RuntimeSourceInfo("Adobe", "https://www.adobe.com", "官网直链")
        // CJK / 字体：社区托管
        if ("cjk" in n || "font" in n || "sourcehan" in n)
            // Font packages resolve to the same mirror URL but carry a community name.
            return RuntimeSourceInfo("社区字体", "https://mirror.example/winlator-contents", "镜像托管")
        // PhysX → NVIDIA
        if ("physx" in n)
            return RuntimeSourceInfo("NVIDIA", "https://www.nvidia.com/download", "官网直链")
        // Reached only when no earlier substring matched.
        return RuntimeSourceInfo(mirror.first, mirror.second, "镜像托管")
    }
}
