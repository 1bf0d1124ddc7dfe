/*
 * Loads the native vulkan_collector library and exposes JNI calls that collect Vulkan info or run
 * a benchmark, against either the system loader or an Adrenotools driver package. The collect and
 * benchmark calls return strings, which the Kotlin helpers hand to VulkanInfoPayload.fromJson or
 * BenchmarkResult.fromJson to get typed results.
 */
package com.privazo.app

object NativeVulkanBridge {
    init {
        // Runs once, on first access to the object, before any of its external functions can be
        // called.
        System.loadLibrary("vulkan_collector")
    }

    /** driverPath = null targets the system Vulkan loader. */
    external fun collectVulkanInfo(driverPath: String?): String
    external fun benchmarkVulkan(driverPath: String?): String

    /** Collects Vulkan info for a driver package loaded through Adrenotools. */
    external fun collectDriverAdrenotools(
        driverDir: String,
        driverName: String,
        tmpDir: String,
        hookLibDir: String
    ): String
    external fun benchmarkDriverAdrenotools(
        driverDir: String,
        driverName: String,
        tmpDir: String,
        hookLibDir: String
    ): String

    /** In-process Adrenotools variants that write their log to logPath. */
    external fun collectDriverAdrenotoolsInProcess(
        driverDir: String,
        driverName: String,
        tmpDir: String,
        hookLibDir: String,
        logPath: String
    ): String
    external fun renderDriverAdrenotoolsInProcess(
        driverDir: String,
        driverName: String,
        tmpDir: String,
        hookLibDir: String,
        logPath: String
    ): String
    external fun benchmarkDriverAdrenotoolsInProcess(
        driverDir: String,
        driverName: String,
        tmpDir: String,
        hookLibDir: String,
        logPath: String
    ): String

    /**
     * Passing null selects the system Vulkan loader, so no driver package is involved.
     */
    fun collectSystemVulkanInfo(): VulkanInfoPayload =
        VulkanInfoPayload.fromJson(collectVulkanInfo(null))

    fun benchmarkSystemVulkan(): BenchmarkResult =
        BenchmarkResult.fromJson(benchmarkVulkan(null))

    /**
     * Makes two separate native calls with the same arguments, collection first and benchmark
     * second, because the left side of to is evaluated first; the pair keeps that order.
     */
    fun testDriverAdrenotools(
        driverDir: String,
        driverName: String,
        tmpDir: String,
        hookLibDir: String
    ): Pair<VulkanInfoPayload, BenchmarkResult> =
        VulkanInfoPayload.fromJson(collectDriverAdrenotools(driverDir, driverName, tmpDir, hookLibDir)) to
            BenchmarkResult.fromJson(benchmarkDriverAdrenotools(driverDir, driverName, tmpDir, hookLibDir))

    external fun setExternalRuntimeDir(runtimeDir: String)
}
