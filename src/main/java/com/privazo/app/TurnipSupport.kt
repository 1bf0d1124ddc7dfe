package com.privazo.app

/**
 * Vulkan capability class for an SoC with respect to the Turnip driver.
 */
enum class TurnipSupport {
    /**
     * Declared from most to least capable; ordinal and compareTo follow this order.
     */
    FULL,
    PARTIAL,
    NONE
}
