package com.selvivia.forcesmodels.viewmodels

/**
 * Parses the free-text game plan emitted by AI models into a structured [GamePlan].
 *
 * - Sections are found by Markdown headings (any level from `#` to `######`); the shallowest
 *   heading level present is the section level, and text before the first heading is ignored.
 * - Each section is assigned by keywords in its lower-cased title, checked in a fixed order.
 * - A stratagem section that yields no entries, and any section no keyword claims, is kept
 *   verbatim in the additional notes.
 */
object GamePlanResponseParser {

    /**
     * A heading needs a space or tab after one to six #s and then visible text, so "#tag", a bare
     * "##" or seven #s never start a section.
     */
    private val HEADING_LINE = Regex("^(#{1,6})[ \\t]+\\S.*$", RegexOption.MULTILINE)

    // ### Name  |  ### **Name** / ### Name:  |  **Name:**
    private val STRATAGEM_SUB_HEADING =
        Regex("^(?:#{3,6}\\s+(.+)|\\*\\*([^*]+)\\*\\*:?)\\s*$")

    // "1. ", "2) " at the start of a line
    private val NUMBERED_ITEM = Regex("^\\d{1,2}[.)]\\s+")

    /** True for numbered items and `-`/`•` bullets that are not horizontal rules. */
    private fun isBullet(line: String): Boolean {
        // NUMBERED_ITEM is anchored, so this only matches at the start of the line, and only for
        // one- or two-digit numbers: "100. x" is not a numbered item.
        if (NUMBERED_ITEM.containsMatchIn(line)) return true
        if (!(line.startsWith("-") || line.startsWith("•"))) return false
        // A line of the same marker repeated 3+ times is a horizontal rule, not a bullet.
        val condensed = line.filterNot { it.isWhitespace() }
        // Only lines starting with "-" or "•" get here, so "- - -" counts as a rule while "--"
        // (two characters) is still a bullet.
        val isRule = condensed.length >= 3 &&
                (condensed.all { it == '-' } || condensed.all { it == '*' } || condensed.all { it == '_' })
        return !isRule
    }

