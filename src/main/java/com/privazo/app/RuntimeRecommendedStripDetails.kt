/*
 * Renders the text block of a recommended runtime card: a one-line name, a two-line hint and a
 * coloured status line, stacked with 4dp gaps.
 */
package com.privazo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** 推荐卡片下半部：名称 / 描述 / 状态 Text */
@Composable
fun RuntimeRecommendedStripDetails(comp: RuntimeComponent) {
    Column(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // Long names are cut to one line with an ellipsis.
        Text(
            text = comp.name,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            text = comp.chineseHint,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        // This uses the same readiness test as the click handler. A ready component with a
        // download URL shows its formatted size and install tag joined by a dot. Otherwise it
        // shows the reason it cannot be downloaded, so the text matches whether a tap will act.
        Text(
            text = if (comp.isReady && comp.downloadUrl.isNotBlank())
                "${formatFileSize(comp.fileSize)} · ${comp.installTag}"
            else comp.noDownloadReason,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.primary
        )
    }
}
