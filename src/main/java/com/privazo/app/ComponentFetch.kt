package com.privazo.app

import java.util.concurrent.ConcurrentHashMap

val inFlightComponents: MutableMap<String, Boolean> = ConcurrentHashMap()
val inFlightWrappers: MutableMap<String, Boolean> = ConcurrentHashMap()
suspend fun fetchComponentsFromUrl(url: String): Map<String, List<Component>> = TODO("#6")
suspend fun refreshComponents(url: String): Unit = TODO("#6")
suspend fun refreshWrappers(url: String): Unit = TODO("#6")
suspend fun fetchGithubReleasesFromUrl(url: String): List<GithubRelease> = TODO("#6")
suspend fun fetchGithubComponents(apiUrl: String, type: String): List<Component> = TODO("#6")
suspend fun fetchComponentReleaseNotes(url: String): String? = TODO("#6")
suspend fun translateReleaseNotes(text: String): String? = TODO("#6")