    fun parse(response: String): GamePlan {
        val sections = splitIntoSections(response)

        // Every section whose heading we recognise is consumed; anything the keywords do
        // not claim is preserved verbatim in additionalNotes.
        var overallStrategy = ""
        var deploymentAdvice = ""
        var scoringStrategy = ""
        var counterplayTips = ""
        val turnPlans = mutableListOf<TurnPlan>()
        val unitRoles = mutableListOf<UnitRole>()
        val synergies = mutableListOf<String>()
        val stratagems = mutableListOf<StratagemUsage>()
        val unmatchedSections = mutableListOf<String>()

        sections.forEach { section ->
            val sectionLines = section.trim().lines()
            val sectionTitle = sectionLines.firstOrNull()?.trim()?.lowercase() ?: ""
            val sectionContent = sectionLines.drop(1).joinToString("\n").trim()

            // Order matters: the specific keywords are tried before "turn" and before the generic
            // "strategy" at the end, so "Scoring Strategy" is scoring and "Counterplay on Turn 3"
            // is counterplay. Any title containing "turn", such as "Return", goes to turn plans.
            when {
                sectionTitle.contains("overall strategy") ->
                    overallStrategy = sectionContent

                sectionTitle.contains("deployment") ->
                    deploymentAdvice = sectionContent

                sectionTitle.contains("scoring") ->
                    scoringStrategy = sectionContent

                sectionTitle.contains("counterplay") ->
                    counterplayTips = sectionContent

                // The stripped heading marker is put back, so a turn heading with no colon such
                // as "## Turn 1" is normalised like a "### Turn 1" sub-heading.
                sectionTitle.contains("turn") ->
                    parseTurnByTurnPlan("### ${section.trim()}", turnPlans)

                sectionTitle.contains("unit roles") || sectionTitle.contains("key units") -> {
                    sectionContent.lines().forEach { line ->
                        val trimmed = line.trim()
                        if (isBullet(trimmed)) {
                            val cleaned = stripListMarker(trimmed)
                            val colonIndex = cleaned.indexOf(":")
                            val semicolonIndex = cleaned.indexOf(";")
                            val separatorIndex = when {
                                // The earlier of ":" and ";" splits name from role. Index 0 is
                                // rejected, so a bullet that starts with a separator has no unit
                                // name and is skipped.
                                colonIndex > 0 && (semicolonIndex < 0 || colonIndex < semicolonIndex) -> colonIndex
                                semicolonIndex > 0 -> semicolonIndex
                                else -> -1
                            }

                            if (separatorIndex > 0) {
                                val unitName = cleaned.substring(0, separatorIndex).trim()
                                val rest = cleaned.substring(separatorIndex + 1).trim()
                                // role and tactics are often semicolon- or period-separated in one bullet
                                val parts = rest.split(";", ".").map { it.trim() }
                                unitRoles.add(
                                    UnitRole(
                                        unitName = unitName,
                                        primaryRole = parts.firstOrNull() ?: rest,
                                        tactics = parts.drop(1).joinToString(". ")
                                    )
                                )
                            }
                        }
                    }
                }

                sectionTitle.contains("synergies") || sectionTitle.contains("key synergies") -> {
                    sectionContent.lines().forEach { line ->
                        val trimmed = line.trim()
                        if (isBullet(trimmed)) {
                            val cleaned = stripListMarker(trimmed)
                            if (cleaned.isNotBlank()) {
                                synergies.add(cleaned)
                            }
                        }
                    }
                }

                sectionTitle.contains("stratagem") -> {
                    // A sub-heading opens an entry; bullets below it are appended to its
                    // description. Bullets with no open entry become entries of their own.
                    val groupStart = stratagems.size
                    var current: Int? = null
                    sectionContent.lines().forEach { rawLine ->
                        val line = rawLine.trim()
                        val subHeadingName = STRATAGEM_SUB_HEADING.find(line)?.let {
                            val groupValues = it.groupValues
                            if (groupValues[1].isNotBlank()) groupValues[1] else groupValues[2]
                        }?.replace("*", "")?.trim()?.trimEnd(':')?.trim()
                        // The captured var cannot be smart-cast inside the lambda, so it is
                        // snapshotted into a val that can be used as an index.
                        val openIndex = current
                        when {
                            subHeadingName != null -> {
                                // A blank name opens nothing and leaves any earlier entry open.
                                if (subHeadingName.isNotBlank()) {
                                    stratagems.add(StratagemUsage(subHeadingName, ""))
                                    current = stratagems.lastIndex
                                }
                            }
                            // current is never cleared, so after the first sub-heading every later
                            // bullet in the section extends the open entry.
                            openIndex != null && isBullet(line) -> {
                                val detail = stripListMarker(line)
                                if (detail.isNotBlank()) {
                                    val existing = stratagems[openIndex]
                                    stratagems[openIndex] = existing.copy(
                                        whenToUse = listOf(existing.whenToUse, detail)
                                            .filter { it.isNotBlank() }
                                            .joinToString(" ")
                                    )
                                }
                            }
                            isBullet(line) -> {
                                val cleanedBullet = stripListMarker(line)
                                val colonIndex = cleanedBullet.indexOf(":")
                                if (colonIndex > 0) {
                                    stratagems.add(
                                        StratagemUsage(
                                            stratagem = cleanedBullet.substring(0, colonIndex).trim(),
                                            whenToUse = cleanedBullet.substring(colonIndex + 1).trim(),
                                        )
                                    )
                                } else if (cleanedBullet.isNotBlank()) {
                                    stratagems.add(StratagemUsage(cleanedBullet, "As needed"))
                                }
                            }
                            // Other lines are ignored.
                        }
                    }
                    // Entries from this section without a description get a default one; if
                    // the section produced no entries at all, its text is kept as a note.
                    stratagems.indices.drop(groupStart)
                        .filter { stratagems[it].whenToUse.isBlank() }
                        .forEach { stratagems[it] = stratagems[it].copy(whenToUse = "As needed") }
                    if (stratagems.size == groupStart && sectionContent.isNotBlank()) {
                        // splitIntoSections stripped the # markers, so "###" is put back around
                        // the title in its original case.
                        unmatchedSections.add("### ${sectionLines.firstOrNull()?.trim() ?: ""}\n$sectionContent")
                    }
                }

                sectionTitle.contains("strategy") -> {
                    if (overallStrategy.isEmpty()) {
                        overallStrategy = sectionContent
                    } else if (sectionContent.isNotBlank()) {
                        unmatchedSections.add("### ${sectionLines.firstOrNull()?.trim() ?: ""}\n$sectionContent")
                    }
                }

                else -> {
                    val claimedTitle = sectionLines.firstOrNull()?.trim() ?: ""
                    // Sections with a title but no body are dropped entirely.
                    if (claimedTitle.isNotBlank() && sectionContent.isNotBlank()) {
                        unmatchedSections.add("### $claimedTitle\n$sectionContent")
                    }
                }
            }
        }

        val additionalNotes = unmatchedSections.joinToString("\n\n").ifEmpty { null }

        // Each text field falls back to a default when its section is missing or its body is
        // empty.
        return GamePlan(
            overallStrategy = overallStrategy.ifEmpty { "Focus on objective control and efficient trading" },
            deploymentAdvice = deploymentAdvice.ifEmpty { "Deploy conservatively, screen valuable units" },
            turnByTurnPlan = turnPlans,
            unitRoles = unitRoles,
            synergies = synergies,
            keyStratagems = stratagems,
            scoringStrategy = scoringStrategy.ifEmpty { "Prioritize primary objectives each turn" },
            counterplayTips = counterplayTips.ifEmpty { "Adapt to enemy deployment and tactics" },
            additionalNotes = additionalNotes,
        )
    }

