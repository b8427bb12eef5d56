package com.selvivia.forcescore.rosterimport.gwapp

import com.selvivia.forcescore.rosterimport.DetachmentApplier
import com.selvivia.forcescore.rosterimport.NewRecruitBannerHeader

/** Stateless parser for the paragraph-structured text export of the GW app. */
object GwAppExportParser {

    data class ParsedGwRoster(
        val header: ParsedGwHeader,
        val units: List<ParsedGwUnit>,
        val unrecognizedParagraphs: List<String>,
    )

    data class ParsedGwHeader(
        val title: String,
        /** Total army-list points from the title line (its trailing "(N Points)"); null if absent. */
        val totalPoints: Int?,
        val faction: String?,
        val detachment: String?,
        val mission: String?,
        /** Battle-size descriptor from a header line with a points suffix (e.g. "Strike Force"); null if absent. */
        val battleSize: String?,
        /** Points ceiling stated in the battle-size suffix ("Strike Force (2,000 points)" → 2000); null if absent. */
        val battleSizePoints: Int?,
        /** Points for the detachment ("(500 Detachment Points)"); kept separate from the battle-size points. */
        val detachmentPoints: Int? = null,
    ) {
        /** [detachment] split into individual detachment names. */
        val detachments: List<String> get() = DetachmentApplier.splitNames(detachment)
    }

    data class ParsedGwUnit(
        val name: String,
        val points: Int,
        val section: String?,
        val isWarlord: Boolean,
        val enhancement: String?,
        val rawChildLines: List<String>,
    )

    fun parse(text: String): ParsedGwRoster {
        val blocks = splitIntoParagraphs(text)
        if (blocks.isEmpty()) return ParsedGwRoster(
            header = ParsedGwHeader(
                title = "",
                totalPoints = null,
                faction = null,
                detachment = null,
                mission = null,
                battleSize = null,
                battleSizePoints = null,
            ),
            units = emptyList(),
            unrecognizedParagraphs = emptyList(),
        )

        val firstDivider = blocks.indexOfFirst { it.isSingleLineSectionDivider() }
        /**
         * With no divider, the header is only the first paragraph. With a divider as the first
         * block, the header is parsed from an empty string, so all its fields are empty or null.
         */
        val headerEnd = if (firstDivider < 0) 1 else firstDivider
        val header = parseHeader(blocks.take(headerEnd).joinToString("\n"))

        val units = mutableListOf<ParsedGwUnit>()
        val unrecognized = mutableListOf<String>()
        var currentSection: String? = null
        for (block in blocks.drop(headerEnd)) {
            val blockLines = block.lines()
            // leading labelled section line ("LABEL:") — extract label and strip it
            val unitFirstIndex = blockLines.indexOfFirst { labelledSectionLine.find(it.trim()) == null }
            val labelledPrefix = if (unitFirstIndex < 0) blockLines else blockLines.take(unitFirstIndex)
            // Only the last of several stacked labels becomes the current section.
            labelledPrefix.lastOrNull()?.let {
                // This find cannot return null, because every prefix line already matched the same
                // pattern.
                val result = labelledSectionLine.find(it.trim())!!
                currentSection = result.groupValues[1]  // group 1 is the label
            }
            val linesToParse = blockLines.drop(labelledPrefix.size)

            if (linesToParse.isEmpty()) continue
            val first = linesToParse.first()
            // Footers are recognised only as the first remaining line of a block.
            if (first.startsWith(FOOTER_PREFIX) || first.startsWith(NEWRECRUIT_FOOTER_PREFIX)) continue

            // single-line all-caps section divider mid-text
            if (linesToParse.size == 1 && first.isSectionDivider()) {
                currentSection = first.trim()
                continue
            }

            val unit = parseUnitBlock(linesToParse, currentSection)
            if (unit != null) {
                units.add(unit)
            } else {
                // The original block is kept, including any stripped label lines.
                unrecognized.add(block)
            }
        }
        return ParsedGwRoster(header = header, units = units, unrecognizedParagraphs = unrecognized)
    }

    /**
     * "Intercessors (1,160 pts)" gives name "Intercessors" and "1,160". The lazy name group lets
     * trailing spaces fall to the suffix.
     */
    private val pointsSuffix = Regex("^(.+?)\\s*\\((\\d[\\d,]*)\\s*(?:[Pp]oints?|[Pp]ts)\\)\\s*$")
    private val detachmentSuffix = Regex("^(.+?)\\s*\\((\\d[\\d,]*)\\s*Detachment Points?\\)\\s*$")
    private val allCapsLine = Regex("^[A-Z][A-Z0-9 '&/-]*$")
    // A labelled section line ends with ":" (e.g. "BATTLELINE:", "DEDICATED TRANSPORTS:").
    private val labelledSectionLine = Regex("^([A-Z][A-Za-z0-9 '&/-]*):$")

    private const val FOOTER_PREFIX = "Exported with App Version:"
    private const val NEWRECRUIT_FOOTER_PREFIX = "Created with newrecruit.eu"
    private const val ENHANCEMENTS_PREFIX = "Enhancements:"
    private const val WARLORD_LINE = "Warlord"
    private fun String.isSingleLineSectionDivider(): Boolean =
        lines().let { it.size == 1 && it[0].isSectionDivider() }

    private fun splitIntoParagraphs(text: String): List<String> {
        // Treat CRLF and LF uniformly; a blank line between lines separates paragraphs, blank lines inside are dropped.
        return text.split(Regex("\\r?\\n\\s*\\r?\\n"))
            .map { block -> block.split(Regex("\\r?\\n")).filter { it.isNotBlank() } }
            .filter { it.isNotEmpty() }
            .map { it.joinToString("\n") }
    }

