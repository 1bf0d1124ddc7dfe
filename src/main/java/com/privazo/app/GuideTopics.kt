package com.privazo.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star

/** The topics of the Guide tab, in the order it lists them. */
val guideTopics = listOf(
    GuideTopic(
        id = "turnip",
        categoryRes = R.string.guide_cat_drivers,
        titleRes = R.string.guide_turnip_title,
        subtitleRes = R.string.guide_turnip_subtitle,
        icon = Icons.Default.Build,
        badgeRes = R.string.guide_turnip_badge,
        whatItIsRes = R.string.guide_turnip_what,
        tryFirstRes = R.string.guide_turnip_try_first,
        bestForRes = R.string.guide_turnip_best_for,
        switchWhenRes = R.string.guide_turnip_switch_when,
        tipRes = listOf(R.string.guide_turnip_tip1, R.string.guide_turnip_tip2),
        stepsRes = listOf(R.string.guide_turnip_step1, R.string.guide_turnip_step2, R.string.guide_turnip_step3),
    ),
    GuideTopic(
        id = "qualcomm",
        categoryRes = R.string.guide_cat_drivers,
        titleRes = R.string.guide_qualcomm_title,
        subtitleRes = R.string.guide_qualcomm_subtitle,
        icon = Icons.Default.Star,
        badgeRes = R.string.guide_qualcomm_badge,
        whatItIsRes = R.string.guide_qualcomm_what,
        tryFirstRes = R.string.guide_qualcomm_try_first,
        bestForRes = R.string.guide_qualcomm_best_for,
        switchWhenRes = R.string.guide_qualcomm_switch_when,
        tipRes = listOf(R.string.guide_qualcomm_tip1, R.string.guide_qualcomm_tip2),
        stepsRes = listOf(R.string.guide_qualcomm_step1, R.string.guide_qualcomm_step2),
    ),
    GuideTopic(
        id = "wrappers",
        categoryRes = R.string.guide_cat_drivers,
        titleRes = R.string.guide_wrappers_title,
        subtitleRes = R.string.guide_wrappers_subtitle,
        icon = Icons.Default.Settings,
        badgeRes = R.string.guide_wrappers_badge,
        whatItIsRes = R.string.guide_wrappers_what,
        tryFirstRes = R.string.guide_wrappers_try_first,
        bestForRes = R.string.guide_wrappers_best_for,
        switchWhenRes = R.string.guide_wrappers_switch_when,
        tipRes = listOf(R.string.guide_wrappers_tip1, R.string.guide_wrappers_tip2),
        stepsRes = listOf(R.string.guide_wrappers_step1, R.string.guide_wrappers_step2),
    ),
    GuideTopic(
        id = "components",
        categoryRes = R.string.guide_cat_components,
        titleRes = R.string.guide_components_title,
        subtitleRes = R.string.guide_components_subtitle,
        icon = Icons.Default.Favorite,
        badgeRes = R.string.guide_components_badge,
        whatItIsRes = R.string.guide_components_what,
        tryFirstRes = R.string.guide_components_try_first,
        bestForRes = R.string.guide_components_best_for,
        switchWhenRes = R.string.guide_components_switch_when,
        tipRes = listOf(R.string.guide_components_tip1, R.string.guide_components_tip2),
        stepsRes = listOf(R.string.guide_components_step1, R.string.guide_components_step2),
    ),
    GuideTopic(
        id = "runtime",
        categoryRes = R.string.guide_cat_runtime,
        titleRes = R.string.guide_runtime_title,
        subtitleRes = R.string.guide_runtime_subtitle,
        icon = Icons.Default.Info,
        badgeRes = R.string.guide_runtime_badge,
        whatItIsRes = R.string.guide_runtime_what,
        tryFirstRes = R.string.guide_runtime_try_first,
        bestForRes = R.string.guide_runtime_best_for,
        switchWhenRes = R.string.guide_runtime_switch_when,
        tipRes = listOf(R.string.guide_runtime_tip1, R.string.guide_runtime_tip2),
        stepsRes = listOf(R.string.guide_runtime_step1, R.string.guide_runtime_step2),
    ),
)
