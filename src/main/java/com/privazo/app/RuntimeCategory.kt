/*
 * Orders the runtime library groups by each category's order and pairs each category with the
 * Chinese hint shown beside descriptions.
 */
package com.privazo.app

/** 运行库分类：order 决定分组显示顺序，hint 为中文提示 */
enum class RuntimeCategory(val order: Int, val hint: String) {
    DOTNET(0, ".NET 运行库"),
    VC_RUNTIME(1, "VC++ 运行库"),
    DIRECTX(2, "DirectX 组件"),
    CODEC(3, "音视频解码器"),
    FONT(4, "字体"),
    VULKAN(5, "Vulkan 运行库"),
    OTHER(6, "其他运行库"),
}
