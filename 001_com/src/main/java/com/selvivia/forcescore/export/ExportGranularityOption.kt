/*
 * Pairs a detail level with the title and description shown for it.
 */
package com.selvivia.forcescore.export

data class ExportGranularityOption(
    val granularity: ExportGranularity,
    val title: String,
    val description: String
)
