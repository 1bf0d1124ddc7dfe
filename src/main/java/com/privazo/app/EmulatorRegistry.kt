/*
 * Default addresses of the raw JSON files for the emulator ranking and the emulator registry, kept
 * as compile-time constants.
 */
package com.privazo.app

const val DEFAULT_EMULATOR_RANKING_URL = "https://raw.githubusercontent.com/example-owner/example-repo/main/emulator-ranking.json"

const val DEFAULT_EMULATOR_REGISTRY_URL =
    "https://raw.githubusercontent.com/example-owner/example-repo/main/emulator-registry.json"
