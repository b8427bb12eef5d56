/*
 * Holds the fixed list of export detail levels offered for choosing, pairing each
 * ExportGranularity with a title and description. Entries run from least to most detail. The
 * JvmName annotation fixes the class name JVM callers use.
 */
@file:JvmName("ExportFormatKt")

package com.selvivia.forcescore.export

val exportGranularityOptions: List<ExportGranularityOption> = listOf(
    ExportGranularityOption(
        granularity = ExportGranularity.TOURNAMENT,
        title = "Tournament",
        description = "Unit names, counts, and points only \u2014 ideal for tournament submissions"
    ),
    ExportGranularityOption(
        granularity = ExportGranularity.STANDARD,
        title = "Standard",
        description = "Units with all selections and upgrades \u2014 great for sharing with friends"
    ),
    ExportGranularityOption(
        granularity = ExportGranularity.FULL,
        title = "Full",
        description = "Everything: upgrades, weapon profiles, abilities, and notes \u2014 for printing"
    )
)
