package com.privazo.app

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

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

    private val probeClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .callTimeout(8, TimeUnit.SECONDS)
            .build()
    }

    /**
     * GETs the source catalog through every node. Latency = ms until the response, speed = body
     * bytes per second; a node that fails or answers non-2xx is in neither map.
     */
    suspend fun testAllLatenciesAndSpeeds(): Pair<Map<String, Long>, Map<String, Long>> = withContext(Dispatchers.IO) {
        val results = nodes.map { node ->
            async {
                try {
                    val start = System.nanoTime()
                    probeClient.newCall(Request.Builder().url(node.prefix + DEFAULT_SOURCE_CATALOG_URL).build()).execute().use { resp ->
                        val latency = (System.nanoTime() - start) / 1_000_000
                        if (!resp.isSuccessful) return@async null
                        val bytes = resp.body?.bytes()?.size ?: 0
                        val elapsedMs = ((System.nanoTime() - start) / 1_000_000).coerceAtLeast(1)
                        Triple(node.id, latency, bytes * 1000L / elapsedMs)
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Node ${node.id} failed: ${e.message}")
                    null
                }
            }
        }.awaitAll().filterNotNull()
        results.associate { it.first to it.second } to results.associate { it.first to it.third }
    }

    /** Lowest latency wins, ties go to the higher speed; nodes without a latency never win. */
    fun selectBestNode(latencies: Map<String, Long>, speeds: Map<String, Long>): Node =
        nodes.filter { it.id in latencies }
            .minWithOrNull(compareBy<Node> { latencies.getValue(it.id) }.thenByDescending { speeds[it.id] ?: 0L })
            ?: DIRECT_NODE

    fun cacheBestNode(node: Node) {
        SettingsManager.bestNodeId = node.id
    }

    fun formatLatency(context: Context, latencyMs: Long?): String =
        latencyMs?.let { "$it ms" } ?: context.appStringFor(SettingsManager.appLanguage, R.string.accelerator_timeout)
}
