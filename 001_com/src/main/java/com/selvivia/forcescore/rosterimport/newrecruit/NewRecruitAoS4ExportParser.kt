package com.selvivia.forcescore.rosterimport.newrecruit

/**
 * Parses the newline-delimited Warhammer Age of Sigmar 4th-Edition roster text exported by New Recruit.
 *
 * The input is treated as opaque strings; no clipboard or I/O code lives here.
 *
 * Once [parse] yields its line-structured intermediate, further resolution happens elsewhere. The helpers
 * [paragraphsOf] and [parseRegiment] are exposed within the module so that code can reuse the parser's
 * paragraph and regiment-structuring rules.
 */
object NewRecruitAoS4ExportParser {

    /** The roster preamble, e.g. `"Name (2,000 points) - Battletome Name"`. */
    private val headerLine = Regex("""^(.+?)\s*\((\d[\d,]*)\s*points\)\s*-\s*(.+)$""")

    /** A unit line in a regiment paragraph, e.g. `"Vargoyle (120)"`. Tolerates comma-grouped point values. */
    private val unitLine = Regex("""^(.+?)\s*\((\d[\d,]*)\)\s*$""")

    private const val BULLET_PREFIX = "• "

    /** The attribution footer New Recruit appends after the last regiment. */
    private const val FOOTER_PREFIX = "Created with"

    /**
     * One unit pulled from a regiment paragraph. [traits] is the unit's bullet lines, with the bullet
     * removed, in the order they appeared (empty for a bare unit line).
     */
    data class ParsedAoS4Unit(
        val name: String,
        val points: Int,
        val traits: List<String>,
    )

    /** The roll-up header from the preamble and the roster identity paragraph. */
    data class ParsedAoS4Header(
        val listName: String?,
        val totalPoints: Int?,
        val handbookTitle: String?,
        val faction: String?,
        val battleFormation: String?,
        /** Not filled in by [parse]. */
        val subFaction: String? = null,
        /** Not filled in by [parse]. */
        val pointsLimit: Int? = null,
    )

    /** A regiment: its title line plus its units. [title] is kept verbatim. */
    data class ParsedAoS4Regiment(
        val title: String,
        val units: List<ParsedAoS4Unit>,
    )

    /**
     * The line-structured intermediate produced by [parse]. [configurationLines] holds the identity
     * paragraph's lines beyond faction and battle formation plus every configuration paragraph;
     * [unrecognizedLines] collects regiment lines that could not be placed, such as orphan bullets.
     */
    data class ParsedAoS4Roster(
        val header: ParsedAoS4Header,
        val configurationLines: List<String>,
        val regiments: List<ParsedAoS4Regiment>,
        val unrecognizedLines: List<String>,
    ) {
        /** Every unit across the regiments. */
        val units: List<ParsedAoS4Unit>
            get() = regiments.flatMap { it.units }
    }

    /**
     * Parses the full roster text into the line-structured intermediate.
     *
     * Paragraph rules:
     * - the first non-empty line is the header line;
     * - blank lines close the active paragraph;
     * - the first paragraph after the header line is the roster identity (faction, battle formation, config lines);
     * - a paragraph whose first line is an attribution footer (`Created with …`) is skipped;
     * - a paragraph whose first line contains `" - "` is a configuration paragraph;
     * - every other paragraph is a regiment: a title line followed by unit lines, each unit
     *   optionally carrying `"• "` bullets.
     */
    fun parse(text: String): ParsedAoS4Roster {
        // Trimming lets indented lines still match the bullet and footer prefixes and the anchored
        // regexes. The optional \r handles CRLF text.
        val allLines = text.split(Regex("\\r?\\n")).map { it.trim() }

        val firstContentIndex = allLines.indexOfFirst { it.isNotEmpty() }
        if (firstContentIndex < 0) {
            return ParsedAoS4Roster(ParsedAoS4Header(null, null, null, null, null), emptyList(), emptyList(), emptyList())
        }

        // The first non-empty line is consumed as the header even when it does not match. In that
        // case the name, points and title stay null.
        val headerMatch = headerLine.find(allLines[firstContentIndex])
        val header = if (headerMatch != null) {
            ParsedAoS4Header(
                listName = headerMatch.groupValues[1].trim().ifBlank { null },
                totalPoints = headerMatch.groupValues[2].replace(",", "").toIntOrNull(),
                handbookTitle = headerMatch.groupValues[3].trim().ifBlank { null },
                faction = null,
                battleFormation = null,
            )
        } else {
            ParsedAoS4Header(null, null, null, null, null)
        }

        val contentAfterHeader = allLines.drop(firstContentIndex + 1)
        val contentParagraphs = paragraphsOf(contentAfterHeader)
        if (contentParagraphs.isEmpty()) {
            return ParsedAoS4Roster(header, emptyList(), emptyList(), emptyList())
        }

        // The first paragraph is taken as identity whatever its content. A one-line paragraph
        // leaves battleFormation null.
        val rosterIdentityParagraph = contentParagraphs.first()
        val identityHeader = header.copy(
            faction = rosterIdentityParagraph.getOrNull(0),
            battleFormation = rosterIdentityParagraph.getOrNull(1),
        )

        val afterIdentity = contentParagraphs.drop(1)

        val configurationLines = mutableListOf<String>()
        // Lines past the first two (faction, battle formation) count as configuration.
        configurationLines.addAll(rosterIdentityParagraph.drop(2))
        val regiments = mutableListOf<ParsedAoS4Regiment>()
        val unrecognizedLines = mutableListOf<String>()

        for (paragraph in afterIdentity) {
            val firstLine = paragraph.first()
            when {
                // Checked before the " - " test, so a footer containing " - " is still skipped
                // rather than taken as configuration.
                firstLine.startsWith(FOOTER_PREFIX) -> {
                    // Attribution footer is skipped.
                }
                // Any paragraph whose first line contains " - " is configuration, so it never
                // becomes a regiment.
                firstLine.contains(" - ") -> {
                    configurationLines.addAll(paragraph)
                }
                else -> {
                    val (regiment, regimentUnrecognized) = parseRegiment(paragraph)
                    regiments.add(regiment)
                    unrecognizedLines.addAll(regimentUnrecognized)
                }
            }
        }

        return ParsedAoS4Roster(identityHeader, configurationLines, regiments, unrecognizedLines)
    }

