/*
 * Pairs a category and label with a download count, all defaulting to empty or zero.
 */
package com.privazo.app

data class CategoryDownloads(val category: String = "", val label: String = "", val downloads: Long = 0)
