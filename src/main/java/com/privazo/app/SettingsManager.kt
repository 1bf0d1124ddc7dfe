/*
 * Keeps every setting as a string in a Compose-observed map backed by SharedPreferences. init
 * loads the stored strings into the map, each setter writes through put to both, and getters read
 * only the map. Enum settings are stored by constant name and booleans as "true" or "false".
 * Because the map is snapshot state, composables that read a setting recompose when it changes.
 */
package com.privazo.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateMapOf

/** App settings, persisted in SharedPreferences and observable by Compose. */
object SettingsManager {
    /**
     * Null until init runs; until then put updates only the in-memory map.
     */
    private var prefs: SharedPreferences? = null
    /**
     * Getters read from here rather than from prefs, so a value set before init stays visible
     * until init clears the map.
     */
    private val values = mutableStateMapOf<String, String>()

    fun init(context: Context) {
        val p = context.applicationContext.getSharedPreferences("privazo_settings", Context.MODE_PRIVATE)
        prefs = p
        values.clear()
        // Only string entries are loaded; values stored under other types are ignored.
        p.all.forEach { (k, v) -> if (v is String) values[k] = v }
    }

    private fun put(key: String, value: String) {
        values[key] = value
        // apply writes asynchronously, while the map change is visible at once.
        prefs?.edit()?.putString(key, value)?.apply()
    }

    /**
     * An absent key, or a stored name that matches no constant, returns the default.
     */
    private inline fun <reified E : Enum<E>> enumOf(key: String, default: E): E =
        values[key]?.let { n -> enumValues<E>().firstOrNull { it.name == n } } ?: default

    var appLanguage: AppLanguage
        get() = enumOf("app_language", AppLanguage.SYSTEM)
        set(v) = put("app_language", v.name)
    var themeMode: ThemeMode
        get() = enumOf("theme_mode", ThemeMode.SYSTEM)
        set(v) = put("theme_mode", v.name)
    var colorTheme: ColorTheme
        get() = enumOf("color_theme", ColorTheme.DYNAMIC)
        set(v) = put("color_theme", v.name)
    var uiScale: UiScale
        get() = enumOf("ui_scale", UiScale.STANDARD)
        set(v) = put("ui_scale", v.name)
    /**
     * Off unless the stored string is exactly "true".
     */
    var matchDriversByDevice: Boolean
        get() = values["match_drivers_by_device"] == "true"
        set(v) = put("match_drivers_by_device", v.toString())
    var acceleratorMode: Accelerator.Mode
        get() = enumOf("accelerator_mode", Accelerator.Mode.AUTO)
        set(v) = put("accelerator_mode", v.name)
    /** The custom node: a mirror prefix put before every original URL. */
    var customNode: String
        get() = values["custom_node"].orEmpty()
        set(v) = put("custom_node", v.trim())
    /** Id of the node that the last test chose in AUTO mode. */
    var bestNodeId: String
        get() = values["best_node_id"].orEmpty()
        set(v) = put("best_node_id", v)

    /**
     * An unset source reads as an empty string.
     */
    val turnipSource: String get() = values["turnip_source"].orEmpty()
    val panvkSource: String get() = values["panvk_source"].orEmpty()
    val qualcommSource: String get() = values["qualcomm_source"].orEmpty()
    val xclipseSource: String get() = values["xclipse_source"].orEmpty()
    val wrapperSource: String get() = values["wrapper_source"].orEmpty()
    fun setTurnipSource(id: String) = put("turnip_source", id)
    fun setPanvkSource(id: String) = put("panvk_source", id)
    fun setQualcommSource(id: String) = put("qualcomm_source", id)
    fun setXclipseSource(id: String) = put("xclipse_source", id)
    fun setWrapperSource(id: String) = put("wrapper_source", id)
}
