/*
 * Shows the emulator list with an insights card and, after an entry is tapped, a detail view of
 * its releases. EmulatorsScreen owns the list state: loadEmulatorData fills insights and entries
 * once when the screen enters composition, and the refresh button passes the same states to
 * refreshEmulatorData. Selecting an entry replaces the whole list with EmulatorDetail until back
 * is pressed. The detail keeps its own translation and compare state; loadCompare fetches the
 * commits between two tags and CompareView renders them with an optional translation.
 */
package com.privazo.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun EmulatorsScreen(activity: MainActivity) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null until loaded; a value equal to a default EmulatorInsights is hidden as well.
    val insights = remember { mutableStateOf<EmulatorInsights?>(null) }
    val entries = remember { mutableStateOf<List<EmulatorEntry>>(emptyList()) }
    val refreshing = remember { mutableStateOf(false) }
    // When set, the detail view replaces the list, and the back gesture clears it instead of
    // leaving the screen.
    val opened = remember { mutableStateOf<EmulatorEntry?>(null) }
    // Keyed on Unit, so the load runs once when the screen enters composition and not on each
    // recomposition.
    LaunchedEffect(Unit) { loadEmulatorData(context, insights, entries) }
    BackHandler(enabled = opened.value != null) { opened.value = null }

    val entry = opened.value
    if (entry != null) {
        EmulatorDetail(entry, onBack = { opened.value = null })
        // The states and effect above stay remembered while the detail is shown, so closing it
        // brings back the list without a reload.
        return
    }
    LazyColumn(Modifier.fillMaxSize().padding(8.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(appString(R.string.emulators_count, entries.value.size), Modifier.weight(1f))
                TextButton(enabled = !refreshing.value, onClick = {
                    scope.launch { refreshEmulatorData(context, refreshing, insights, entries) }
                }) { Text(appString(if (refreshing.value) R.string.emulators_refreshing else R.string.emulators_refresh)) }
            }
        }
        // Hides the card when the loaded insights equal a freshly constructed EmulatorInsights().
        insights.value?.takeIf { it != EmulatorInsights() }?.let { insightsItems(it) }
        // The loading text stays for as long as entries is empty, including after a load that
        // returned nothing.
        if (entries.value.isEmpty()) item { Text(appString(R.string.emulators_loading)) }
        items(entries.value) { e ->
            Card(onClick = { opened.value = e }, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                Column(Modifier.padding(12.dp)) { EmulatorSummary(e) }
            }
        }
    }
}

@Composable
private fun EmulatorSummary(e: EmulatorEntry) {
    Text(e.displayName, style = MaterialTheme.typography.titleMedium)
    Text(e.category, style = MaterialTheme.typography.labelMedium)
    if (e.description.isNotBlank()) Text(e.description, style = MaterialTheme.typography.bodySmall)
    Text(appString(R.string.emulator_stats, e.stargazersCount, e.downloadCount))
    if (e.latestTag.isNotBlank()) Text(appString(R.string.emulator_latest, e.latestTag, e.latestReleaseDate.take(10)))
    if (e.dead) Text(appString(R.string.emulator_dead, e.deadReason), color = MaterialTheme.colorScheme.error)
}

/**
 * Adds one card item. The totals and activity lines always appear; each later block appears only
 * when its list is non-empty.
 */
private fun LazyListScope.insightsItems(ins: EmulatorInsights) {
    item {
        Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
            Column(Modifier.padding(12.dp)) {
                Text(appString(R.string.insights_title), style = MaterialTheme.typography.titleMedium)
                Text(appString(R.string.insights_totals, ins.totalProjects, ins.totalDownloads, ins.totalStars))
                Text(appString(R.string.insights_activity, ins.weeklyReleases, ins.totalVisits, ins.onlineNow))
                if (ins.trending14.isNotEmpty()) {
                    Text(appString(R.string.insights_trending, ins.trendBaseDate, ins.trendLatestDate), style = MaterialTheme.typography.titleSmall)
                    ins.trending14.forEach { Text("${it.repo}  +${it.delta}") }
                }
                if (ins.categoryDownloads.isNotEmpty()) {
                    Text(appString(R.string.insights_categories), style = MaterialTheme.typography.titleSmall)
                    // Falls back to the category key when the label is blank.
                    ins.categoryDownloads.forEach { Text("${it.label.ifBlank { it.category }}: ${it.downloads}") }
                }
                if (ins.recipes.isNotEmpty()) {
                    Text(appString(R.string.insights_recipes), style = MaterialTheme.typography.titleSmall)
                    ins.recipes.forEach { r ->
                        Text(r.title)
                        if (r.summary.isNotBlank()) Text(r.summary, style = MaterialTheme.typography.bodySmall)
                        r.settings.forEach { (k, v) -> Text("$k = $v", style = MaterialTheme.typography.bodySmall) }
                    }
                }
                if (ins.compatReports.isNotEmpty()) {
                    Text(appString(R.string.insights_compat), style = MaterialTheme.typography.titleSmall)
                    // The note is appended in parentheses only when it is not blank.
                    ins.compatReports.forEach { Text("${it.project} · ${it.game}: ${it.status}" + if (it.note.isNotBlank()) " (${it.note})" else "") }
                }
            }
        }
    }
}

