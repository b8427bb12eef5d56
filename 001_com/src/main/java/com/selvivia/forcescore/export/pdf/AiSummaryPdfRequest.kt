package com.selvivia.forcescore.export.pdf

/**
 * Fields that don't apply to [kind] stay null. The two date strings default to empty when no stamp
 * is supplied.
 */
data class AiSummaryPdfRequest(
    val kind: AiSummaryKind,
    val summaryMarkdown: String,
    val subjectName: String, // roster name (or file name without extension) for rosters; customName or name for units
    val datasheetName: String? = null, // unit only: the unit's datasheet name
    val faction: String? = null,     // roster only (null for unit)
    val points: String? = null,
    val gameSystemDisplayName: String? = null,
    val sourceFileName: String? = null,        // roster only: original filename
    val generatedOnDisplay: String = "",   // PdfDateStamps.display
    val generatedOnFileStamp: String = "", // PdfDateStamps.fileStamp
)
