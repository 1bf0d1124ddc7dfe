/*
 * Holds a heap's size as a Long and its flags as text.
 */
package com.privazo.app

data class MemoryHeapInfo(val size: Long, val flags: String)
