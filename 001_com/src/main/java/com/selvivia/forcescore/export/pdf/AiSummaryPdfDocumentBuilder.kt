/*
 * Converts an AiSummaryPdfRequest into a ForcesPdfDocument. It builds a flat list of PdfBlocks in
 * reading order: a title, an optional subtitle naming the subject, labelled context facts, a
 * divider, the Markdown body, then an optional generated-on caption. The build method drives this
 * path and appends the blocks that each private helper returns. The subject name is trimmed once
 * and passed down. The subtitle, fact filtering, heading stripping and file name therefore all
 * compare against the same value.
 */
package com.selvivia.forcescore.export.pdf

import com.selvivia.forcesmodels.AppCopy

/**
 * Turns an AI summary written in Markdown into a [ForcesPdfDocument].
 */
internal object AiSummaryPdfDocumentBuilder {

    fun build(request: AiSummaryPdfRequest): ForcesPdfDocument {
        val documentTitle = documentTitle(request.kind)
        // A subject made only of whitespace trims to empty. It then gets no subtitle, and
        // suggestedFileName falls through to the faction.
        val subjectName = request.subjectName.trim()
        val blocks = mutableListOf<PdfBlock>()

        blocks += PdfBlock(PdfBlockKind.DOCUMENT_TITLE, PdfStyledText.plain(documentTitle))
        if (subjectName.isNotBlank()) {
            blocks += PdfBlock(PdfBlockKind.SUBTITLE, PdfStyledText.plain(subjectName))
        }

        blocks += contextRows(request, subjectName)
        blocks += PdfBlock(PdfBlockKind.DIVIDER)
        blocks += body(request, documentTitle, subjectName)

        // The caption and its divider are added or skipped together, so no divider appears without
        // a date below it.
        if (request.generatedOnDisplay.isNotBlank()) {
            blocks += PdfBlock(PdfBlockKind.DIVIDER)
            blocks += PdfBlock(
                PdfBlockKind.CAPTION,
                PdfStyledText.plain(AppCopy.summaryPdfGeneratedOn(request.generatedOnDisplay))
            )
        }

        return ForcesPdfDocument(
            title = documentTitle,
            subtitle = subjectName,
            footerLeft = AppCopy.summaryPdfFooterLeft(documentTitle, request.generatedOnDisplay),
            suggestedFileName = suggestedFileName(request, subjectName),
            blocks = blocks,
        )
    }

    /**
     * These strings also decide which leading heading is stripped and serve as the last-resort
     * file name subject, so renaming them changes both.
     */
    fun documentTitle(kind: AiSummaryKind): String = when (kind) {
        AiSummaryKind.ROSTER -> "Army Summary"
        AiSummaryKind.UNIT -> "Unit Analysis"
    }

    /** The labelled facts printed under the title, skipping anything blank. */
    private fun contextRows(
        request: AiSummaryPdfRequest,
        subjectName: String,
    ): List<PdfBlock> = buildList {
        // Null, empty or whitespace-only values add no row. Other values are trimmed, and keyValue
        // parses them as inline Markdown.
        fun fact(label: String, value: String?) {
            val clean = value?.trim()?.takeIf { it.isNotEmpty() } ?: return
            add(keyValue(label, clean))
        }

        // The subtitle already names the subject, so a value restating it is skipped.
        val unitName = request.datasheetName?.trim()?.takeIf {
            // isEmpty is enough because the value is already trimmed. For example, datasheetName "
            // Intercessors " with subject "intercessors" is dropped.
            !it.isEmpty() && !it.equals(subjectName, ignoreCase = true)
        }
        unitName?.let { fact("Unit", it) }

        // These three facts always follow Unit in this fixed order. Points arrive as text, so the
        // row shows exactly what the caller supplied.
        fact("Faction", request.faction)
        fact("Points", request.points)
        fact("Game System", request.gameSystemDisplayName)

        // The source file name appears as "Roster" only when it differs from the subject, using
        // the same case-insensitive test as the unit name.
        request.sourceFileName?.trim()?.takeIf {
            !it.isEmpty() && !it.equals(subjectName, ignoreCase = true)
        }?.let { fact("Roster", it) }
    }

