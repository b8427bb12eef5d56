package com.selvivia.forcescore.stats

/**
 * Raw XML content extracted from a saved roster file.
 */
data class RosterFileContent(
    val filename: String,
    val xmlContent: String
)
