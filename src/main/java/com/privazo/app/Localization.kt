/*
 * Resolves string resources in a user-chosen app language rather than only the device locale, and
 * maps known wrapper names and descriptions to Chinese text. ProvideAppLanguage builds
 * locale-specific Resources once per context and language pair and exposes them through a
 * composition local. appString reads those Resources during composition. Context.appStringFor
 * serves code outside Compose by rebuilding the Resources on each call. Both paths share
 * resourcesForLanguage, so one language resolves to the same strings either way.
 */
package com.privazo.app

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext
import java.util.Locale

/**
 * Static local with no real default: reading it where no ProvideAppLanguage ancestor exists throws
 * IllegalStateException through error(). Being static, a new Resources value recomposes the whole
 * provided subtree instead of tracking individual reads, which fits a value that changes only when
 * the language or context does.
 */
private val LocalAppResources = staticCompositionLocalOf<Resources> {
    error("App resources were not provided")
}

/**
 * Has to wrap every composable that calls appString. Nesting another call lower in the tree
 * overrides the language for that subtree only.
 */
@Composable
fun ProvideAppLanguage(
    language: AppLanguage,
    content: @Composable () -> Unit,
) {
    // Reading LocalContext here ties the remembered Resources to the context the composition
    // currently runs under.
    val context = LocalContext.current
    // Keyed on both context and language, so createConfigurationContext runs only when one of them
    // changes and not on every recomposition. Switching from SYSTEM to a tagged language drops the
    // cached Resources and builds a new one.
    val resources = remember(context, language) {
        resourcesForLanguage(context, language)
    }
    // Any appString call inside content resolves against these Resources rather than
    // LocalContext's own.
    CompositionLocalProvider(LocalAppResources provides resources) {
        content()
    }
}

// SYSTEM, or a language without a tag, uses the context's own resources.
private fun resourcesForLanguage(context: Context, language: AppLanguage): Resources {
    // SYSTEM returns before languageTag is read, so its tag value never matters here.
    if (language == AppLanguage.SYSTEM) return context.resources
    val locale = language.languageTag ?: return context.resources
    // Works on a copy so the context's own configuration stays unchanged. Screen size, density and
    // other fields carry over, and only the locale differs.
    val configuration = Configuration(context.resources.configuration)
    // Tag in BCP 47 form; for example "zh-CN" yields a Locale with language zh and region CN,
    // which selects values-zh-rCN before values-zh when both exist.
    configuration.setLocale(Locale.forLanguageTag(locale))
    // The derived context is used only to fetch its Resources. The caller's context keeps its
    // original locale.
    return context.createConfigurationContext(configuration).resources
}

/**
 * Only callable during composition, because it reads LocalAppResources.current. The varargs fill
 * the resource's format placeholders; for example a string "%1$d files" with args 3 gives "3
 * files". Passing no args returns the raw string without formatting.
 */
@Composable
fun appString(@StringRes id: Int, vararg args: Any): String =
    LocalAppResources.current.getString(id, *args)

/**
 * Works outside composition with any Context. Unlike ProvideAppLanguage it caches nothing, so each
 * call with a tagged language creates a new configuration context. For the same language and id it
 * returns the same text as appString.
 */
fun Context.appStringFor(
    language: AppLanguage,
    @StringRes id: Int,
    vararg args: Any,
): String = resourcesForLanguage(this, language).getString(id, *args)

// Chinese display name of a known wrapper; unknown names are returned unchanged.
fun wrapperNameZh(name: String): String =
    when (name) {
        "Bannerlator — Wrapper (default)" -> "Bannerlator — Wrapper（默认版）"
        "Bannerlator — Wrapper (original)" -> "Bannerlator — Wrapper（原版）"
        "Bannerlator — Wrapper (legacy)" -> "Bannerlator — Wrapper（旧版）"
        "Bannerlator — kestrel" -> "Bannerlator — kestrel ICD"
        "Bannerlator — GameNative" -> "Bannerlator — GameNative"
        "Bannerlator — BCn layer (kestrel)" -> "Bannerlator — BCn 图层（kestrel）"
        "Bannerlator — Wrapper + compat + bcn (Mali DX12)" -> "Bannerlator — Wrapper + compat + BCn（Mali DX12）"
        "WinlatorMali — Wrapper" -> "WinlatorMali — Wrapper"
        "WinlatorMali — Wrapper v2" -> "WinlatorMali — Wrapper v2"
        "WinlatorMali — kestrel" -> "WinlatorMali — kestrel ICD"
        "WinlatorMali — GameNative" -> "WinlatorMali — GameNative"
        "WinlatorMali — BCn layer (Quillon fork)" -> "WinlatorMali — BCn 图层（Quillon 分支）"
        "WinNative — Wrapper" -> "WinNative — Wrapper"
        "WinNative — GameNative" -> "WinNative — GameNative"
        "WinNative — kestrel" -> "WinNative — kestrel ICD"
        "GameNative — GameNative Wrapper" -> "GameNative — GameNative Wrapper"
        "Ludashi — Wrapper (Orrin)" -> "Ludashi（路大师）— Wrapper（Orrin）"
        "Tamsin — Winlator Bionic Wrapper" -> "Tamsin — Winlator Bionic Wrapper"
        else -> name
    }

