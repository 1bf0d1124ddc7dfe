/*
 * Lists the app's eight screens, from DEVICE through GUIDE.
 */
package com.privazo.app

enum class AppScreen {
    DEVICE,
    DRIVERS,
    COMPONENTS,
    EMULATORS,
    RUNTIME,
    DOWNLOADS,
    SETTINGS,
    GUIDE
}
