package com.privazo.app

/**
 * Both fields are nullable, so callers must handle absent values.
 */
data class RepoMeta(
    val pushedAt: Long?,
    val stars: Long?
)
