/*
 * Immutable asset record holding a name, a download URL string and a Long byte size.
 */
package com.privazo.app

data class GithubAsset(
    val name: String,
    val downloadUrl: String,
    val sizeBytes: Long,
)
