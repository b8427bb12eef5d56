/*
 * Reads the header block of a roster export into a Banner. isRule spots the all-plus lines that
 * fence the block, and isWtcBanner tells the field-style variant from the plus-prefixed one. parse
 * scans the given lines into one Banner. It trims each line and tries every pattern on it, so both
 * styles feed the same result, and a later match of a field replaces an earlier one.
 */
package com.selvivia.forcescore.rosterimport

/**
 * Parser for the `+++` banner at the top of roster exports: the NewRecruit banner lines
 * (`+ FACTION KEYWORD:` and the like) and the ListForge WTC fields (`List Name:`, `Factions Used:`, ...).
 */
object NewRecruitBannerHeader {
    /**
     * A field stays null when no line supplied it or its value was blank or failed to parse.
     */
    data class Banner(
        val faction: String?,
        val totalPoints: Int?,
        val unitCount: Int?,
        val title: String? = null,
        val detachment: String? = null,
        val rawEnhancements: String? = null,
    )

    private val rule = Regex("""^\++$""")
    private val factionKeyword = Regex("""^\+\s*FACTION KEYWORD:\s*(.+?)\s*$""")
    /**
     * Captures digits with optional commas, as in "+ TOTAL ARMY POINTS: 2,000pts"; parse strips
     * the commas to get 2000.
     */
    private val totalPoints = Regex("""^\+\s*TOTAL ARMY POINTS:\s*(\d[\d,]*)\s*[Pp]ts\s*$""")
    private val numberOfUnits = Regex("""^\+\s*NUMBER OF UNITS:\s*(\d+)\s*$""")
    private val wtcListName = Regex("""^List Name:\s*(.*?)\s*$""")
    private val wtcFactions = Regex("""^Factions Used:\s*(.+?)\s*$""")
    private val wtcPoints = Regex("""^Army Points:\s*(\d[\d,]*)\s*(?:[Pp]ts)?\s*$""")
    /**
     * Any text may sit between "Army Enhancements" and the colon, and an empty value still
     * matches, which parse turns into null.
     */
    private val wtcEnhancements = Regex("""^Army Enhancements[^:]*:\s*(.*?)\s*$""")
    private val wtcDetachment = Regex("""^Detachment\(s\):\s*(.+?)\s*$""")

    fun isRule(line: String): Boolean = rule.matches(line.trim())

    fun isBannerLine(line: String): Boolean = line.trimStart().startsWith("+")

    /**
     * Only the list name, factions and detachment fields count, so a points or enhancements line
     * alone does not mark this style.
     */
    fun isWtcBanner(lines: List<String>): Boolean = lines.any { line ->
        val trimmed = line.trim()
        wtcListName.matches(trimmed) || wtcFactions.matches(trimmed) || wtcDetachment.matches(trimmed)
    }

    fun parse(lines: List<String>): Banner {
        var faction: String? = null
        var points: Int? = null
        var units: Int? = null
        var title: String? = null
        var detachment: String? = null
        var enhancements: String? = null

        lines.map { it.trim() }.forEach { line ->
            factionKeyword.find(line)?.let { match ->
                faction = match.groupValues[1].trim()
            }
            // A number too large for Int yields null here instead of an exception.
            totalPoints.find(line)?.let { match ->
                points = match.groupValues[1].replace(",", "").toIntOrNull()
            }
            numberOfUnits.find(line)?.let { match ->
                units = match.groupValues[1].toIntOrNull()
            }
            wtcListName.find(line)?.let { match ->
                title = match.groupValues[1].takeIf { it.isNotBlank() }
            }
            wtcFactions.find(line)?.let { match ->
                faction = match.groupValues[1]
            }
            wtcPoints.find(line)?.let { match ->
                points = match.groupValues[1].replace(",", "").toIntOrNull()
            }
            wtcEnhancements.find(line)?.let { match ->
                enhancements = match.groupValues[1].takeIf { it.isNotBlank() }
            }
            wtcDetachment.find(line)?.let { match ->
                detachment = match.groupValues[1]
            }
        }

        return Banner(
            faction = faction,
            totalPoints = points,
            unitCount = units,
            title = title,
            detachment = detachment,
            rawEnhancements = enhancements,
        )
    }
}
