/*
 * Pairs a property-flags string with an integer heap index, compared by value.
 */
package com.privazo.app

data class MemoryTypeInfo(val propertyFlags: String, val heapIndex: Int)
