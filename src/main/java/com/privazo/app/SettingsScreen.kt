/*
 * Builds the Settings list from cards of choice buttons. Each button reads its current value from
 * SettingsManager and writes the new one back, and because those reads are observed state the
 * selected button updates at once. The accelerator card also keeps local state for the mode, the
 * custom node text and the last test's latencies, speeds, chosen node and running flag, and it
 * hands all of them to runAcceleratorTest from a coroutine scoped to the screen.
 */
package com.privazo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** The Settings tab: language, theme, colours, UI scale, driver matching and the accelerator. */
@Composable
fun SettingsScreen(activity: MainActivity) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Seeded once from SettingsManager and kept in step by the mode buttons. It is passed to
    // runAcceleratorTest and decides whether the chosen-node line is shown.
    val mode = remember { mutableStateOf(SettingsManager.acceleratorMode) }
    val customNode = remember { mutableStateOf(SettingsManager.customNode) }
    // Null until a test has run; the results column appears only once latencies is set.
    val latencies = remember { mutableStateOf<Map<String, Long>?>(null) }
    val speeds = remember { mutableStateOf<Map<String, Long>?>(null) }
    // Holds the chosen node's name and its formatted latency for the AUTO line.
    val autoResult = remember { mutableStateOf<Pair<String, String>?>(null) }
    val testing = remember { mutableStateOf(false) }

    LazyColumn(Modifier.fillMaxWidth().padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            SettingsCard(appString(R.string.settings_language)) {
                // Each button's selected state compares against the stored language, so the
                // highlighted button always matches what SettingsManager holds.
                listOf(
                    AppLanguage.SYSTEM to R.string.language_system,
                    AppLanguage.ENGLISH to R.string.language_english,
                    AppLanguage.CHINESE to R.string.language_chinese,
                ).forEach { (lang, label) ->
                    ChoiceButton(appString(label), SettingsManager.appLanguage == lang) { SettingsManager.appLanguage = lang }
                }
            }
        }
        item {
            SettingsCard(appString(R.string.settings_theme_mode)) {
                listOf(
                    ThemeMode.SYSTEM to R.string.theme_system,
                    ThemeMode.LIGHT to R.string.theme_light,
                    ThemeMode.DARK to R.string.theme_dark,
                    ThemeMode.AMOLED to R.string.theme_amoled,
                ).forEach { (m, label) ->
                    ChoiceButton(appString(label), SettingsManager.themeMode == m) { SettingsManager.themeMode = m }
                }
            }
        }
        item {
            SettingsCard(appString(R.string.settings_color_theme)) {
                listOf(
                    ColorTheme.DYNAMIC to R.string.color_dynamic,
                    ColorTheme.EMUHUB to R.string.color_emuhub,
                    ColorTheme.BLUE to R.string.color_blue,
                    ColorTheme.PURPLE to R.string.color_purple,
                    ColorTheme.ORANGE to R.string.color_orange,
                    ColorTheme.CN to R.string.color_cn,
                ).forEach { (t, label) ->
                    ChoiceButton(appString(label), SettingsManager.colorTheme == t) { SettingsManager.colorTheme = t }
                }
            }
        }
        item {
            SettingsCard(appString(R.string.settings_ui_scale)) {
                // Lists every UiScale entry in declaration order with its own label, so a new
                // entry appears here without edits.
                UiScale.entries.forEach { s ->
                    ChoiceButton(appString(s.labelRes), SettingsManager.uiScale == s) { SettingsManager.uiScale = s }
                }
            }
        }
        item {
            Card(Modifier.fillMaxWidth()) {
                // Read during composition so that the switch follows the stored value.
                val checked = SettingsManager.matchDriversByDevice
                // The whole row is toggleable with the Switch role, and the Switch has no handler
                // of its own, so a tap anywhere on the row flips the setting exactly once.
                Row(
                    Modifier.fillMaxWidth()
                        .toggleable(checked, role = Role.Switch) { SettingsManager.matchDriversByDevice = it }
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(appString(R.string.settings_match_drivers), Modifier.weight(1f))
                    Switch(checked = checked, onCheckedChange = null)
                }
            }
        }
        item {
            // The text field, the test button and the results go into the below slot, under the
            // mode buttons. Every keystroke is saved: the field shows the raw text, while
            // SettingsManager stores it trimmed. The button sets testing before launching the
            // coroutine, so it disables on the same click.
            SettingsCard(appString(R.string.settings_accelerator), below = {
                OutlinedTextField(
                    value = customNode.value,
                    onValueChange = { customNode.value = it; SettingsManager.customNode = it },
                    label = { Text(appString(R.string.accelerator_custom_hint)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Button(
                    onClick = {
                        testing.value = true
                        scope.launch { runAcceleratorTest(context, latencies, speeds, mode, autoResult, testing) }
                    },
                    enabled = !testing.value,
                ) {
                    Text(appString(if (testing.value) R.string.accelerator_testing else R.string.accelerator_test))
                }
                latencies.value?.let { lats ->
                    Column {
                        // Shows one line per node, in Accelerator.nodes order. A node without a
                        // measured speed shows "—", and its latency, which may be null, is
                        // formatted by Accelerator.formatLatency.
                        Accelerator.nodes.forEach { node ->
                            val speed = speeds.value?.get(node.id)?.let { formatSpeed(it) } ?: "—"
                            Text("${node.displayName}: ${Accelerator.formatLatency(context, lats[node.id])} · $speed")
                        }
                        // The chosen-node line appears only in AUTO mode, and only after
                        // autoResult is set.
                        if (mode.value == Accelerator.Mode.AUTO) {
                            autoResult.value?.let { (name, lat) -> Text(appString(R.string.accelerator_chosen, name, lat)) }
                        }
                    }
                }
            }) {
                // These mode buttons form the choices row, and the order of this list is their
                // display order.
                listOf(
                    Accelerator.Mode.AUTO to R.string.accelerator_auto,
                    Accelerator.Mode.DIRECT to R.string.accelerator_direct,
                    Accelerator.Mode.CUSTOM to R.string.accelerator_custom,
                ).forEach { (m, label) ->
                    ChoiceButton(appString(label), mode.value == m) {
                        // Local state and the stored setting are set together, so the results
                        // column and SettingsManager agree.
                        mode.value = m
                        SettingsManager.acceleratorMode = m
                    }
                }
            }
        }
    }
}

/**
 * Choices wrap across lines through FlowRow, which needs the experimental layout opt-in; below
 * defaults to nothing.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SettingsCard(title: String, below: @Composable () -> Unit = {}, choices: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { choices() }
            below()
        }
    }
}

@Composable
private fun ChoiceButton(label: String, selected: Boolean, onClick: () -> Unit) {
    // Selection shows only in the style, a filled Button when selected and an outlined one
    // otherwise; both run onClick.
    if (selected) Button(onClick = onClick) { Text(label) } else OutlinedButton(onClick = onClick) { Text(label) }
}

/**
 * Switches to MB at exactly 1048576 bytes per second, so 1572864 gives "1.5 MB/s" and 512000 gives
 * "500.0 KB/s", formatted in the default locale.
 */
private fun formatSpeed(bytesPerSecond: Long): String =
    if (bytesPerSecond >= 1024 * 1024) "%.1f MB/s".format(bytesPerSecond / 1048576.0)
    else "%.1f KB/s".format(bytesPerSecond / 1024.0)