// Chinese description of a known wrapper; unknown descriptions are returned unchanged.
fun wrapperDescZh(description: String): String =
    when (description) {
        "Bannerlator's default graphics wrapper. Byte-identical to WinlatorMali's Wrapper (same file); also identical to Ludashi's Wrapper (Orrin)." -> "Bannerlator 默认图形 Wrapper，与 WinlatorMali 的 Wrapper 为同一文件（字节一致），也与 Ludashi（Orrin）的 Wrapper 相同。"
        "The original Winlator wrapper (Marlow's base). Byte-identical to WinNative's Wrapper and WinlatorMali's Wrapper v2 (verified same file)." -> "Winlator 原始 Wrapper（Marlow 基底），与 WinNative 的 Wrapper、WinlatorMali 的 Wrapper v2 为同一文件（已验证字节一致）。"
        "Bannerlator's 'legacy' wrapper — this is Tamsin-dev's Winlator Bionic wrapper (same file). Ludashi descends from this upstream." -> "Bannerlator 旧版 Wrapper，即 Tamsin-dev 的 Winlator Bionic Wrapper（同一文件），Ludashi 由此上游衍生。"
        "Bannerlator's kestrel ICD build. Each project ships its own kestrel build (this one differs from WinlatorMali's and WinNative's)." -> "Bannerlator 的 kestrel ICD 构建。各项目自带各自的 kestrel 构建（此版本与 WinlatorMali、WinNative 的不同）。"
        "The GameNative wrapper (DX12 + integrated BCn). Byte-identical to WinlatorMali's GameNative (same file); WinNative ships a different build." -> "GameNative Wrapper（DX12 + 内置 BCn），与 WinlatorMali 的 GameNative 为同一文件（字节一致），WinNative 为不同构建。"
        "kestrel BCn texture-transcode layer (upstream shader-v3). Import into the BCn layer slot. For non-Adreno GPUs." -> "kestrel 的 BCn 纹理转码图层（上游 shader-v3），导入 BCn 图层槽位，仅适用于非 Adreno GPU。"
        "Full Mali DX12 stack: kestrel ICD + BCn layer + DXVK-Mali compat layer. Valhall Mali r32p1+." -> "完整 Mali DX12 组合：kestrel ICD + BCn 图层 + DXVK-Mali 兼容层，要求 Valhall Mali r32p1 及以上。"
        "WinlatorMali's default wrapper. Byte-identical to Bannerlator's Wrapper (default) (same file); also identical to Ludashi's Wrapper (Orrin)." -> "WinlatorMali 默认 Wrapper，与 Bannerlator 的默认 Wrapper 为同一文件（字节一致），也与 Ludashi（Orrin）的 Wrapper 相同。"
        "WinlatorMali's 'v2' wrapper — byte-identical to the Marlow original (Bannerlator Wrapper original / WinNative Wrapper)." -> "WinlatorMali 的 v2 Wrapper，与 Marlow 原版（Bannerlator 原版 / WinNative）字节一致。"
        "WinlatorMali's kestrel ICD build (differs from Bannerlator's and WinNative's kestrel)." -> "WinlatorMali 的 kestrel ICD 构建（与 Bannerlator、WinNative 的 kestrel 不同）。"
        "WinlatorMali's GameNative wrapper. Byte-identical to Bannerlator's GameNative (same file)." -> "WinlatorMali 的 GameNative Wrapper，与 Bannerlator 的 GameNative 为同一文件（字节一致）。"
        "Performance/stability-tuned BCn layer, a fork of kestrel's with extra ASTC-quality, staging-cache and queue-throttle controls. Import into the BCn layer slot." -> "性能/稳定性调优的 BCn 图层，为 kestrel 的分支，额外带 ASTC 质量、暂存缓存与队列限速控制，导入 BCn 图层槽位。"
        "WinNative's default wrapper — byte-identical to the Marlow original (same file)." -> "WinNative 默认 Wrapper，与 Marlow 原版为同一文件（字节一致）。"
        "WinNative's own GameNative wrapper build (differs from Bannerlator's/WinlatorMali's GameNative)." -> "WinNative 自有的 GameNative Wrapper 构建（与 Bannerlator / WinlatorMali 的不同）。"
        "WinNative's own kestrel ICD build (differs from Bannerlator's and WinlatorMali's)." -> "WinNative 自有的 kestrel ICD 构建（与 Bannerlator、WinlatorMali 的不同）。"
        "The canonical GameNative wrapper — latest upstream build (20260725, GameNative #1771): kestrel's latest changes on top of the #1762 older-device workaround base." -> "标准 GameNative Wrapper——最新上游构建（20260725，GameNative #1771）：在 #1762 老设备兼容基底上叠加 kestrel 最新改动。"
        "Winlator‑Ludashi's default wrapper (OrrinQX, ludashi-3.1). Byte‑identical to the Bannerlator/WinlatorMali default Wrapper (same file)." -> "Winlator-Ludashi 默认 Wrapper（OrrinQX，ludashi-3.1），与 Bannerlator / WinlatorMali 默认 Wrapper 为同一文件（字节一致）。"
        "Tamsin-dev's Winlator Bionic wrapper (dev branch) — the bionic upstream that Ludashi and other bionic forks descend from. Byte-identical to Bannerlator's legacy Wrapper." -> "Tamsin-dev 的 Winlator Bionic Wrapper（dev 分支）——Ludashi 及各 Bionic 分支的上游，与 Bannerlator 旧版 Wrapper 字节一致。"
        else -> description
    }
