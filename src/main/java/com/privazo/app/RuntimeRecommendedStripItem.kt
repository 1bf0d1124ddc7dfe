/*
 * Adds one clickable card per recommended runtime component to a lazy list. Tapping a card hands
 * that component to onDownload, and RuntimeRecommendedStripDetails fills in the card.
 */
package com.privazo.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

fun LazyListScope.recommendedRuntimeStripItems(
    items: List<RuntimeComponent>,
    onDownload: (RuntimeComponent) -> Unit,
) {
    // Each item remembers its click lambda, keyed on the component and onDownload, so the lambda
    // is rebuilt only when either one changes.
    items(items) { component ->
        val actionOnDownload = remember(component, onDownload) {
            { onDownload(component) }
        }
        // The card is a fixed 150 dp wide, with primaryContainer at 45 percent alpha as its color.
        Card(
            modifier = Modifier
                .width(150.dp)
                .clickable(onClick = actionOnDownload),
            shape = RoundedCornerShape(14.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.primaryContainer.copy(0.45f),
            ),
        ) {
            RuntimeRecommendedStripDetails(component)
        }
    }
}