    private fun String.isSectionDivider(): Boolean {
        val trimmed = trim()
        return trimmed.any { it.isLetter() } && trimmed.matches(allCapsLine)
    }

    private fun parseHeader(paragraph: String): ParsedGwHeader {
        val lines = paragraph.lines().map { it.trim() }.filter { it.isNotBlank() }
        if (lines.isEmpty()) return ParsedGwHeader(
            title = "",
            totalPoints = null,
            faction = null,
            detachment = null,
            mission = null,
            battleSize = null,
            battleSizePoints = null,
        )

        // newrecruit.eu banner form — parse it distinctly, then map onto the shared header shape.
        if (NewRecruitBannerHeader.isRule(lines.first())) return parseBannerHeader(lines)

        val titleMatch = pointsSuffix.find(lines[0])
        // Without a points suffix, the whole first line is the title and totalPoints is null.
        val title = titleMatch?.groupValues?.get(1)?.trim() ?: lines[0]
        val titlePoints = titleMatch?.groupValues?.get(2)?.parsePoints()

        // Single-line title with " - " separated segments.
        if (lines.size == 1 && title.contains(" - ")) {
            return parseDashedHeader(title, titlePoints)
        }
        // The second header line is taken as the faction verbatim.
        val faction = lines.getOrNull(1)
        var detachment: String? = null
        var detachmentPoints: Int? = null
        var mission: String? = null
        var battleSize: String? = null
        var battleSizePoints: Int? = null
        // From the third line on, a detachment suffix sets the detachment and a points suffix sets
        // the battle size, with later matches overwriting earlier ones. Only the first unmatched
        // line becomes the mission; further ones are ignored.
        lines.drop(2).forEach { line ->
            val detachmentMatch = detachmentSuffix.find(line)
            val pointsMatch = pointsSuffix.find(line)
            if (detachmentMatch != null) {
                detachment = detachmentMatch.groupValues[1].trim()
                detachmentPoints = detachmentMatch.groupValues[2].parsePoints()
            } else if (pointsMatch != null) {
                battleSize = pointsMatch.groupValues[1].trim()
                battleSizePoints = pointsMatch.groupValues[2].parsePoints()
            } else if (mission == null) {
                mission = line
            }
        }
        return ParsedGwHeader(
            title = title,
            totalPoints = titlePoints,
            faction = faction,
            detachment = detachment,
            mission = mission,
            battleSize = battleSize,
            battleSizePoints = battleSizePoints,
            detachmentPoints = detachmentPoints,
        )
    }

    private fun parseUnitBlock(lines: List<String>, section: String?): ParsedGwUnit? {
        val head = lines.first()
        // A unit's first line is never indented — indented lines are the child detail (Warlord / Enhancements / wargear).
        if (head != head.trimStart()) return null
        val m = pointsSuffix.find(head) ?: return null
        val name = m.groupValues[1].trim()
        // The pattern guarantees digits, so this is null only on Int overflow; "9,999,999,999
        // Points" gives null and the block goes to unrecognized.
        val points = m.groupValues[2].parsePoints() ?: return null
        // "  • Warlord" becomes "Warlord". The ParsedGwUnit still receives the untrimmed original
        // lines.
        val children = lines.drop(1).map { it.trim().removePrefix("•").removePrefix("◦").trim() }
        val isWarlord = children.any { it == WARLORD_LINE }
        // Only the first "Enhancements:" line counts.
        val enhancement = children.firstNotNullOfOrNull {
            if (it.startsWith(ENHANCEMENTS_PREFIX)) it.removePrefix(ENHANCEMENTS_PREFIX).trim() else null
        }
        return ParsedGwUnit(name, points, section, isWarlord, enhancement, lines.drop(1))
    }

    /**
     * "2,000" gives 2000. Overflow or an empty string gives null.
     */
    private fun String.parsePoints(): Int? = replace(",", "").toIntOrNull()

    // Single-line dashed header: "<title> - <faction>[ - <segment> - <mission>] - <detachment…>".
    // With four or more segments the third is the mission and the rest form the detachment.
    private fun parseDashedHeader(dashed: String, totalPoints: Int?): ParsedGwHeader {
        val parts = dashed.split(" - ").map { it.trim() }
        val hasMission = parts.size >= 4
        val mode = parts[0]
        val faction = parts.getOrNull(1)
        // "A - B - C - D - E" gives title A, faction B, mission C and detachment "D - E". "A - B -
        // C" gives detachment C and no mission. "A - B" gives a null detachment.
        val detachment = parts.drop(if (hasMission) 3 else 2).takeIf { it.isNotEmpty() }?.joinToString(" - ")
        return ParsedGwHeader(
            title = mode,
            totalPoints = totalPoints,
            faction = faction,
            detachment = detachment,
            mission = if (hasMission) parts[2] else null,
            battleSize = null,
            battleSizePoints = null,
        )
    }

    // newrecruit.eu banner header ("+++ … +++") → shared [ParsedGwHeader]; it carries no mission or battle size.
    private fun parseBannerHeader(rawLines: List<String>): ParsedGwHeader {
        val h = NewRecruitBannerHeader.parse(rawLines)
        return ParsedGwHeader(
            title = h.title ?: h.faction ?: "",
            totalPoints = h.totalPoints,
            faction = h.faction,
            detachment = h.detachment,
            mission = null,
            battleSize = null,
            battleSizePoints = null,
        )
    }
}
