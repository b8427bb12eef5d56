package com.selvivia.forcescore.rosterimport.newrecruit

import com.selvivia.forcescore.rosterimport.DetachmentApplier

/**
 * Parses New Recruit's "Simple" export format:
 *
 *   Name List - [2,000pts]
 *   Detachments: Vanguard Detachment [0cp]
 *
 *   ## Characters
 *   Apothecary Telion [70pts]: 1x Nemesis Force Mace, 1x Nemesis Force Mace
 *   Dark Apostle [40pts]
 *
 *   ## Troops
 *   Black Legion Rhinos (1-3) [260pts]: 2x Black Legion Rhino, Improved Armour Plating (2x Black Legion Rhino)
 *
 *   ## Configuration                                    (optional: may be absent)
 *   Army Composition: ...
 *   Force Disposition: ...
 *   Battle Formation: ...
 *
 *   Created with newrecruit.eu
 *
 * `# ++ <name> ++` headings split the list into regiments; every such heading
 * after the first starts a new regiment index.
 *
 * Structural lines (the header, `#` and `##` headings, the footer) are handled
 * first. Anything else is tried as a unit line; when that fails it becomes a
 * configuration line or lands in [ParsedSimpleRoster.unrecognizedLines].
 */
object NewRecruitSimpleExportParser {

    /** A `[<pts>pts]` points bracket. */
    private val bracketPoints = Regex("""\[(\d[\d,]*)\s*[Pp]ts\]""")

    /** First line: `<faction> - <list name> - [<pts>pts]`. */
    private val headerLine = Regex("""^(.+) - \[(\d[\d,]*)\s*[Pp]ts\]\s*$""")

    /**
     *   `<unit label> [<pts>pts]: <inline comp>`   (unit line with composition)
     *   `<unit label> [<pts>pts]`                  (no models listed)
     *
     * The unit label may itself contain parentheses.
     */
    private val unitLine = Regex(
        """^(.+?)\s*\[(\d[\d,]*)\s*[Pp]ts\]\s*(?::\s*(.*))?$"""
    )

    /** `## <section name>` with optional points subtotal. */
    private val sectionHeading = Regex("""^##\s+(.+?)\s*(?:\[\d[\d,]*\s*[Pp]ts\])?\s*$""")

    /** `Detachment(s): <name>` line, optionally with a bracket before the colon. */
    private val detachmentLine = Regex("""^Detachments?(?:\s*\[[^\]]*\])?\s*:\s*(.+?)\s*$""")

    /** Trailing CP/metadata bracket to drop from the detachment name. */
    private val trailingBracket = Regex("""\s*\[[^\]]*\]\s*$""")

    /** Configuration fields copied into the header. */
    private val forceDispositionLine = Regex("""^Force Disposition\s*:\s*(.+?)\s*$""")
    private val battleFormationLine = Regex("""^Battle Formation\s*:\s*(.+?)\s*$""")

    /** `# ++ <title> ++` heading; the captured title names a regiment. */
    private val titleLine = Regex("""^#\s*\+\+\s*(.+?)\s*\+\+.*$""")

    /**
     * `##` sections whose lines are build configuration rather than units.
     * Matched on exact name.
     */
    private val CONFIGURATION_SECTION_NAMES = setOf("Configuration", "Army Composition")

    private const val FOOTER_PREFIX = "Created with newrecruit.eu"

