package com.privazo.app

import android.content.Context

suspend fun downloadAsset(ctx: Context, release: GithubRelease, asset: GithubAsset): Unit = TODO("#5")
suspend fun downloadComponent(ctx: Context, component: Component): Unit = TODO("#5")
suspend fun downloadEmulatorAsset(ctx: Context, entryName: String, url: String, name: String): Unit = TODO("#5")
suspend fun downloadRuntimeLibrary(ctx: Context, comp: RuntimeComponent): Unit = TODO("#5")
suspend fun downloadSourceBundle(ctx: Context, manifestUrl: String, name: String): BundleResult = TODO("#5")
