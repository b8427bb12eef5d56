package com.selvivia.forcescore.export.pdf

import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GenericUnit
import java.time.LocalDate

/**
 * Builds [AiSummaryPdfRequest]s for the AI-summary PDF surfaces. Thin facade over
 * [AiSummaryPdfRequests], adding only the [PdfDateStamps] display/file-stamp strings
 * (with an injectable `today`).
 */
object AiSummaryPdfRequestFactory {

    /** Roster-variant request from the analyzed roster XML (+ its source filename). */
    fun forRoster(
        summaryMarkdown: String,
        rosterXml: String,
        isJson: Boolean,
        fileName: String,
        gameSystem: GameSystem? = null,
        today: LocalDate = LocalDate.now(),
    ): AiSummaryPdfRequest {
        // Both stamps are computed from the one `today` value, so the displayed date and the
        // file-name stamp always agree, even if the call runs across midnight.
        return AiSummaryPdfRequests.forRoster(
            summaryMarkdown = summaryMarkdown,
            rosterXml = rosterXml,
            isJson = isJson,
            fileName = fileName,
            gameSystemDisplayName = gameSystem?.displayName,
            generatedOnDisplay = PdfDateStamps.display(today),
            generatedOnFileStamp = PdfDateStamps.fileStamp(today),
        )
    }

    /** Unit-variant request from the selected datasheet [unit]. */
    fun forUnit(
        summaryMarkdown: String,
        unit: GenericUnit,
        today: LocalDate = LocalDate.now(),
    ): AiSummaryPdfRequest {
        // Unlike the roster variant, no game system is passed here, because forUnit reads it from
        // the unit itself.
        return AiSummaryPdfRequests.forUnit(
            summaryMarkdown = summaryMarkdown,
            unit = unit,
            generatedOnDisplay = PdfDateStamps.display(today),
            generatedOnFileStamp = PdfDateStamps.fileStamp(today),
        )
    }
}
