package com.selvivia.forcescore.rosterimport.aosapp

import com.selvivia.forcescore.rosterimport.newrecruit.NewRecruitAoS4ExportParser

/**
 * Parses AoS app text exports into the same ParsedAoS4Roster the NewRecruit parser produces,
 * so a single import pipeline handles both.
 *
 * Export layout:
 *  - the first non-blank line is the header `<roster name> <points> / <points limit> pts`;
 *  - the remaining lines are split into paragraphs by dash rules;
 *  - the identity paragraph starts with `<faction> | ... | <battle formation>`;
 *  - paragraphs starting with a ` - ` line are configuration lines;
 *  - the `Created with ...` footer is skipped; every other paragraph is a regiment.
 */
object AosAppExportParser {
    /**
     * The name is lazy so the trailing numbers go to the points groups, and commas are allowed.
     * Example: "My Army 1,980 / 2,000 pts" gives "My Army", 1980 and 2000.
     */
    private val headerLine = Regex("""^(.+?)\s+(\d[\d,]*)\s*/\s*(\d[\d,]*)\s*pts\s*$""")
    private val dashRule = Regex("""^-{3,}$""")
    private const val IDENTITY_SEPARATOR = "|"
    private const val FOOTER_PREFIX = "Created with"

    fun parse(text: String): NewRecruitAoS4ExportParser.ParsedAoS4Roster {
        // Lines are trimmed so dash rules, the footer prefix and the identity checks match despite
        // indentation. CRLF input splits the same as LF.
        val lines = text.split(Regex("""\r?\n""")).map { it.trim() }

        val headerIndex = lines.indexOfFirst { it.isNotEmpty() }
        // Blank or empty input yields an all-null header and empty lists.
        if (headerIndex < 0) {
            return NewRecruitAoS4ExportParser.ParsedAoS4Roster(
                NewRecruitAoS4ExportParser.ParsedAoS4Header(null, null, null, null, null),
                emptyList(),
                emptyList(),
                emptyList(),
            )
        }

        val headerMatch = headerLine.find(lines[headerIndex])
        var header = if (headerMatch != null) {
            NewRecruitAoS4ExportParser.ParsedAoS4Header(
                listName = headerMatch.groupValues[1].trim().ifBlank { null },
                totalPoints = headerMatch.groupValues[2].replace(",", "").toIntOrNull(),
                handbookTitle = null,
                faction = null,
                battleFormation = null,
                pointsLimit = headerMatch.groupValues[3].replace(",", "").toIntOrNull(),
            )
        } else {
            // A first line that is not a header is still consumed, and its fields stay null.
            NewRecruitAoS4ExportParser.ParsedAoS4Header(null, null, null, null, null)
        }

        val paragraphs = NewRecruitAoS4ExportParser.paragraphsOf(lines.drop(headerIndex + 1)) { dashRule.matches(it) }
        if (paragraphs.isEmpty()) {
            return NewRecruitAoS4ExportParser.ParsedAoS4Roster(header, emptyList(), emptyList(), emptyList())
        }

        val configLines = mutableListOf<String>()
        val regiments = mutableListOf<NewRecruitAoS4ExportParser.ParsedAoS4Regiment>()
        val unrecognized = mutableListOf<String>()

        for (paragraph in paragraphs) {
            // first() needs paragraphsOf to return no empty paragraphs.
            val first = paragraph.first()
            // Order matters: the footer is checked first, and a line with both '|' and ' - '
            // counts as identity. A later identity paragraph overwrites the faction fields, while
            // config lines accumulate.
            when {
                first.startsWith(FOOTER_PREFIX) -> {} // ignore the "Created with …" footer
                first.contains(IDENTITY_SEPARATOR) -> header = parseIdentity(paragraph, header, configLines)
                first.contains(" - ") -> configLines.addAll(paragraph)
                else -> {
                    val (regiment, unrec) = NewRecruitAoS4ExportParser.parseRegiment(paragraph)
                    regiments.add(regiment)
                    unrecognized.addAll(unrec)
                }
            }
        }
        return NewRecruitAoS4ExportParser.ParsedAoS4Roster(header, configLines, regiments, unrecognized)
    }

    /**
     * The identity block is `<faction> | [<sub-faction> |] <battle formation>`, optionally followed
     * by a bare handbook-title line (one without a ':') and then configuration lines.
     */
    private fun parseIdentity(
        paragraph: List<String>,
        header: NewRecruitAoS4ExportParser.ParsedAoS4Header,
        configLines: MutableList<String>,
    ): NewRecruitAoS4ExportParser.ParsedAoS4Header {
        // "A | B | C" gives faction A, sub-faction B and formation C. "A | C" leaves sub-faction
        // null. Parts between the second and the last are ignored.
        val parts = paragraph.first().split(IDENTITY_SEPARATOR).map { it.trim() }.filter { it.isNotEmpty() }
        val faction = parts.firstOrNull()
        val battleFormation = if (parts.size >= 2) parts.last() else null
        val subFaction = if (parts.size >= 3) parts[1] else null

        val rest = paragraph.drop(1)
        // Only a first follow-up line without ':' is taken as the title. Otherwise every line is
        // configuration.
        val titleLine = rest.firstOrNull()?.takeIf { !it.contains(':') }
        configLines.addAll(if (titleLine != null) rest.drop(1) else rest)

        return header.copy(
            handbookTitle = titleLine,
            faction = faction,
            battleFormation = battleFormation,
            subFaction = subFaction,
        )
    }
}
