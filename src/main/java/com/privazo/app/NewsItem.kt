/*
 * Holds one news entry; categoryLabel maps the category keys driver, emulator and eco to display
 * names, and any other key to a catch-all label.
 */
package com.privazo.app

data class NewsItem(
    val id: String,
    val title: String,
    val url: String,
    val publishedAt: Long,
    val category: String,
    val summary: String,
    val type: String = ""
) {
    // categoryLabel 由 category 派生的中文显示名。
    val categoryLabel: String
        get() = when (category) {
            "driver" -> "驱动组件"
            "emulator" -> "模拟器"
            "eco" -> "生态"
            else -> "泛科技"
        }
}