    private fun parseTurnByTurnPlan(content: String, turnPlans: MutableList<TurnPlan>) {
        // Normalize common variations:
        // - "### Turn 1" → "Turn 1:" and "### Turn 1: X" → "Turn 1: X"
        // - "**Turn 1:**" → "Turn 1:"
        val normalizedContent = content
            .replace(Regex("""###\s+Turn\s+(\d+)(?!\d|[ \t]*[:\-–—])"""), "Turn $1:")
            .replace(Regex("""###\s+Turn\s+(\d+)"""), "Turn $1")
            .replace(Regex("""\*\*Turn\s+(\d+):\*\*"""), "Turn $1:")

        // Any of : - – — may follow the turn number.
        val turnPattern =
            Regex("""(?sim)^[ \t]*\*{0,2}Turn\s+(\d+)\s*[:\-–—]\**[ \t]*([^\n]*)\n?(.*?)(?=^[ \t]*\*{0,2}Turn\s+\d+\s*[:\-–—]|\z)""")

        turnPattern.findAll(normalizedContent).forEach { match ->
            val turnNumber = match.groupValues[1].toIntOrNull() ?: return@forEach
            val turnObjective = match.groupValues[2].trim()
            val turnContent = match.groupValues[3]

            var movementPhase: String? = null
            var shootingPhase: String? = null
            var combatPhase: String? = null
            var scoringPhase: String? = null
            var keyStratagems: String? = null
            val keyActions = mutableListOf<String>()

            // Route a phase's content: `Movement: details` on one line and phases written as
            // nested bullets below a bare `Movement:` line must both land in the same field.
            fun appendPhase(name: String, detail: String) {
                // "charge" shares the combat field and "score" shares scoring. "Abilities" matches
                // no branch, so its content becomes key actions.
                when {
                    name.contains("movement") -> movementPhase = appendPhaseContent(movementPhase, detail)
                    name.contains("shooting") -> shootingPhase = appendPhaseContent(shootingPhase, detail)
                    name.contains("combat") || name.contains("charge") -> combatPhase = appendPhaseContent(combatPhase, detail)
                    name.contains("scoring") || name.contains("score") -> scoringPhase = appendPhaseContent(scoringPhase, detail)
                    name.contains("stratagem") -> keyStratagems = appendPhaseContent(keyStratagems, detail)
                    else -> keyActions.add(detail)
                }
            }

            var currentPhase: String? = null
            // A bare phase label (`- **Movement:**`, optionally with trailing spaces) makes its
            // nested bullets that phase's content.
            val phasePattern = Regex(
                "^\\s*[-•]?\\s*\\*{0,2}(Movement|Shooting|Combat|Charge|Scoring|Score|Abilities|Key Stratagems?|Stratagems?)( Phase)?\\*{0,2}\\s*:\\*{0,2}\\s*(.*)$",
                RegexOption.IGNORE_CASE
            )

            turnContent.lines().forEach { line ->
                val trimmed = line.trim()
                val phaseMatch = phasePattern.find(trimmed)
                when {
                    phaseMatch != null -> {
                        val phaseLabel = phaseMatch.groupValues[1].lowercase()
                        val sameLineContent = phaseMatch.groupValues[3].replace("**", "").replace("*", "").trim()
                        if (sameLineContent.isNotEmpty()) appendPhase(phaseLabel, sameLineContent)
                        // A label with inline content closes any open phase, so bullets after it
                        // become key actions.
                        currentPhase = if (sameLineContent.isEmpty()) phaseLabel else null
                    }
                    currentPhase != null && isBullet(trimmed) -> {
                        val detail = stripListMarker(trimmed)
                        if (detail.isNotBlank()) appendPhase(currentPhase!!, detail)
                    }
                    isBullet(trimmed) -> {
                        val action = stripListMarker(trimmed)
                        // Case-sensitive: a bullet with some other label such as "Fight Phase:" is
                        // dropped rather than listed as an action.
                        if (action.isNotBlank() && !action.contains("Phase:")) {
                            keyActions.add(action)
                        }
                    }
                }
            }

            // If no structured phases found, keyActions will contain all bullets

            turnPlans.add(
                TurnPlan(
                    turn = turnNumber,
                    objectives = turnObjective.replace("**", "").replace("*", "").trim(),
                    keyActions = keyActions.toList(),
                    movementPhase = movementPhase,
                    shootingPhase = shootingPhase,
                    combatPhase = combatPhase,
                    scoring = scoringPhase,
                    keyStratagems = keyStratagems
                )
            )
        }

    }

