/*
 * Shows the runtime library list. A LaunchedEffect keyed on trigger loads components through
 * loadRuntimeComponents, and the LazyColumn renders a title, a refresh button, an optional
 * recommended strip, and then a header plus cards for each category group. The refresh button
 * hands isRefreshing and trigger to refreshWithDelay, and any change to trigger restarts the load
 * effect. Every download button goes through one download lambda that launches
 * runtimeLibraryDownloadTask in the screen's coroutine scope.
 */
package com.privazo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** 运行库页：推荐条 + 按分类分组的运行库，仅 ready 的条目可下载 */
@Composable
fun RuntimeScreen(activity: MainActivity) {
    // Null means the first load hasn't finished. Later loads overwrite the list without clearing
    // it, so the old list stays visible during a refresh.
    val components = remember { mutableStateOf<List<RuntimeComponent>?>(null) }
    val scope = rememberCoroutineScope()
    val isRefreshing = remember { mutableStateOf(false) }
    // Only its value matters, as the effect key: each new value reruns the load.
    val trigger = remember { mutableIntStateOf(0) }
    LaunchedEffect(trigger.intValue) { components.value = loadRuntimeComponents() }
    // rememberCoroutineScope is cancelled when the screen leaves composition, which also cancels
    // downloads started here.
    val download: (RuntimeComponent) -> Unit = { comp -> scope.launch { runtimeLibraryDownloadTask(activity, comp) } }
    val list = components.value
    LazyColumn(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item { Text(appString(R.string.runtime_title), style = MaterialTheme.typography.titleLarge) }
        item {
            // Disabled while isRefreshing is true, so a second refresh can't start while one is
            // running.
            TextButton(enabled = !isRefreshing.value, onClick = { scope.launch { refreshWithDelay(isRefreshing, trigger) } }) {
                Text(appString(R.string.runtime_refresh))
            }
        }
        if (list == null) {
            item { Text(appString(R.string.runtime_loading)) }
            // Stops adding items, so until the list arrives only the title, the refresh button and
            // the loading text appear.
            return@LazyColumn
        }
        // Ready .NET and VC++ entries in list order, capped at four; the same entries also appear
        // in their category groups below.
        val recommended = list.filter {
            it.isReady && (it.category == RuntimeCategory.DOTNET || it.category == RuntimeCategory.VC_RUNTIME)
        }.take(4)
        if (recommended.isNotEmpty()) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(appString(R.string.runtime_recommended), style = MaterialTheme.typography.titleMedium)
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each click builds a RuntimeRecommendedStripClickHandler for the item and
                        // invokes it at once.
                        recommendedRuntimeStripItems(recommended) { comp -> RuntimeRecommendedStripClickHandler(comp, download)() }
                    }
                }
            }
        }
        RuntimeLibraryRepository.groupByCategory(list).forEach { (category, comps) ->
            item { Text(runtimeCategoryLabel(category), style = MaterialTheme.typography.titleMedium) }
            // Cards share the download lambda with the strip, so both start the same task.
            items(comps) { comp -> RuntimeComponentCard(comp, download) }
        }
    }
}

/**
 * The when is exhaustive, so a new RuntimeCategory entry needs a string resource here before this
 * compiles.
 */
@Composable
private fun runtimeCategoryLabel(category: RuntimeCategory): String = appString(
    when (category) {
        RuntimeCategory.DOTNET -> R.string.runtime_cat_dotnet
        RuntimeCategory.VC_RUNTIME -> R.string.runtime_cat_vc
        RuntimeCategory.DIRECTX -> R.string.runtime_cat_directx
        RuntimeCategory.CODEC -> R.string.runtime_cat_codec
        RuntimeCategory.FONT -> R.string.runtime_cat_font
        RuntimeCategory.VULKAN -> R.string.runtime_cat_vulkan
        RuntimeCategory.OTHER -> R.string.runtime_cat_other
    }
)

@Composable
private fun RuntimeComponentCard(comp: RuntimeComponent, download: (RuntimeComponent) -> Unit) {
    // The source name and track for the label come from RuntimeSource.lookup, keyed by name and
    // provider.
    val source = RuntimeSource.lookup(comp.name, comp.provider)
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(comp.name, style = MaterialTheme.typography.titleSmall)
            Text(comp.description, style = MaterialTheme.typography.bodySmall)
            Text(appString(R.string.runtime_source, source.name, source.track), style = MaterialTheme.typography.labelSmall)
            // This test holds exactly when noDownloadReason is empty, so the else branch always
            // has a reason to show.
            if (comp.isReady && comp.downloadUrl.isNotBlank()) {
                Text("${formatFileSize(comp.fileSize)} · ${comp.installTag}", style = MaterialTheme.typography.labelSmall)
                Button(onClick = { download(comp) }) { Text(appString(R.string.runtime_download)) }
            } else {
                Text(appString(R.string.runtime_not_downloadable, comp.noDownloadReason), color = MaterialTheme.colorScheme.error)
            }
        }
    }
}
