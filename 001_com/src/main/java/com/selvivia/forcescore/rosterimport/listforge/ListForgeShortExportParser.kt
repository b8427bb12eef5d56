package com.selvivia.forcescore.rosterimport.listforge

import com.selvivia.forcescore.rosterimport.DetachmentApplier

/**
 * Parses ListForge "Short / Points" text exports, e.g.:
 *
 * ```
 * My Roster - Some Faction - Some Mission - Some Detachment (80 Points)
 * 2x Some Unit: 1 Plasma Gun (40 pts)
 * Some Leader: Power Sword (20 pts) + Some Unit: 5 Models (20 pts)
 * ```
 *
 * A unit line may list units joined by ` + ` inside one line. The first segment is the unit
 * itself and the second segment, if present, is recorded in [ParsedShortUnit.attachedTo].
 * Lines that do not match the expected shape are skipped and surfaced via
 * [ParsedShortRoster.unrecognizedLines].
 */
object ListForgeShortExportParser {

    data class ParsedShortRoster(
        val header: ParsedShortHeader,
        val units: List<ParsedShortUnit>,
        val unrecognizedLines: List<String>,
    )

    /**
     * The roster header. Two shapes are accepted:
     *  - 4 or more segments + `(N Points)`: `title - faction - mission - detachment`
     *  - fewer segments + `(N Points)`: `title - faction - detachment` (no mission)
     */
    data class ParsedShortHeader(
        val title: String,
        val faction: String?,
        val mission: String?,
        val detachment: String?,
        val totalPoints: Int?,
    ) {
        /**
         * Every detachment name found in the detachment field, as split by
         * [DetachmentApplier.splitNames].
         */
        val detachments: List<String> get() = DetachmentApplier.splitNames(detachment)
    }

    data class ParsedShortUnit(
        val name: String,
        val count: Int,
        val rawComposition: String,
        /** The second ` + ` segment of the same line, if any. */
        val attachedTo: ParsedShortUnit?,
        /** Points cost from the trailing `(N pts)` suffix. */
        val linePoints: Int?,
    )

    private val pointsSuffix = Regex("""^(.+?)\s*\((\d[\d,]*)\s*[Pp]ts\)\s*$""")
    private val headerPointsSuffix = Regex("""^(.+?)\s*\((\d[\d,]*)\s*Points\)\s*$""")
    private val countPrefix = Regex("""^(\d+)x\s+(.+)$""")
    private const val ATTACHMENT_JOIN = " + "

    fun parse(text: String): ParsedShortRoster {
        // Blank lines are dropped first, so the header is the first non-blank line even if it has
        // no points suffix.
        val lines = text.split(Regex("\\r?\\n")).filter { it.isNotBlank() }
        if (lines.isEmpty()) {
            return ParsedShortRoster(
                ParsedShortHeader("", null, null, null, null),
                emptyList(), emptyList(),
            )
        }
        val header = parseHeader(lines.first())
        val units = mutableListOf<ParsedShortUnit>()
        val unrecognized = mutableListOf<String>()
        for (line in lines.drop(1)) {
            val parsed = parseUnitLine(line.trim())
            if (parsed != null) units += parsed else unrecognized += line.trim()
        }
        return ParsedShortRoster(header, units, unrecognized)
    }

    private fun parseHeader(line: String): ParsedShortHeader {
        // Strip the trailing `(N Points)` suffix; the rest is segments joined by " - ".
        val match = headerPointsSuffix.find(line)
        val withoutPoints = match?.groupValues?.get(1) ?: line
        // Commas are removed, so "1,000" gives 1000. A value too large for Int gives null rather
        // than failing.
        val totalPoints = match?.groupValues?.get(2)?.replace(",", "")?.toIntOrNull()
        // A `-`-joined title shifts every field. "T - F - M - D1 - D2" gives mission M and
        // detachment "D1 - D2"; "T - F - D" gives no mission.
        val segments = withoutPoints.split(" - ").map { it.trim() }
        // Heuristic: 4 or more segments means there's a mission field.
        val hasMission = segments.size >= 4
        return ParsedShortHeader(
            title = segments.getOrNull(0) ?: withoutPoints,
            faction = segments.getOrNull(1),
            mission = if (hasMission) segments[2] else null,
            detachment = segments.drop(if (hasMission) 3 else 2).takeIf { it.isNotEmpty() }
                ?.joinToString(" - "),
            totalPoints = totalPoints,
        )
    }

    private fun parseUnitLine(line: String): ParsedShortUnit? {
        // The whole line is rejected when it lacks a trailing `(N pts)`; "pts" or "Pts" match, and
        // the lazy body leaves that suffix out of the name.
        val m = pointsSuffix.find(line) ?: return null
        val body = m.groupValues[1]
        val totalPoints = m.groupValues[2].replace(",", "").toIntOrNull()
        // If any segment fails parseSegment, the whole line is rejected. Third and later segments
        // must still parse but are dropped.
        val segments = body.split(ATTACHMENT_JOIN).map { it.trim() }
        // Parse each segment as `<count>x Name: <composition>` or `Name: <composition>`.
        val parsed = segments.map { parseSegment(it) ?: return null }
        // First segment is the unit itself; only the second segment is kept as attachment.
        val attachedTo = parsed.getOrNull(1)?.let { (name, count, composition) ->
            ParsedShortUnit(name, count, composition, null, null)
        }
        val (name, count, composition) = parsed[0]
        return ParsedShortUnit(
            name = name,
            count = count,
            rawComposition = composition,
            attachedTo = attachedTo,
            linePoints = totalPoints,
        )
    }

    private fun parseSegment(segment: String): Triple<String, Int, String>? {
        // The first colon splits name from composition, so names cannot contain ':' while
        // compositions may. An empty composition is accepted.
        val colonIdx = segment.indexOf(':')
        if (colonIdx < 0) return null
        val namePart = segment.substring(0, colonIdx).trim()
        val composition = segment.substring(colonIdx + 1).trim()
        val countMatch = countPrefix.find(namePart)
        // Only a lowercase `x` prefix counts, so "2X Foo" keeps "2X" in the name. A missing or
        // oversized count becomes 1.
        val count = countMatch?.groupValues?.get(1)?.toIntOrNull() ?: 1
        val name = countMatch?.groupValues?.get(2)?.trim() ?: namePart
        if (name.isBlank()) return null
        return Triple(name, count, composition)
    }
}
