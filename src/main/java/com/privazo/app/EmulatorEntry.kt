package com.privazo.app

/**
 * Optional text fields default to empty strings, never null.
 */
data class EmulatorEntry(
    val id: String,
    val name: String,
    val category: String,
    val description: String,
    val owner: String,
    val repo: String,
    val homepage: String = "",
    val repoUrl: String = "",
    val official: Boolean = false,
    val channel: String = "stable",
    val latestTag: String = "",
    val latestApkUrl: String = "",
    val latestApkName: String = "",
    val latestApkSize: Long = 0L,
    val pushedAt: String = "",
    val stars: Long = 0L,
    val forks: Long = 0L,
    val watchers: Long = 0L,
    val downloads: Long = 0L,
    val latestDate: String = "",
    val latestBody: String = "",
    val releases: List<EmulatorRelease> = emptyList(),
    val logoUrl: String = "",
    val note: String = "",
    val source: String = "",
    val dead: Boolean = false,
    val deadReason: String = "",
    val mirrorUrl: String = "",
    val mirrorPath: String = "",
    val mirrorPwd: String = "",
) {
    /**
     * Empty, not null, unless both owner and repo are non-blank, so callers test for a blank
     * string before linking.
     */
    val githubUrl: String
        get() = if (owner.isNotBlank() && repo.isNotBlank()) {
            "https://github.com/$owner/$repo"
        } else {
            ""
        }

    /**
     * Only latestApkUrl is checked; latestApkName and latestApkSize may still be empty or zero
     * when this is true.
     */
    val hasApk: Boolean
        get() = latestApkUrl.isNotBlank()
}
