/*
 * Shows each component source as a card, followed by its versions grouped by type, each version
 * with a download button and a release-notes dialog. Sources and catalogs are read from the
 * activity, while bundle results, busy flags, the selected component and the notes being loaded
 * live in this composition. Bundle runs go on the activity's lifecycle scope, so they outlast this
 * composable, whereas single downloads and note loading use the composition's scope. The notes
 * dialog splits notes with releaseNoteSections and can translate the section on show.
 */
package com.privazo.app

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/** Splits release notes at "## " headings into (title, text); text before the first heading is titled [introTitle]. */
internal fun releaseNoteSections(notes: String, introTitle: String): List<Pair<String, String>> {
    // Each heading opens a new section; lines before any heading go into an intro section created
    // on first need, so notes without headings become one intro section.
    val sections = mutableListOf<Pair<String, StringBuilder>>()
    for (line in notes.lines()) {
        if (line.startsWith("## ")) sections += line.removePrefix("## ").trim() to StringBuilder()
        else {
            if (sections.isEmpty()) sections += introTitle to StringBuilder()
            sections.last().second.appendLine(line)
        }
    }
    // Headed sections stay even when empty; only an empty intro is dropped. E.g. "x\n## A\nb"
    // gives (intro, "x") and ("A", "b"), and "## A" alone gives ("A", "").
    return sections.map { (title, text) -> title to text.toString().trim() }
        .filter { (title, text) -> title != introTitle || text.isNotEmpty() }
}

@Composable
fun ComponentsScreen(activity: MainActivity) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val sources = activity.sourceCatalog.value.componentSources
    val catalogs = activity.componentCatalogs.value
    // Held by remember, so bundle results and busy flags start empty when the screen is composed
    // anew, while the downloads themselves go on.
    val bundleResults = remember { mutableStateMapOf<String, BundleResult>() }
    val busyIds = remember { mutableStateMapOf<String, Boolean>() }
    val selected = remember { mutableStateOf<Component?>(null) }
    val compLog = remember { mutableStateOf<String?>(null) }
    val compLogLoading = remember { mutableStateOf(false) }
    // Resolved during composition, so the background bundle run gets a ready string.
    val bundleDoneMsg = appString(R.string.component_bundle_done)

    LazyColumn(Modifier.fillMaxSize().padding(8.dp)) {
        if (sources.isEmpty()) item { Text(appString(R.string.components_empty), Modifier.padding(8.dp)) }
        sources.forEach { source ->
            val types = catalogs[source.id].orEmpty()
            item(key = "source-${source.id}") {
                Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    Column(Modifier.padding(12.dp)) {
                        Text(source.name, style = MaterialTheme.typography.titleMedium)
                        if (source.description.isNotBlank()) Text(source.description, style = MaterialTheme.typography.bodySmall)
                        if (source.experimental) Text(appString(R.string.component_experimental), style = MaterialTheme.typography.labelSmall)
                        if (types.isEmpty()) Text(appString(R.string.component_no_versions))
                        // Disabling on the busy flag keeps a second bundle of the same source from
                        // starting until busyIds no longer marks it.
                        val busy = busyIds[source.id] == true
                        TextButton(enabled = !busy, onClick = {
                            busyIds[source.id] = true
                            activity.lifecycleScope.launch { runComponentBundle(bundleResults, source, context, bundleDoneMsg, busyIds) }
                        }) {
                            Text(appString(if (busy) R.string.component_bundle_running else R.string.component_download_all))
                        }
                        bundleResults[source.id]?.let {
                            Text(appString(R.string.component_bundle_result, it.success.size, it.failed.size))
                        }
                    }
                }
            }
            // Item keys join source id and type, so the same type name under two sources stays two
            // distinct lazy items.
            types.forEach { (type, components) ->
                item(key = "type-${source.id}-$type") {
                    Card(Modifier.fillMaxWidth().padding(start = 16.dp, top = 2.dp, bottom = 2.dp)) {
                        Column(Modifier.padding(8.dp)) {
                            Text(type, style = MaterialTheme.typography.titleSmall)
                            components.forEach { c ->
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Column(Modifier.weight(1f)) {
                                        Text(c.verName)
                                        c.sizeBytes?.let { Text(formatFileSize(it), style = MaterialTheme.typography.bodySmall) }
                                    }
                                    TextButton(onClick = { scope.launch { componentDownloadTask(context, c) } }) {
                                        Text(appString(R.string.component_download))
                                    }
                                    // The dialog opens at once and then shows whichever of
                                    // loading, no notes or the notes compLogLoading and compLog
                                    // hold.
                                    TextButton(onClick = {
                                        selected.value = c
                                        scope.launch { runComponentReleaseNotes(c, compLog, compLogLoading) }
                                    }) { Text(appString(R.string.component_notes)) }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    selected.value?.let { c ->
        AlertDialog(
            onDismissRequest = { selected.value = null },
            title = { Text("${c.type} ${c.verName}") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    val notes = compLog.value
                    // Loading is checked first, so earlier notes stay hidden while new ones load.
                    when {
                        compLogLoading.value -> Text(appString(R.string.component_notes_loading))
                        notes == null -> Text(appString(R.string.component_notes_none))
                        else -> ReleaseNotesView(notes)
                    }
                }
            },
            confirmButton = { TextButton(onClick = { selected.value = null }) { Text(appString(R.string.dialog_close)) } },
        )
    }
}

/** Notes split into "## " sections, one shown at a time, with a translation of the shown section. */
@Composable
private fun ReleaseNotesView(notes: String) {
    val scope = rememberCoroutineScope()
    val sections = releaseNoteSections(notes, appString(R.string.notes_intro))
    // Keyed on notes, so opening another component's notes resets the section, the translation and
    // the toggle.
    val selectedSection = remember(notes) { mutableStateOf(0) }
    val translated = remember(notes) { mutableStateOf<String?>(null) }
    val showTranslated = remember(notes) { mutableStateOf(false) }
    val translating = remember(notes) { mutableStateOf(false) }
    if (sections.size > 1) {
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            // Changing section hides the translation, because it belongs to the section shown
            // before.
            sections.forEachIndexed { i, (title, _) ->
                TextButton(enabled = i != selectedSection.value, onClick = {
                    selectedSection.value = i
                    showTranslated.value = false
                }) { Text(title) }
            }
        }
    }
    Row {
        // Pressing while a translation is shown only switches back to the original; otherwise a
        // new translation of the selected section starts.
        TextButton(enabled = !translating.value, onClick = {
            if (showTranslated.value) showTranslated.value = false
            else {
                translating.value = true
                scope.launch { translateReleaseSection(sections, notes, selectedSection, translated, showTranslated, translating) }
            }
        }) {
            Text(appString(when {
                translating.value -> R.string.notes_translating
                showTranslated.value -> R.string.notes_original
                else -> R.string.notes_translate
            }))
        }
    }
    // With a single section the whole notes are shown, headings included; getOrNull falls back to
    // the full notes for an index past the end.
    val original = (if (sections.size > 1) sections.getOrNull(selectedSection.value)?.second else null) ?: notes
    // A translation that is toggled on but absent shows as empty text.
    Text(if (showTranslated.value) translated.value.orEmpty() else original)
}
