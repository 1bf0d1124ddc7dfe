package com.privazo.app

/**
 * File-private, so other files in this package can declare their own TAG.
 */
private const val TAG = "PrivaZoAccelerator"

/**
 * Routes the app's requests: direct access, or a custom node (a mirror prefix that the user sets
 * in Settings) put before the original URL.
 */
object Accelerator {
    enum class Mode { AUTO, DIRECT, CUSTOM }
    data class Node(val id: String, val displayName: String, val prefix: String)

    val DIRECT_NODE = Node("direct", "Direct", "")

    fun customNode(): Node? = SettingsManager.customNode.takeIf { it.isNotBlank() }
        ?.let { Node("custom", "Custom", if (it.endsWith("/")) it else "$it/") }

    val nodes: List<Node> get() = listOfNotNull(DIRECT_NODE, customNode())

    /** AUTO takes the node the last test chose, else the custom node when one is set. */
    fun activeNode(): Node = when (SettingsManager.acceleratorMode) {
        Mode.DIRECT -> DIRECT_NODE
        Mode.CUSTOM -> customNode() ?: DIRECT_NODE
        Mode.AUTO -> nodes.firstOrNull { it.id == SettingsManager.bestNodeId } ?: customNode() ?: DIRECT_NODE
    }

    fun rewriteUrl(url: String): String {
        val prefix = activeNode().prefix
        return if (prefix.isEmpty() || url.startsWith(prefix)) url else prefix + url
    }

    suspend fun testAllLatenciesAndSpeeds(): Pair<Map<String, Long>, Map<String, Long>> = TODO("#3")
    fun selectBestNode(latencies: Map<String, Long>, speeds: Map<String, Long>): Node = TODO("#3")
    fun cacheBestNode(node: Node): Unit = TODO("#3")
    fun formatLatency(context: android.content.Context, latencyMs: Long?): String = TODO("#3")
}
