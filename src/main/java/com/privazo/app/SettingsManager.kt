package com.privazo.app

object SettingsManager {
    fun init(context: android.content.Context): Unit = TODO("#3")
    val appLanguage: AppLanguage get() = TODO("#3")
    val matchDriversByDevice: Boolean get() = TODO("#3")
    val turnipSource: String get() = TODO("#3")
    val panvkSource: String get() = TODO("#3")
    val qualcommSource: String get() = TODO("#3")
    val xclipseSource: String get() = TODO("#3")
    val wrapperSource: String get() = TODO("#3")
    fun setTurnipSource(id: String): Unit = TODO("#3")
    fun setPanvkSource(id: String): Unit = TODO("#3")
    fun setQualcommSource(id: String): Unit = TODO("#3")
    fun setXclipseSource(id: String): Unit = TODO("#3")
    fun setWrapperSource(id: String): Unit = TODO("#3")
}