    /**
     * Splits [lines] into non-empty paragraphs. A blank line or any line for which [isSeparator] is true
     * closes the current paragraph and is not kept.
     */
    internal fun paragraphsOf(
        lines: List<String>,
        isSeparator: (String) -> Boolean = { false },
    ): List<List<String>> {
        val result = mutableListOf<MutableList<String>>()
        var current: MutableList<String>? = null
        for (line in lines) {
            if (line.isBlank() || isSeparator(line)) {
                current = null
                continue
            }
            // Paragraphs are created lazily on their first non-blank line, so runs of blank lines
            // never produce an empty paragraph. Callers rely on this when they call first().
            val paragraph = current ?: run {
                val fresh = mutableListOf<String>()
                result.add(fresh)
                current = fresh
                fresh
            }
            paragraph.add(line)
        }
        return result
    }

    /**
     * Parses one regiment paragraph (first line = regiment title; remaining lines = unit lines). Each
     * unit line starts a new unit; a following line starting with `"• "` appends to that unit's traits.
     * Returns the regiment plus any unrecognized lines.
     */
    internal fun parseRegiment(paragraph: List<String>): Pair<ParsedAoS4Regiment, List<String>> {
        val title = paragraph.first()
        val units = mutableListOf<ParsedAoS4Unit>()
        val unrecognized = mutableListOf<String>()
        var currentTraits: MutableList<String>? = null

        fun flushCurrentUnit() {
            val traits = currentTraits ?: return
            // Swaps the last unit for a copy carrying its traits. This is only valid because
            // currentTraits is non-null solely right after a unit was appended, so the last unit
            // is always the one the traits belong to.
            val unit = units.removeAt(units.lastIndex)
            units.add(unit.copy(traits = traits.toList()))
            currentTraits = null
        }

        // The title line is never treated as a unit, even if it looks like "Name (120)".
        for (line in paragraph.drop(1)) {
            val unitMatch = unitLine.find(line)
            when {
                unitMatch != null -> {
                    flushCurrentUnit()
                    val name = unitMatch.groupValues[1].trim()
                    val points = unitMatch.groupValues[2].replace(",", "").toIntOrNull()
                    if (name.isNotBlank() && points != null) {
                        units.add(ParsedAoS4Unit(name = name, points = points, traits = emptyList()))
                        currentTraits = mutableListOf()
                    } else {
                        // currentTraits was already flushed to null above, so bullets after a
                        // rejected line go to unrecognized instead of attaching to the previous
                        // unit. A point value past Int range also lands here because toIntOrNull
                        // yields null.
                        unrecognized.add(line)
                    }
                }
                // A bullet before any unit falls through to the else branch. After a rejected unit
                // line, currentTraits is null and the line is reported at the inner else.
                line.startsWith(BULLET_PREFIX) && units.isNotEmpty() -> {
                    val traits = currentTraits
                    if (traits != null) {
                        traits.add(line.removePrefix(BULLET_PREFIX).trim())
                    } else {
                        unrecognized.add(line)
                    }
                }
                else -> {
                    // Neither a unit line nor a bullet belonging to a unit.
                    unrecognized.add(line)
                }
            }
        }
        // Attaches traits to the final unit, which no later unit line would flush.
        flushCurrentUnit()

        return ParsedAoS4Regiment(title, units) to unrecognized
    }
}
