/*
 * Groups two string lists, success and failed, with tag, date and asset-count fields that default
 * to empty.
 */
package com.privazo.app

data class BundleResult(val success: List<String>, val failed: List<String>, val tag: String? = null, val prerelease: Boolean = false, val publishedAt: String = "", val assetCount: Int = 0)