    /**
     * Parses a Simple export.
     */
    fun parse(text: String): ParsedSimpleRoster {
        // Handles both LF and CRLF. Blank lines are dropped, so they never separate or close
        // anything.
        val lines = text
            .split(Regex("""\r?\n"""))
            .map { it.trim() }
            .filter { it.isNotEmpty() }

        if (lines.isEmpty()) {
            return ParsedSimpleRoster(ParsedSimpleHeader(null, null, null, null), emptyList(), emptyList(), emptyList())
        }

        var header: ParsedSimpleHeader
        val headerMatch = headerLine.find(lines.first())
        header = if (headerMatch != null) {
            parseHeader(headerMatch)
        } else {
            // No points-bearing first line: header info is absent and the
            // first line stays in the body.
            ParsedSimpleHeader(faction = null, listName = null, totalPoints = null, detachment = null, forceDisposition =null, battleFormation = null)
        }

        // The first line is dropped only when it parsed as the header.
        val body = if (headerMatch != null) lines.drop(1) else lines

        val units = mutableListOf<ParsedSimpleUnit>()
        val configuration = mutableListOf<String>()
        val unrecognized = mutableListOf<String>()

        var section: String? = null
        var inConfiguration = false
        var pending: ParsedSimpleUnit? = null
        var pendingModels = mutableListOf<NewRecruitModelLine>()
        var unitHeadingCount = 0
        var pendingRegimentIndex: Int? = null
        val regimentTitles = mutableListOf<String>()

        fun closePending() {
            // Models are snapshotted, and a fresh list replaces pendingModels, so later bullets
            // never alter a stored unit.
            pending?.let { units.add(it.copy(models = pendingModels.toList())) }
            pending = null
            pendingModels = mutableListOf()
        }

        for (line in body) {
            val heading = sectionHeading.find(line)

            // Checked before `##` headings; a `##` line never starts with "# ", so it falls
            // through. The first `#` heading gets no regiment index, later ones get 1, 2, …: with
            // three headings, units fall under null, 1 and 2, and regimentTitles holds the second
            // and third titles.
            if (line.startsWith("# ")) {
                closePending()
                unitHeadingCount++
                pendingRegimentIndex = if (unitHeadingCount > 1) unitHeadingCount - 1 else null
                if (pendingRegimentIndex != null) {
                    // A `#` line without the `++ … ++` form is stored whole as the title.
                    val title = titleLine.find(line)?.groupValues?.get(1) ?: line
                    regimentTitles.add(title)
                }
                continue
            }

            if (heading != null) {
                closePending()
                section = heading.groupValues[1]
                inConfiguration = section in CONFIGURATION_SECTION_NAMES
                continue
            }

            if (line.startsWith(FOOTER_PREFIX)) continue

            // Bullet lines are tried before unit lines, so a bullet that carries a points bracket
            // attaches to the open unit instead of starting a new one. Before any unit it goes to
            // unrecognized.
            if (NewRecruitModelLine.isBullet(line)) {
                val modelLine = NewRecruitModelLine.parse(line)
                if (pending != null && modelLine != null) {
                    pendingModels.add(modelLine)
                } else {
                    // A model/option line that could not be attributed: keep it
                    // rather than silently dropping points information.
                    unrecognized.add(line)
                }
                continue
            }

            val unit = parseUnitLine(line, section, pendingRegimentIndex)
            if (unit != null) {
                closePending()
                pending = unit
                continue
            }

            // Not a unit line: configuration before the first unit or inside a
            // configuration section, otherwise unrecognized.
            if (!inConfiguration && (units.isNotEmpty() || pending != null)) {
                // Inside a unit section and not a unit line: something this
                // parser does not understand.
                unrecognized.add(line)
                continue
            }
            configuration.add(line)
            // Header fields are read only from configuration lines. A later match overwrites an
            // earlier one.
            detachmentLine.find(line)?.let { m ->
                val raw = m.groupValues[1].replace(trailingBracket, "").trim()
                header = header.copy(detachment = raw)
            }
            forceDispositionLine.find(line)?.let {
                header = header.copy(forceDisposition = it.groupValues[1])
            }
            battleFormationLine.find(line)?.let {
                header = header.copy(battleFormation = it.groupValues[1])
            }
        }
        // Flushes the last unit, which no following heading or unit line closed.
        closePending()

        return ParsedSimpleRoster(header, units, configuration, unrecognized, regimentTitles)
    }

    /** Splits on " - ": the last segment is the list name, the rest the faction. */
    private fun parseHeader(match: MatchResult): ParsedSimpleHeader {
        // "A - B - [100pts]" gives faction "A" and list name "B". "Name List - [2,000pts]" has one
        // segment, so it becomes the faction with no list name.
        val segments = match.groupValues[1].split(" - ").map { it.trim() }
        val totalPoints = match.groupValues[2].replace(",", "").toIntOrNull()
        return when (segments.size) {
            0 -> ParsedSimpleHeader(null, null, totalPoints, null)
            1 -> ParsedSimpleHeader(segments[0], null, totalPoints, null)
            else -> ParsedSimpleHeader(
                faction = segments.dropLast(1).joinToString(" - "),
                listName = segments.last(),
                totalPoints = totalPoints,
                detachment = null
            )
        }
    }

    private fun parseUnitLine(line: String, section: String?, pendingRegimentIndex: Int?): ParsedSimpleUnit? {
        // The lazy name stops at the first points bracket. "Black Legion Rhinos (1-3) [260pts]: 2x
        // Black Legion Rhino" gives the name "Black Legion Rhinos (1-3)", 260 points and the
        // inline text "2x Black Legion Rhino".
        val match = unitLine.find(line) ?: return null
        val name = match.groupValues[1].trim()
        if (name.isBlank()) return null
        // "2,000" parses as 2000. A value too large for Int makes the line a non-unit.
        val points = match.groupValues[2].replace(",", "").toIntOrNull() ?: return null
        val inline = match.groupValues[3].trim().ifBlank { null }
        // Units listed under a configuration section keep no section label.
        val sectionLabel = section?.takeIf { it !in CONFIGURATION_SECTION_NAMES }
        return ParsedSimpleUnit(
            name = name,
            points = points,
            section = sectionLabel,
            models = emptyList(),
            inlineComposition = inline,
            regimentIndex = pendingRegimentIndex
        )
    }

    data class ParsedSimpleHeader(
        val faction: String?,
        val listName: String?,
        val totalPoints: Int?,
        val detachment: String?,
        val forceDisposition: String? = null,
        val battleFormation: String? = null
    ) {
        val detachments: List<String> get() = DetachmentApplier.splitNames(detachment)
    }

    /**
     * @property configurationLines non-unit lines outside unit sections.
     */
    data class ParsedSimpleRoster(
        val header: ParsedSimpleHeader,
        val units: List<ParsedSimpleUnit>,
        val configurationLines: List<String>,
        val unrecognizedLines: List<String>,
        /** Titles of the `#` headings after the first one. */
        val regimentTitles: List<String> = emptyList()
    )

    data class ParsedSimpleUnit(
        val name: String,
        val points: Int,
        val section: String?,
        val models: List<NewRecruitModelLine>,
        val inlineComposition: String? = null,
        val regimentIndex: Int? = null
    ) {
        /**
         * Null rather than 0 when no model lines were attributed. Otherwise it is the sum of their
         * counts.
         */
        val modelCount: Int? get() = models.sumOf { it.count }.takeIf { models.isNotEmpty() }
    }
}
