package com.selvivia.forcescore.rosterimport.newrecruit

import com.selvivia.forcescore.rosterimport.NewRecruitBannerHeader

/**
 * Parses New Recruit's "Tournament Export", a points-first text format. Structure:
 *
 * ```
 * [banner block — see NewRecruitBannerHeader]
 * <optional bare Faction line, if there was no banner>
 * Unit Name (45pts):
 * ● 3 Model Type 1: N weapons
 * Other Unit (85pts): Intercessors x5, Sergeant x1
 * ● Sergeant: ...
 * Created with newrecruit.eu
 * ```
 *
 * Model lines are the ones starting with `●` (see [NewRecruitModelLine]). Lines that aren't parseable
 * as a unit header or model line fall through to [ParsedTournamentRoster.unrecognizedLines] rather
 * than throwing, so a single odd line never fails the whole import.
 */
object NewRecruitTournamentExportParser {

    data class ParsedTournamentUnit(
        val name: String,
        /** Model count split off the header's name by [NewRecruitModelLine.splitCountPrefix]; null when there is none. */
        val modelCount: Int?,
        val points: Int,
        /** Text after the header line's trailing ":", or null when absent or empty. */
        val rawComposition: String?,
        val models: List<NewRecruitModelLine>,
    )

    data class ParsedTournamentRoster(
        val header: NewRecruitBannerHeader.Banner,
        val units: List<ParsedTournamentUnit>,
        val unrecognizedLines: List<String>,
    )

    fun parse(text: String): ParsedTournamentRoster {
        /**
         * CRLF and LF both split. Blank lines are dropped, so index 0 in parse is the first
         * non-empty line.
         */
        val rawLines = text.split(Regex("\\r?\\n")).map { it.trim() }.filter { it.isNotEmpty() }

        val header = parseHeader(rawLines)

        val units = mutableListOf<ParsedTournamentUnit>()
        val unrecognized = mutableListOf<String>()
        var currentUnit: ParsedTournamentUnit? = null
        val currentModels = mutableListOf<NewRecruitModelLine>()

        fun flushUnit() {
            currentUnit?.let {
                // Copy the models out, since currentModels is cleared right after and reused for
                // the next unit.
                units += it.copy(models = currentModels.toList())
            }
            currentUnit = null
            currentModels.clear()
        }

        for ((index, line) in rawLines.withIndex()) {
            if (NewRecruitBannerHeader.isBannerLine(line)) continue // already folded into `header`
            // Only the first non-empty line can be the bare faction. Banner lines were already
            // skipped above, so a matching line elsewhere is still parsed.
            if (index == 0 && line == header.faction) continue // bare-faction line, already consumed
            if (line.startsWith("Created with newrecruit.eu")) continue // footer

            if (NewRecruitModelLine.isBullet(line)) {
                val modelLine = NewRecruitModelLine.parse(line)
                // A bullet before any unit header, or one that won't parse, goes to unrecognized
                // instead of being attached to a unit.
                if (currentUnit != null && modelLine != null) {
                    currentModels += modelLine
                } else {
                    unrecognized += line
                }
                continue
            }

            val unit = parseUnitLine(line)
            if (unit != null) {
                // Flush before replacing currentUnit so the bullets read so far stay with the
                // previous unit.
                flushUnit()
                currentUnit = unit
                continue
            }

            unrecognized += line
        }
        /**
         * The last unit has no following header to flush it.
         */
        flushUnit()

        return ParsedTournamentRoster(header, units, unrecognized)
    }

    private fun parseHeader(lines: List<String>): NewRecruitBannerHeader.Banner {
        val bannerLines = lines.filter { NewRecruitBannerHeader.isBannerLine(it) }
        if (bannerLines.isNotEmpty()) return NewRecruitBannerHeader.parse(bannerLines)

        // No banner — the first line is bare-faction only if it isn't a parseable unit header,
        // a model line or the footer.
        val firstLine = lines.firstOrNull() ?: return NewRecruitBannerHeader.Banner(null, null, null)
        val looksLikeUnitHeader = parseUnitLine(firstLine) != null
        val looksLikeBullet = NewRecruitModelLine.isBullet(firstLine)
        val bareFaction = if (!looksLikeUnitHeader && !looksLikeBullet &&
            !firstLine.startsWith("Created with newrecruit.eu")
        ) {
            firstLine
        } else {
            null
        }
        return NewRecruitBannerHeader.Banner(
            faction = bareFaction,
            totalPoints = null,
            unitCount = null,
        )
    }

    // "Name" followed by "(Npts)" and an optional trailing ": composition".
    private val unitLineRegex = Regex("^(.+?)\\s*\\((\\d[\\d,]*)\\s*[Pp]ts\\)\\s*(?::\\s*(.*))?$")

    private fun parseUnitLine(line: String): ParsedTournamentUnit? {
        val match = unitLineRegex.find(line) ?: return null
        val namePart = match.groupValues[1].trim()
        val (modelCount, name) = NewRecruitModelLine.splitCountPrefix(namePart)
        // A header that is only a count prefix leaves no name and is not a unit.
        if (name.isBlank()) return null
        // Commas are stripped, so "1,250" gives 1250. A value too large for Int makes toIntOrNull
        // return null, and the line is then unrecognized.
        val points = match.groupValues[2].replace(",", "").toIntOrNull() ?: return null
        // An unmatched group 3 yields "", so a missing composition and "Name (45pts):" both give
        // null.
        val rawComposition = match.groupValues[3].trim().ifEmpty { null }
        return ParsedTournamentUnit(
            name = name,
            modelCount = modelCount,
            points = points,
            rawComposition = rawComposition,
            models = emptyList(),
        )
    }
}
