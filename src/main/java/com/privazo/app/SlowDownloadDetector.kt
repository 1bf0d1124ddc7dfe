/*
 * Watches per-file speed reports and, after several slow ones in a row, emits one suggestion on
 * suggestAccelerator. Its state is a counter per file name plus the set of names already
 * suggested, guarded by the object's lock; the emission itself happens outside that lock.
 */
package com.privazo.app

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

object SlowDownloadDetector {
    /** Below this speed a report counts as slow. */
    private const val SLOW_BYTES_PER_SECOND = 100 * 1024L
    /** Consecutive slow reports before the accelerator is suggested. */
    private const val SLOW_REPORTS = 5

    /**
     * tryEmit never suspends. The one buffer slot lets a pending suggestion wait for a slow
     * collector, and further suggestions are not delivered while that slot is full.
     */
    private val suggestions = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    private val slowCounts = mutableMapOf<String, Int>()
    private val suggested = mutableSetOf<String>()

    val suggestAccelerator: Flow<Unit> get() = suggestions

    /** Called by the download engine with a running download's current speed. */
    fun report(fileName: String, bytesPerSecond: Long) {
        // Suggests once per download, and only while requests go out directly.
        val emit = synchronized(this) {
            // A fast report, or any node other than the direct one, resets this file's streak, so
            // only consecutive slow reports count.
            if (bytesPerSecond >= SLOW_BYTES_PER_SECOND || Accelerator.activeNode() != Accelerator.DIRECT_NODE) {
                slowCounts.remove(fileName)
                return
            }
            val count = (slowCounts[fileName] ?: 0) + 1
            slowCounts[fileName] = count
            // Below 102400 bytes per second, the fifth slow report in a row emits. After that,
            // suggested.add returns false, so that file name never triggers a suggestion again.
            count >= SLOW_REPORTS && suggested.add(fileName)
        }
        if (emit) suggestions.tryEmit(Unit)
    }
}
