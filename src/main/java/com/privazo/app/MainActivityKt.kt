package com.privazo.app

internal val AppScreen.labelRes: Int
    get() = when (this) {
        AppScreen.DEVICE     -> R.string.tab_device
        AppScreen.DRIVERS    -> R.string.tab_driver
        AppScreen.COMPONENTS -> R.string.tab_component
        AppScreen.EMULATORS  -> R.string.tab_emulator
        AppScreen.RUNTIME    -> R.string.tab_runtime
        AppScreen.DOWNLOADS  -> R.string.tab_download
        AppScreen.SETTINGS   -> R.string.tab_settings
        AppScreen.GUIDE      -> R.string.tab_guide
    }

// Older DXVK builds (version name to archive file) added when the fetched list lacks them
private val CMOD_HISTORICAL = listOf(
    "dxvk-2.7-8" to "dxvk_2.7-8.wcp",
    "dxvk-2.4.1-PreRegression" to "dxvk-2.4.1-PreRegression.wcp",
    "dxvk-2.4.1-fix" to "dxvk-2.4.1-fix.wcp",
    "dxvk-2.6-2-gplasync" to "dxvk-2.6-2-gplasync.wcp",
    "dxvk-2.1" to "dxvk-2.1.wcp",
    "dxvk-2.0" to "dxvk-2.0.wcp",
    "dxvk-gplasync-v2.3.1-1" to "dxvk-gplasync-v2.3.1-1.wcp",
    "dxvk-1.9.4" to "dxvk-1.9.4.wcp",
)

/**
 * Adds historical DXVK builds whose names are absent, compared case-insensitively; other types
 * pass through untouched.
 */
internal fun mergeCmodHistorical(existing: Map<String, List<Component>>): Map<String, List<Component>> {
    // A missing DXVK key gives an empty list, so every historical build is added.
    val dxvkList = existing["DXVK"].orEmpty()
    val existingNames = dxvkList.map { it.verName.lowercase() }.toHashSet()
    val newDxvk = CMOD_HISTORICAL
        .filter { (name) -> name.lowercase() !in existingNames }
        .map { (name, wcpFile) ->
            Component(
                type    = "DXVK",
                verName = name,
                verCode = "",
                remoteUrl = "https://contents.example/Contents-Cmod/releases/download/1.1.0/$wcpFile"
            )
        }
    // Returns the same map instance when nothing new is added.
    if (newDxvk.isEmpty()) return existing
    // Replaces the DXVK entry: fetched items keep their order, historical ones follow.
    return existing + ("DXVK" to (dxvkList + newDxvk))
}