    private fun appendPhaseContent(existing: String?, newContent: String): String {
        // Pieces are joined by a single space: "Advance" then "Hold the flank" gives "Advance Hold
        // the flank".
        return if (existing.isNullOrEmpty()) {
            newContent
        } else {
            "$existing $newContent"
        }
    }

    /**
     * Splits the response at its top-level headings (the shallowest heading level present) and
     * returns `title + content` per section, with the leading `#` markers stripped. Headings
     * deeper than that level are part of the content. Text before the first top-level heading
     * is ignored.
     */
    internal fun splitIntoSections(response: String): List<String> {
        // All line endings become "\n" before headings are found and sections are cut by index.
        val normalized = response.replace("\r\n", "\n").replace('\r', '\n')
        val headings = HEADING_LINE.findAll(normalized).toList()
        if (headings.isEmpty()) return emptyList()

        // For "## A … ### B … ## C" the top level is 2, so only A and C start sections and B stays
        // inside A's content.
        val topLevel = headings.minOf { it.groupValues[1].length }
        val cuts = headings.filter { it.groupValues[1].length == topLevel }
        return cuts.mapIndexed { i, match ->
            val end = if (i + 1 < cuts.size) cuts[i + 1].range.first else normalized.length
            // Only leading #, spaces and tabs are removed. A title made only of # characters
            // becomes blank and is filtered out.
            normalized.substring(match.range.first, end).trimStart('#', ' ', '\t')
        }.filter { it.isNotBlank() }
    }

    private fun stripListMarker(line: String): String {
        // Removes one leading number or bullet marker and every asterisk in the line, so "1.
        // **Move** up" becomes "Move up".
        return NUMBERED_ITEM.replace(line, "")
            .removePrefix("-")
            .removePrefix("•")
            .replace("**", "")
            .replace("*", "")
            .trim()
    }
}
