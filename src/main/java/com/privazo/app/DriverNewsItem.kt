/*
 * Plain value holder for one news entry; being private, only this file can use it.
 */
package com.privazo.app

private data class DriverNewsItem(
    val sourceName: String,
    val family: String,
    val tag: String,
    val date: String,
    val body: String,
    val zipName: String,
    val apiUrl: String
)
