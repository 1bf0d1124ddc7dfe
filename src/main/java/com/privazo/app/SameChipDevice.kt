/*
 * Pairs a device name with a score that may be null.
 */
package com.privazo.app

data class SameChipDevice(val name: String, val score: Long?)
