/*
 * Pairs a Compose vector icon with a line of display text.
 */
package com.privazo.app

import androidx.compose.ui.graphics.vector.ImageVector

internal data class PreviewItem(val icon: ImageVector, val text: String)
