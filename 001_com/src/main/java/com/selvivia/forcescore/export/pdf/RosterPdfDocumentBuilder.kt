/*
 * Turns a roster, or text already exported from one, into a ForcesPdfDocument. `build` exports the
 * roster through RosterTextExporter and hands the text to `buildFromExportedText`. That method
 * parses the text with RosterTextPdfReader and derives the title and subtitle. It then places the
 * parsed blocks between a header (title, optional subtitle, divider) and an optional generated-on
 * caption. The two date strings are passed through unchanged: the display one reaches the footer
 * and caption, the file stamp reaches the suggested file name.
 */
package com.selvivia.forcescore.export.pdf

import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.export.ExportGranularity
import com.selvivia.forcescore.export.RosterTextExporter
import com.selvivia.forcesmodels.AppCopy

/**
 * Builds a [ForcesPdfDocument] for one roster at one granularity. Reuses [RosterTextExporter]
 * output as the body.
 */
object RosterPdfDocumentBuilder {

    fun build(
        roster: RosterVO,
        granularity: ExportGranularity,
        generatedOnDisplay: String = "",
        generatedOnFileStamp: String = "",
    ): ForcesPdfDocument =
        buildFromExportedText(
            exportedText = RosterTextExporter.export(roster, granularity),
            granularity = granularity,
            generatedOnDisplay = generatedOnDisplay,
            generatedOnFileStamp = generatedOnFileStamp,
        )

    fun buildFromExportedText(
        exportedText: String,
        granularity: ExportGranularity,
        generatedOnDisplay: String = "",
        generatedOnFileStamp: String = "",
    ): ForcesPdfDocument {
        val reading = RosterTextPdfReader.read(exportedText)
        // A trailing bracketed cost is stripped, so "Strike Force [2000pts]" becomes "Strike
        // Force". A missing or blank title falls back to DEFAULT_TITLE.
        val title = (reading.title ?: "").withoutTrailingCost()
            .ifBlank { DEFAULT_TITLE }
        // The granularity label is always added, so the subtitle holds at least that label.
        val subtitle = buildSubtitle(reading, granularity)

        val blocks = buildList {
            add(
                PdfBlock(
                    kind = PdfBlockKind.DOCUMENT_TITLE,
                    text = PdfStyledText.plain(title),
                ),
            )
            if (subtitle.isNotBlank()) {
                add(
                    PdfBlock(
                        kind = PdfBlockKind.SUBTITLE,
                        text = PdfStyledText.plain(subtitle),
                    ),
                )
            }
            add(PdfBlock(kind = PdfBlockKind.DIVIDER))
            // If the reader found no body blocks, an italic notice takes their place so the body
            // is never empty.
            addAll(reading.blocks.ifEmpty { listOf(emptyBodyNotice()) })
            // The closing divider and caption appear only for a non-blank display date. footerLeft
            // receives the date string either way.
            if (generatedOnDisplay.isNotBlank()) {
                add(PdfBlock(kind = PdfBlockKind.DIVIDER))
                add(
                    PdfBlock(
                        kind = PdfBlockKind.CAPTION,
                        text = PdfStyledText.plain(AppCopy.rosterPdfGeneratedOn(generatedOnDisplay)),
                    ),
                )
            }
        }

        return ForcesPdfDocument(
            title = title,
            subtitle = subtitle,
            footerLeft = AppCopy.rosterPdfFooterLeft(generatedOnDisplay),
            suggestedFileName = PdfFileNames.sanitize(
                AppCopy.rosterPdfFileName(
                    rosterName = title,
                    dateStamp = generatedOnFileStamp,
                ),
            ),
            blocks = blocks,
        )
    }

    /**
     * Gives the fixed English label shown at the end of the subtitle.
     */
    fun granularityLabel(granularity: ExportGranularity): String = when (granularity) {
        ExportGranularity.TOURNAMENT -> "Tournament"
        ExportGranularity.STANDARD -> "Standard"
        ExportGranularity.FULL -> "Full"
    }

    /**
     * Blank or missing values are dropped before joining. For example, game system "X", total
     * "2000pts" and STANDARD give "X · 2000pts · Standard", while a reading with neither value
     * gives just "Standard".
     */
    private fun buildSubtitle(
        reading: RosterTextPdfReader.Reading,
        granularity: ExportGranularity,
    ): String = listOf(
        reading.gameSystem?.takeIf { it.isNotBlank() },
        reading.total?.takeIf { it.isNotBlank() },
        granularityLabel(granularity),
    ).filterNotNull().joinToString(" · ")

    /**
     * Strips the text only when it ends with "]" and the last '[' sits after the first character.
     * "[2000pts]" alone is kept whole because its '[' is at index 0, and "A [b] c" is kept because
     * it does not end with "]".
     */
    private fun String.withoutTrailingCost(): String {
        val trimmed = trim()
        if (!trimmed.endsWith("]")) return trimmed
        val start = trimmed.lastIndexOf('[')
        if (start <= 0) return trimmed
        return trimmed.substring(0, start).trim()
    }

    private fun emptyBodyNotice(): PdfBlock =
        PdfBlock(
            kind = PdfBlockKind.PARAGRAPH,
            text = PdfStyledText(
                listOf(PdfInlineRun("This roster has no units to print.", PdfInlineStyle.ITALIC)),
            ),
        )

    private const val DEFAULT_TITLE = "Export Roster"
}
