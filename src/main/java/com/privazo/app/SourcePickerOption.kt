/*
 * Describes one selectable source entry for a picker. Only id, name, description and the
 * experimental flag are required.
 */
package com.privazo.app

internal data class SourcePickerOption(
    val id: String,
    val name: String,
    val description: String,
    val experimental: Boolean,
    val category: String = "general",
    val archived: Boolean = false,
    val updatedHint: String? = null,
    val preview: List<PreviewItem> = emptyList(),
    val avatarUrl: String? = null,
)
