/*
 * Language choices, each with a locale tag; SYSTEM alone has none.
 */
package com.privazo.app

enum class AppLanguage(val languageTag: String?) {
    SYSTEM(null),
    ENGLISH("en"),
    CHINESE("zh-CN")
}
