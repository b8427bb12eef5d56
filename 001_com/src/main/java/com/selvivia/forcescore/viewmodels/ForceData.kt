package com.selvivia.forcescore.viewmodels

/**
 * forceEntryId and constraints may be omitted. They then default to an empty string and an empty
 * map.
 */
data class ForceData(
    val id: String,
    val name: String,
    val catalogueName: String,
    val forceEntryName: String,
    val forceEntryId: String = "",
    val constraints: Map<String, Int> = emptyMap()
)
