package com.privazo.app

/**
 * File-private, so other files in this package can declare their own TAG.
 */
private const val TAG = "PrivaZoAccelerator"

object Accelerator {
    enum class Mode { AUTO }
    data class Node(val id: String, val displayName: String)
    fun rewriteUrl(url: String): String = TODO("#3")
    suspend fun testAllLatenciesAndSpeeds(): Pair<Map<String, Long>, Map<String, Long>> = TODO("#3")
    fun selectBestNode(latencies: Map<String, Long>, speeds: Map<String, Long>): Node = TODO("#3")
    fun cacheBestNode(node: Node): Unit = TODO("#3")
    fun formatLatency(context: android.content.Context, latencyMs: Long?): String = TODO("#3")
}
