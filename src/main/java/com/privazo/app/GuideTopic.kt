/*
 * Describes one guide topic by an id and a Compose ImageVector icon, with its text given as string
 * resource IDs.
 */
package com.privazo.app

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.vector.ImageVector

data class GuideTopic(
    val id: String,
    @param:StringRes val categoryRes: Int,
    @param:StringRes val titleRes: Int,
    @param:StringRes val subtitleRes: Int,
    val icon: ImageVector,
    @param:StringRes val badgeRes: Int,
    @param:StringRes val whatItIsRes: Int,
    @param:StringRes val tryFirstRes: Int,
    @param:StringRes val bestForRes: Int,
    @param:StringRes val switchWhenRes: Int,
    val tipRes: List<Int>,
    val stepsRes: List<Int> = emptyList(),
)
