package com.selvivia.forcescore.rosterimport

/**
 * Best-effort guess at which roster-export dialect [text] uses, from a few cheap line-shape
 * checks against the first line and the body. The checks run in order and the first match wins.
 */
object RosterExportFormatDetector {
    fun detect(text: String): RosterExportFormat {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return RosterExportFormat.UNKNOWN
        val firstLine = trimmed.lineSequence().first().trim()

        if (bannerLine.matches(firstLine)) {
            // The banner body runs to the next `+` rule; with no closing rule it runs to the end
            // of the text.
            val bannerLines = trimmed.lineSequence()
                .drop(1)
                .takeWhile { !bannerLine.matches(it.trim()) }
                .toList()
            if (NewRecruitBannerHeader.isWtcBanner(bannerLines)) {
                return RosterExportFormat.LISTFORGE_WTC
            }
            // `+++` banner = the NR boxed style; ALL-CAPS dividers pick the GW flavour.
            return if (allCapsSectionDivider.containsMatchIn(trimmed)) RosterExportFormat.NEWRECRUIT_GW_STYLE
            else RosterExportFormat.NEWRECRUIT_TOURNAMENT
        }

        // NR markdown: any `#`/`##` heading line.
        if (markdownHeading.containsMatchIn(trimmed)) return RosterExportFormat.NEWRECRUIT_NR

        // Needs both a `Name 1990 / 2000 pts` header and a line of three or more dashes.
        if (aosAppHeader.matches(firstLine) && dashRule.containsMatchIn(trimmed)) {
            return RosterExportFormat.GW_AOS_APP
        }

        // NewRecruit AoS4: `Name (2000 points) - Battalion` header.
        if (aos4Header.matches(firstLine)) return RosterExportFormat.NEWRECRUIT_AOS4

        // Order matters: one bullet line outranks unit lines, and one colon unit line outranks
        // plain ones. If nothing matches here, no later check can match this header, so the result
        // is UNKNOWN.
        if (dashedPointsHeader.matches(firstLine)) {
            val body = trimmed.lineSequence().drop(1).joinToString("\n")
            if (bulletLine.containsMatchIn(body)) return RosterExportFormat.LISTFORGE_DETAILED
            if (shortUnitLineWithColon.containsMatchIn(body)) return RosterExportFormat.LISTFORGE_SHORT
            if (listForgeUnitLine.containsMatchIn(body)) return RosterExportFormat.LISTFORGE_SIMPLE
            if (compactHeader.matches(firstLine)) return RosterExportFormat.LISTFORGE_SHORT
        }

        // NR simple style: a `-` subtitle with a bracketed points total.
        if (bracketPointsHeader.matches(firstLine)) return RosterExportFormat.NEWRECRUIT_SIMPLE

        // 40k app: a bare `Name (N Points)` header without dashes.
        if (gwAppHeader.matches(firstLine)) return RosterExportFormat.GW_APP

        // NR short style: header has no parenthesised or bracketed points total.
        if (!firstLine.contains('(') && !firstLine.contains('[') &&
            shortUnitLine.containsMatchIn(trimmed)
        ) {
            return RosterExportFormat.NEWRECRUIT_SHORT
        }
        return RosterExportFormat.UNKNOWN
    }

    // A line made only of `+` characters, opening and closing the banner.
    private val bannerLine = Regex("""^\++$""")
    private val markdownHeading = Regex("""^#{1,2}\s""", RegexOption.MULTILINE)
    private val bulletLine = Regex("""^\s*[•◦]""", RegexOption.MULTILINE)
    /**
     * Needs lowercase `pts` right after the number, as in `2x Unit(36pts)`; `(36 pts)` does not
     * match.
     */
    private val shortUnitLine = Regex("""^\d+x .+\(\d[\d,]*pts\)\s*$""", RegexOption.MULTILINE)
    private val shortUnitLineWithColon = Regex("""^[^:\n]+:.*\(\d[\d,]*\s*[Pp]ts\)\s*$""", RegexOption.MULTILINE)
    private val compactHeader = Regex("""^.+ - .+ - .+ - .+\(\d[\d,]*\s*Points?\)\s*$""")
    private val dashedPointsHeader = Regex("""^.+ - .+\(\d[\d,]*\s*Points?\)\s*$""")
    private val listForgeUnitLine = Regex("""^(?:\d+\s+)?[^:\n]+\(\d[\d,]*\s*[Pp]ts\)\s*$""", RegexOption.MULTILINE)
    private val gwAppHeader = Regex("""^[^-]+\(\d[\d,]*\s*Points?\)\s*$""")
    private val aos4Header = Regex("""^.+\(\d[\d,]*\s*points\)\s*-\s*.+$""")
    private val aosAppHeader = Regex("""^.+\s\d[\d,]*\s*/\s*\d[\d,]*\s*pts\s*$""")
    private val dashRule = Regex("""^-{3,}$""", RegexOption.MULTILINE)
    /**
     * Searched across the whole text, not just the banner; it never matches the `+` rules because
     * the line must start with a capital.
     */
    private val allCapsSectionDivider = Regex("""^[A-Z][A-Z0-9 '&/-]*$""", RegexOption.MULTILINE)
    private val bracketPointsHeader = Regex("""^.+ - .+ - \[\d[\d,]*\s*[Pp]ts\]\s*$""")
}
