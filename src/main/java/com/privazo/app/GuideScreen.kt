/*
 * Shows the Guide tab as one lazy list that holds either the topic cards or the selected topic's
 * detail view. A single remembered selection drives both: tapping a card sets it, and the Back
 * button or the system back gesture clears it. The detail view builds headed sections from the
 * topic's string resources and drops those with nothing to show.
 */
package com.privazo.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The Guide tab: the topics, and one topic's details with a Back button. */
@Composable
fun GuideScreen(activity: MainActivity) {
    val selected = remember { mutableStateOf<GuideTopic?>(null) }
    // Enabled only while a topic is open, so on the topic list a back press goes to the default
    // handler.
    BackHandler(enabled = selected.value != null) { selected.value = null }
    LazyColumn(Modifier.fillMaxWidth().padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        val topic = selected.value
        if (topic == null) {
            // Keyed by topic id, so ids in guideTopics must be unique.
            items(guideTopics, key = { it.id }) { t ->
                Card(onClick = { selected.value = t }, modifier = Modifier.fillMaxWidth()) {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(t.icon, contentDescription = null, modifier = Modifier.padding(end = 12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(appString(t.titleRes), style = MaterialTheme.typography.titleMedium)
                            Text(appString(t.subtitleRes))
                            // Category and badge share one line, joined by a middle dot.
                            Text("${appString(t.categoryRes)} · ${appString(t.badgeRes)}", style = MaterialTheme.typography.labelMedium)
                        }
                    }
                }
            }
        } else {
            item {
                // The back button and the header form one item at the top of the detail list.
                TextButton(onClick = { selected.value = null }) { Text(appString(R.string.guide_back)) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(topic.icon, contentDescription = null, modifier = Modifier.padding(end = 12.dp))
                    Text(appString(topic.titleRes), style = MaterialTheme.typography.titleLarge)
                }
            }
            // Single-resource sections always hold one entry; only tips and steps can be empty and
            // dropped by the filter.
            val sections = listOf(
                R.string.guide_what_it_is to listOf(topic.whatItIsRes),
                R.string.guide_try_first to listOf(topic.tryFirstRes),
                R.string.guide_best_for to listOf(topic.bestForRes),
                R.string.guide_switch_when to listOf(topic.switchWhenRes),
                R.string.guide_tips to topic.tipRes,
                R.string.guide_steps to topic.stepsRes,
            ).filter { it.second.isNotEmpty() }
            // Sections are not keyed, so list positions stand for identity.
            items(sections) { (heading, lines) ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text(appString(heading), style = MaterialTheme.typography.titleSmall)
                        // A single line gets no prefix, steps get "1. ", "2. " and so on, and
                        // other lists get bullets; three steps show "1. " through "3. ".
                        lines.forEachIndexed { i, res ->
                            val prefix = when {
                                lines.size == 1 -> ""
                                heading == R.string.guide_steps -> "${i + 1}. "
                                else -> "• "
                            }
                            Text(prefix + appString(res))
                        }
                    }
                }
            }
        }
    }
}
