package com.selvivia.forcescore.export.pdf

/** Which kind of subject a [AiSummaryPdfRequest] describes, so the document can be titled and named. */
enum class AiSummaryKind {
    /**
     * The kind selects the document title and file name pattern.
     */
    ROSTER,
    UNIT,
}