@Composable
private fun EmulatorDetail(entry: EmulatorEntry, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Translated release bodies keyed by tag; a tag found here shows its translation and disables
    // its button.
    val translatedMap = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Tag being translated; while it is set every translate button is disabled, so only one
    // translation runs at a time.
    val translatingTag = remember { mutableStateOf<String?>(null) }
    // The compare shown: the commits after the previous release up to this release's tag.
    val compareTag = remember { mutableStateOf<String?>(null) }
    // Null after a load means the fetch failed; an empty list means there are no commits between
    // the tags.
    val commits = remember { mutableStateOf<List<CompareCommit>?>(null) }
    val commitsLoading = remember { mutableStateOf(false) }
    val commitsTranslated = remember { mutableStateOf<String?>(null) }
    val commitsTranslating = remember { mutableStateOf(false) }
    val releases = entry.releases
    LazyColumn(Modifier.fillMaxSize().padding(8.dp)) {
        item {
            Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                Column(Modifier.padding(12.dp)) {
                    TextButton(onClick = onBack) { Text(appString(R.string.emulator_back)) }
                    EmulatorSummary(entry)
                    if (entry.githubUrl.isNotBlank()) Text(entry.githubUrl, style = MaterialTheme.typography.bodySmall)
                    if (entry.hasApk) {
                        Text(entry.latestApkFileName + if (entry.latestApkSizeBytes > 0) " · ${formatFileSize(entry.latestApkSizeBytes)}" else "")
                        TextButton(onClick = { scope.launch { emulatorDownloadTask(context, entry) } }) {
                            Text(appString(R.string.emulator_download_latest))
                        }
                    }
                    if (releases.isEmpty()) Text(appString(R.string.emulator_no_releases))
                }
            }
        }
        // Item i + 1 is taken as the earlier release for item i's compare, so the last item has no
        // compare button.
        items(releases.size) { i ->
            val rel = releases[i]
            val previous = releases.getOrNull(i + 1)
            Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                Column(Modifier.padding(12.dp)) {
                    Text(rel.tag, style = MaterialTheme.typography.titleSmall)
                    if (rel.date.isNotBlank()) Text(rel.date.take(10), style = MaterialTheme.typography.labelSmall)
                    if (rel.body.isNotBlank()) {
                        Text(translatedMap.value[rel.tag] ?: rel.body)
                        // Enabled only when no translation is running and this tag has none yet.
                        TextButton(enabled = translatingTag.value == null && rel.tag !in translatedMap.value, onClick = {
                            translatingTag.value = rel.tag
                            scope.launch { translateEmulatorRelease(rel, translatedMap, translatingTag) }
                        }) { Text(appString(if (translatingTag.value == rel.tag) R.string.notes_translating else R.string.notes_translate)) }
                    }
                    rel.assets.forEach { a ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(a.name + if (a.sizeBytes > 0) " · ${formatFileSize(a.sizeBytes)}" else "", Modifier.weight(1f))
                            TextButton(onClick = { scope.launch { downloadEmulator(context, entry, a.url, a.name) } }) {
                                Text(appString(R.string.emulator_download))
                            }
                        }
                    }
                    // A compare needs an earlier release, a repo owner and both tags to be
                    // non-blank.
                    if (previous != null && entry.repoOwner.isNotBlank() && rel.tag.isNotBlank() && previous.tag.isNotBlank()) {
                        // Setting compareTag means only this card shows results; the other cards
                        // share the same commit state but do not render it.
                        TextButton(enabled = !commitsLoading.value, onClick = {
                            compareTag.value = rel.tag
                            scope.launch { loadCompare(entry, previous.tag, rel.tag, commits, commitsLoading, commitsTranslated) }
                        }) { Text(appString(R.string.emulator_commits, previous.tag)) }
                    }
                    if (compareTag.value == rel.tag) CompareView(commits, commitsLoading, commitsTranslated, commitsTranslating)
                }
            }
        }
    }
}

/**
 * Clears commits and any translation first, then stores the fetched list, or null when
 * fetchCompareCommits throws. loading is reset in both cases, so CompareView leaves its loading
 * text.
 */
private suspend fun loadCompare(
    entry: EmulatorEntry,
    base: String,
    head: String,
    commits: MutableState<List<CompareCommit>?>,
    loading: MutableState<Boolean>,
    translated: MutableState<String?>,
) {
    loading.value = true
    commits.value = null
    translated.value = null
    commits.value = runCatching { fetchCompareCommits(entry.repoOwner, entry.repoName, base, head) }.getOrNull()
    loading.value = false
}

@Composable
private fun CompareView(
    commits: MutableState<List<CompareCommit>?>,
    loading: MutableState<Boolean>,
    translated: MutableState<String?>,
    translating: MutableState<Boolean>,
) {
    val scope = rememberCoroutineScope()
    val list = commits.value
    // Loading comes first; a null list once loading has ended means the fetch failed.
    when {
        loading.value -> Text(appString(R.string.emulator_commits_loading))
        list == null -> Text(appString(R.string.emulator_commits_failed))
        else -> {
            // Shows only the first line of each commit message, with the first ten characters of
            // its date.
            list.forEach { Text("• ${it.message.lineSequence().first()} — ${it.author} ${it.date.take(10)}", style = MaterialTheme.typography.bodySmall) }
            // The translate button is hidden when the compare has no commits.
            if (list.isNotEmpty()) {
                TextButton(enabled = !translating.value, onClick = {
                    scope.launch { translateVersionDiffNotes(translating, commits, translated) }
                }) { Text(appString(if (translating.value) R.string.notes_translating else R.string.emulator_commits_translate)) }
            }
            // The translation, when present, appears below the commit list.
            translated.value?.let { Text(it) }
        }
    }
}