    /**
     * The label stays plain text, while the value is parsed as inline Markdown.
     */
    private fun keyValue(label: String, value: String) = PdfBlock(
        kind = PdfBlockKind.KEY_VALUE,
        text = PdfMarkdownParser.parseInline(value),
        label = label,
    )

    private fun body(
        request: AiSummaryPdfRequest,
        documentTitle: String,
        subjectName: String,
    ): List<PdfBlock> {
        // Stripping runs before parsing, so a restated title never becomes a body block.
        val source = stripRedundantLeadingHeading(
            markdown = request.summaryMarkdown,
            documentTitle = documentTitle,
            subjectName = subjectName,
        )
        val parsed = PdfMarkdownParser.parseBlocks(source)
        // A summary holding only "# Army Summary" becomes empty after stripping. It falls to the
        // placeholder below if the parser returns no blocks for it.
        if (parsed.isNotEmpty()) return parsed

        // An empty summary still gets a readable body rather than a header over nothing.
        return listOf(
            PdfBlock(
                PdfBlockKind.PARAGRAPH,
                PdfStyledText(
                    listOf(
                        PdfInlineRun(
                            text = "This summary came back empty. Try generating it again in Forces.",
                            style = PdfInlineStyle.ITALIC,
                        )
                    )
                )
            )
        )
    }

    /**
     * A leading `# Heading` that simply restates the document title or the subject is dropped so the
     * PDF doesn't open with the same line twice; any other leading heading is real content and left
     * alone.
     */
    private fun stripRedundantLeadingHeading(
        markdown: String,
        documentTitle: String,
        subjectName: String,
    ): String {
        // CRLF is replaced before lone CR, so a Windows line ending becomes one newline rather
        // than two.
        val normalized = markdown.replace("\r\n", "\n").replace('\r', '\n')
        val lines = normalized.split("\n")
        // An all-blank summary has no heading to strip and is returned unchanged.
        val firstContentIndex = lines.indexOfFirst { it.isNotBlank() }
        if (firstContentIndex < 0) return normalized

        // Only the first non-blank line is tested. "## Title" and "#Title" do not match the
        // pattern, so nothing is removed for them.
        val headingText = LEADING_H1.find(lines[firstContentIndex].trim())
            ?.groupValues?.get(1)?.trim()
            ?: return normalized

        // For example, "# army summary" in a ROSTER request matches "Army Summary" and is removed.
        // A subject is compared only when it is not blank.
        val redundant = headingText.equals(documentTitle, ignoreCase = true) ||
            (subjectName.isNotBlank() && headingText.equals(subjectName, ignoreCase = true))

        if (!redundant) return normalized
        // Any blank lines before the heading are dropped with it. Everything after the heading
        // stays, including its blank lines.
        return lines.drop(firstContentIndex + 1).joinToString("\n")
    }

    private fun suggestedFileName(
        request: AiSummaryPdfRequest,
        subjectName: String,
    ): String {
        // Fallback order is subject, then faction, then source file name without ".pdf", then
        // document title. For example, with no subject and no faction, "list.pdf" gives "list".
        val subject = subjectName.takeIf { it.isNotEmpty() }
            ?: request.faction?.trim()?.takeIf { it.isNotEmpty() }
            ?: request.sourceFileName?.trim()?.takeIf { it.isNotEmpty() }?.removeSuffix(PDF_EXTENSION)
            ?: documentTitle(request.kind)

        val base = when (request.kind) {
            AiSummaryKind.ROSTER -> AppCopy.rosterSummaryPdfFileName(subject, request.generatedOnFileStamp)
            AiSummaryKind.UNIT -> AppCopy.unitSummaryPdfFileName(subject, request.generatedOnFileStamp)
        }
        // The sanitizer, not this method, decides which characters survive in the returned name.
        return PdfFileNames.sanitize(base)
    }

    // A level-one Markdown heading; group 1 captures its text.
    private val LEADING_H1 = Regex("^#[ \\t]+(\\S.*)$")

    /**
     * removeSuffix matches case-sensitively, so a name ending in ".PDF" keeps its extension.
     */
    private const val PDF_EXTENSION = ".pdf"
}
