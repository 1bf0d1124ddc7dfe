/*
 * Pairs an extension name with its integer spec version; both are required.
 */
package com.privazo.app

data class ExtensionInfo(
    val name: String,
    val specVersion: Int,
)
