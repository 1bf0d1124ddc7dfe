/*
 * Holds one emulator's catalog record: identity and description, repository coordinates,
 * latest-release APK details, repository counters, the release list, and dead or mirror markers.
 * Most optional fields default to an empty string or zero. The two body properties are recomputed
 * from these fields on each read.
 */
package com.privazo.app

/**
 * As a data class, equals, hashCode, copy and toString cover only constructor fields, so githubUrl
 * and hasApk never affect equality.
 */
data class EmulatorEntry(
    val id: String,
    val displayName: String,
    val category: String,
    val description: String,
    val repoOwner: String,
    val repoName: String,
    val websiteUrl: String = "",
    val repoUrl: String = "",
    val isNativeAndroid: Boolean = false,
    val androidArch: String = "stable",
    val latestTag: String = "",
    val latestApkUrl: String = "",
    val latestApkFileName: String = "",
    val latestApkSizeBytes: Long = 0L,
    val lastUpdateTime: String = "",
    val stargazersCount: Long = 0L,
    val forksCount: Long = 0L,
    val watchersCount: Long = 0L,
    val downloadCount: Long = 0L,
    val latestReleaseDate: String = "",
    val latestReleaseBody: String = "",
    val releases: List<EmulatorRelease> = emptyList(),
    val logoUrl: String = "",
    val versionNote: String = "",
    val source: String = "",
    val dead: Boolean = false,
    val deadReason: String = "",
    val mirrorUrl: String = "",
    val mirrorPath: String = "",
    val mirrorPwd: String = "",
) {
    /**
     * Built from repoOwner and repoName only, ignoring repoUrl; owner a and name b give the GitHub
     * path a/b, and a blank owner or name yields an empty string.
     */
    val githubUrl: String
        get() = if (repoOwner.isNotBlank() && repoName.isNotBlank()) {
            "https://github.com/$repoOwner/$repoName"
        } else {
            ""
        }

    /**
     * Only latestApkUrl is checked; latestApkFileName and latestApkSizeBytes may still be empty or zero
     * when this is true.
     */
    val hasApk: Boolean
        get() = latestApkUrl.isNotBlank()
}
