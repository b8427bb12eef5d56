package com.selvivia.forcescore.export.pdf

import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.RosterMetaDerivation

/**
 * Builds [AiSummaryPdfRequest]s for the AI-summary PDF surfaces from already-derived
 * date stamps (the caller passes them). subjectName prefers the extracted roster name
 * (falling back to the file name) or the unit's customName (falling back to its name);
 * blank values become null.
 */
object AiSummaryPdfRequests {

    /** Roster-variant request from the analyzed roster XML (+ its source filename). */
    fun forRoster(
        summaryMarkdown: String,
        rosterXml: String,
        isJson: Boolean,
        fileName: String,
        gameSystemDisplayName: String?,
        generatedOnDisplay: String,
        generatedOnFileStamp: String,
    ): AiSummaryPdfRequest {
        // meta may be null. Then subjectName falls back to the file name minus its last extension
        // ("army.list.ros" gives "army.list"; a name with no dot stays whole), and faction and
        // points become null.
        val meta = RosterMetaDerivation.derive(rosterXml, isJson)
        return AiSummaryPdfRequest(
            kind = AiSummaryKind.ROSTER,
            summaryMarkdown = summaryMarkdown,
            subjectName = meta?.rosterName?.takeIf { it.isNotBlank() }
                ?: fileName.substringBeforeLast('.'),
            datasheetName = null,
            faction = meta?.catalogueNames?.takeIf { it.isNotBlank() },
            points = meta?.cost,
            gameSystemDisplayName = gameSystemDisplayName,
            sourceFileName = fileName,
            generatedOnDisplay = generatedOnDisplay,
            generatedOnFileStamp = generatedOnFileStamp,
        )
    }

    /** Unit-variant request from the selected datasheet [unit]. */
    fun forUnit(
        summaryMarkdown: String,
        unit: GenericUnit,
        generatedOnDisplay: String,
        generatedOnFileStamp: String,
    ): AiSummaryPdfRequest {
        // A blank or "0" cost becomes null rather than a zero points value. datasheetName is
        // always unit.name, even when subjectName already equals it.
        return AiSummaryPdfRequest(
            kind = AiSummaryKind.UNIT,
            summaryMarkdown = summaryMarkdown,
            subjectName = unit.customName?.takeIf { it.isNotBlank() } ?: unit.name,
            datasheetName = unit.name,
            faction = null,
            points = unit.primaryCost.takeIf { it.isNotBlank() && it != "0" },
            gameSystemDisplayName = unit.gameSystem.displayName,
            sourceFileName = null,
            generatedOnDisplay = generatedOnDisplay,
            generatedOnFileStamp = generatedOnFileStamp,
        )
    }
}
