/*
 * Release with its asset list, where publishedAt and body default to empty strings and prerelease
 * defaults to false.
 */
package com.privazo.app

data class GithubRelease(
    val tagName: String,
    val name: String,
    val assets: List<GithubAsset>,
    val publishedAt: String = "",
    val body: String = "",
    val prerelease: Boolean = false,
)
