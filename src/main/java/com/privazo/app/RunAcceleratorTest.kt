/*
 * Measures latency and speed for all accelerator nodes and publishes both maps. In AUTO mode it
 * also picks, caches and reports the best node with its formatted latency. The testing flag is
 * cleared last.
 */
package com.privazo.app

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * 节点测试：
 * 1. 测全部节点的延迟与速度
 * 2. AUTO 模式下选出最优节点并缓存
 *
 * @param autoResult 输出 (bestNodeName, bestNodeLatency str)
 */
suspend fun runAcceleratorTest(
    context: Context,
    latencies: MutableState<Map<String, Long>?>,
    speeds: MutableState<Map<String, Long>?>,
    mode: MutableState<Accelerator.Mode>,
    autoResult: MutableState<Pair<String, String>?>,
    testing: MutableState<Boolean>
) {
    val (lats, spds) = Accelerator.testAllLatenciesAndSpeeds()
    latencies.value = lats
    speeds.value = spds
    // Mode is read after testing completes, so a switch made mid-test decides whether selection
    // runs.
    if (mode.value == Accelerator.Mode.AUTO) {
        val best = Accelerator.selectBestNode(lats, spds)
        Accelerator.cacheBestNode(best)
        // Null if the chosen node has no latency entry; formatLatency receives that null.
        val lat = lats[best.id]
        autoResult.value = best.displayName to Accelerator.formatLatency(context, lat)
    }
    testing.value = false
}
