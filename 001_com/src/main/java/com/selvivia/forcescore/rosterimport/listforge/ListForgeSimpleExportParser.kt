package com.selvivia.forcescore.rosterimport.listforge

import com.selvivia.forcescore.rosterimport.DetachmentApplier

/**
 * Parses the plain-text "Simple List Export" format produced by ListForge.
 *
 * Header: `Name (Points)` or `Name - Faction - Detachment (Points)`; it is only
 * taken from the first non-blank line.
 * Unit lines with `(N pts)` become units with point values. An optional leading
 * model count is kept as [ParsedListForgeUnit.modelCount]. Any other line is
 * returned in [ParsedListForgeRoster.unrecognizedLines].
 */
object ListForgeSimpleExportParser {

    data class ParsedListForgeRoster(
        val header: ParsedListForgeHeader,
        val units: List<ParsedListForgeUnit>,
        val unrecognizedLines: List<String>,
    )

    data class ParsedListForgeHeader(
        val title: String?,
        val faction: String?,
        /** Third and later header segments, rejoined with " - "; null when absent. */
        val detachment: String?,
        val totalPoints: Int?,
    ) {
        /** The detachment field split into individual names. */
        val detachments: List<String> get() = DetachmentApplier.splitNames(detachment)
    }

    data class ParsedListForgeUnit(
        val name: String,
        val modelCount: Int?,
        val points: Int,
    )

    /**
     * Requires "Point" or "Points", so a "(N pts)" unit line in first position is not mistaken for
     * the header.
     */
    private val headerLine = Regex("""^(.+?)\s*\((\d[\d,]*)\s*Points?\)\s*$""")
    /**
     * A leading number followed by whitespace is taken as the model count, so "10 Intercessors
     * (180 pts)" gives model count 10 and name "Intercessors". Only "pts" or "Pts" in lowercase
     * otherwise is accepted.
     */
    private val unitLine = Regex("""^(?:(\d+)\s+)?(.+?)\s*\((\d[\d,]*)\s*[Pp]ts\)\s*$""")

    fun parse(text: String): ParsedListForgeRoster {
        val lines = text.split(Regex("""\r?\n""")).map { it.trim() }.filter { it.isNotEmpty() }
        if (lines.isEmpty()) {
            return ParsedListForgeRoster(ParsedListForgeHeader(null, null, null, null), emptyList(), emptyList())
        }

        val headerMatch = headerLine.find(lines.first())
        val header = headerMatch?.let(::parseHeader)
            ?: ParsedListForgeHeader(title = null, faction = null, detachment = null, totalPoints = null)
        /**
         * Without a header match, the first line is parsed as an ordinary body line.
         */
        val body = if (headerMatch != null) lines.drop(1) else lines

        val units = mutableListOf<ParsedListForgeUnit>()
        val unrecognized = mutableListOf<String>()
        for (line in body) {
            val unit = parseUnitLine(line)
            if (unit != null) units += unit else unrecognized += line
        }
        return ParsedListForgeRoster(header, units, unrecognized)
    }

    private fun parseHeader(match: MatchResult): ParsedListForgeHeader {
        // Splitting on " - " with spaces keeps hyphenated names whole. "Army - Faction - Det A -
        // Det B (2,000 Points)" gives detachment "Det A - Det B" and 2000 points.
        val parts = match.groupValues[1].split(" - ").map { it.trim() }
        return ParsedListForgeHeader(
            title = parts.getOrNull(0),
            faction = parts.getOrNull(1),
            detachment = parts.drop(2).takeIf { it.isNotEmpty() }?.joinToString(" - "),
            totalPoints = match.groupValues[2].replace(",", "").toIntOrNull(),
        )
    }

    private fun parseUnitLine(line: String): ParsedListForgeUnit? {
        val match = unitLine.find(line) ?: return null
        val name = match.groupValues[2].trim()
        // A line like "5  (10 pts)" can match with a whitespace-only name, so it is rejected here.
        if (name.isBlank()) return null
        // A point value too large for Int fails here, and the line is returned as unrecognized.
        val points = match.groupValues[3].replace(",", "").toIntOrNull() ?: return null
        return ParsedListForgeUnit(
            name = name,
            modelCount = match.groupValues[1].toIntOrNull(),
            points = points,
        )
    }
}
