package com.selvivia.forcescore.export.pdf

import com.selvivia.forcesmodels.AppCopy
import com.selvivia.forcesmodels.missions.AoSBattleplanData
import com.selvivia.forcesmodels.missions.DeploymentMapAssets
import com.selvivia.forcesmodels.missions.PrimaryMissionData
import com.selvivia.forcesmodels.viewmodels.GamePlan

/**
 * Builds a [ForcesPdfDocument] for a generated Game Plan.
 *
 * Each section only appears when it has real content, so a partial plan yields a short,
 * well-formed PDF rather than a document padded with empty headings.
 *
 * Plan prose is normalised by [PdfMarkdownParser] into [PdfStyledText], so bold / italic
 * survive and no raw `**` or `_` reaches the page.
 */
object GamePlanPdfDocumentBuilder {

    fun build(request: GamePlanPdfRequest): ForcesPdfDocument {
        val blocks = mutableListOf<PdfBlock>()
        val plan = request.plan

        blocks.add(PdfBlock(kind = PdfBlockKind.DOCUMENT_TITLE, text = PdfStyledText.plain("Game Plan")))

        val subtitle = buildSubtitle(request)
        // When every subtitle part is missing, no SUBTITLE block is added, but the document still
        // receives the empty subtitle string.
        if (subtitle.isNotBlank()) {
            blocks.add(PdfBlock(kind = PdfBlockKind.SUBTITLE, text = PdfStyledText.plain(subtitle)))
        }
        blocks.add(PdfBlock(kind = PdfBlockKind.DIVIDER))

        // Mission + deployment: mission metadata, its description, then the map image.
        blocks.addAll(missionSection(request))

        blocks.addAll(section("Overall Strategy", plan.overallStrategy))
        blocks.addAll(section("Deployment", plan.deploymentAdvice))
        blocks.addAll(turnByTurnSection(plan))
        blocks.addAll(unitRolesSection(plan))
        blocks.addAll(synergiesSection(plan))
        blocks.addAll(keyStratagemsSection(plan))
        blocks.addAll(section("Scoring Strategy", plan.scoringStrategy))
        blocks.addAll(section("Counterplay", plan.counterplayTips))
        blocks.addAll(section("Additional Notes", plan.additionalNotes))

        // The closing divider and caption depend on the display date, while footerLeft is built
        // from it unconditionally.
        if (request.generatedOnDisplay.isNotBlank()) {
            blocks.add(PdfBlock(kind = PdfBlockKind.DIVIDER))
            blocks.add(
                PdfBlock(
                    kind = PdfBlockKind.CAPTION,
                    text = PdfStyledText.plain(AppCopy.gamePlanPdfGeneratedOn(request.generatedOnDisplay)),
                ),
            )
        }

        return ForcesPdfDocument(
            title = "Game Plan",
            subtitle = subtitle,
            footerLeft = AppCopy.gamePlanPdfFooterLeft(request.generatedOnDisplay),
            suggestedFileName = suggestedFileName(request),
            blocks = blocks,
        )
    }

    /** Mission's display name, or null when no mission is set or its type isn't recognised. */
    fun missionDisplayName(mission: Any?): String? = when (mission) {
        is PrimaryMissionData -> mission.name
        is AoSBattleplanData -> mission.name
        else -> null
    }

    /** Mission's prose description, or null when empty / unset. */
    fun missionDescription(mission: Any?): String? = when (mission) {
        is PrimaryMissionData -> mission.description.takeIf { it.isNotBlank() }
        is AoSBattleplanData -> mission.description.takeIf { it.isNotBlank() }
        else -> null
    }

    /** A standard section: its own heading, then the markdown body's parsed blocks. */
    private fun section(heading: String, body: String?): List<PdfBlock> {
        if (body.isNullOrBlank()) return emptyList()
        // The parsed result is checked as well, so a heading is never emitted over a body that
        // produced no blocks.
        val content = PdfMarkdownParser.parseBlocks(body)
        if (content.isEmpty()) return emptyList()
        return listOf(sectionHeading(heading)) + content
    }

    /**
     * Both heading kinds set keepWithNext, and no content block in this builder does.
     */
    private fun sectionHeading(text: String) =
        PdfBlock(kind = PdfBlockKind.SECTION_HEADING, text = PdfStyledText.plain(text), keepWithNext = true)

    private fun subHeading(text: String) =
        PdfBlock(kind = PdfBlockKind.SUB_HEADING, text = PdfStyledText.plain(text), keepWithNext = true)

    private fun keyValue(label: String, value: String) =
        PdfBlock(kind = PdfBlockKind.KEY_VALUE, text = PdfMarkdownParser.parseInline(value), label = label)

    /**
     * The "Mission & Deployment" block: the mission's name, the deployment map name, both
     * dispositions, the secondaries and battle tactics, the mission's description, then the
     * deployment map image with a caption. Each part is optional; the section is dropped when
     * none of them is present.
     */
    private fun missionSection(request: GamePlanPdfRequest): List<PdfBlock> {
        val content = mutableListOf<PdfBlock>()

        missionDisplayName(request.mission)?.let { content.add(keyValue("Mission", it)) }
        request.deploymentMapName?.takeIf { it.isNotBlank() }?.let { content.add(keyValue("Deployment", it)) }
        request.ownDisposition?.takeIf { it.isNotBlank() }?.let { content.add(keyValue("Your Disposition", it)) }
        request.opponentDisposition?.takeIf { it.isNotBlank() }?.let {
            content.add(keyValue("Opponent's Disposition", it))
        }
        // The secondary mission cards and battle tactics, as a ", "-joined line each. Only
        // non-blank names are kept, so a list with nothing usable adds no row.
        request.secondaryNames.filter { it.isNotBlank() }.takeIf { it.isNotEmpty() }?.let {
            content.add(keyValue("Secondaries", it.joinToString(", ")))
        }
        request.battleTacticNames.filter { it.isNotBlank() }.takeIf { it.isNotEmpty() }?.let {
            content.add(keyValue("Battle Tactics", it.joinToString(", ")))
        }

        missionDescription(request.mission)?.let { body ->
            content.addAll(PdfMarkdownParser.parseBlocks(body))
        }

        mapBlock(request)?.let { map ->
            content.add(PdfBlock(kind = PdfBlockKind.DEPLOYMENT_MAP, map = map))
            // Caption with the map title and, where present, the objective zones text.
            val caption = listOfNotNull(
                map.title.takeIf { it.isNotBlank() },
                request.deploymentMapZonesText?.takeIf { it.isNotBlank() },
            ).joinToString(" — ")
            // The caption can be blank when a pattern has an empty name and there is no zones
            // text. In that case only the map block is added.
            if (caption.isNotBlank()) {
                content.add(
                    PdfBlock(kind = PdfBlockKind.CAPTION, text = PdfMarkdownParser.parseInline(caption)),
                )
            }
        }

        // The heading is added only here, after all optional parts, so it never sits alone.
        if (content.isEmpty()) return emptyList()
        return listOf(sectionHeading("Mission & Deployment")) + content
    }

    private fun turnByTurnSection(plan: GamePlan): List<PdfBlock> {
        if (plan.turnByTurnPlan.isEmpty()) return emptyList()
        val content = mutableListOf<PdfBlock>()
        plan.turnByTurnPlan.forEach { turn ->
            content.add(subHeading(AppCopy.gamePlanPdfTurnHeading(turn.turn)))
            if (turn.objectives.isNotBlank()) {
                // The per-turn objective is set in italics.
                content.add(
                    PdfBlock(
                        kind = PdfBlockKind.PARAGRAPH,
                        text = italicise(PdfMarkdownParser.parseInline(turn.objectives)),
                    ),
                )
            }
            turn.keyActions.filter { it.isNotBlank() }.forEach { action ->
                content.add(PdfBlock(kind = PdfBlockKind.BULLET, text = PdfMarkdownParser.parseInline(action)))
            }
            phaseRow("Movement", turn.movementPhase)?.let { content.add(it) }
            phaseRow("Shooting", turn.shootingPhase)?.let { content.add(it) }
            phaseRow("Combat", turn.combatPhase)?.let { content.add(it) }
            phaseRow("Scoring", turn.scoring)?.let { content.add(it) }
            phaseRow("Stratagems", turn.keyStratagems)?.let { content.add(it) }
        }
        // Each turn always adds its sub-heading. A non-empty turn list therefore always yields
        // this section, even when every turn's fields are blank.
        if (content.isEmpty()) return emptyList()
        return listOf(sectionHeading("Turn-by-Turn Plan")) + content
    }

    private fun phaseRow(label: String, value: String?): PdfBlock? {
        if (value.isNullOrBlank()) return null
        return keyValue(label, value)
    }

    private fun unitRolesSection(plan: GamePlan): List<PdfBlock> {
        if (plan.unitRoles.isEmpty()) return emptyList()
        val content = mutableListOf<PdfBlock>()
        plan.unitRoles.forEach { role ->
            if (role.unitName.isNotBlank()) {
                content.add(subHeading(role.unitName))
                if (role.primaryRole.isNotBlank()) {
                    content.add(keyValue("Role", role.primaryRole))
                }
                if (role.tactics.isNotBlank()) {
                    content.add(PdfBlock(kind = PdfBlockKind.PARAGRAPH, text = PdfMarkdownParser.parseInline(role.tactics)))
                }
            }
        }
        if (content.isEmpty()) return emptyList()
        return listOf(sectionHeading("Unit Roles")) + content
    }

    private fun synergiesSection(plan: GamePlan): List<PdfBlock> {
        // Blank entries are filtered before mapping, so a list of only blanks drops the section.
        val content = plan.synergies.filter { it.isNotBlank() }.map { synergy ->
            PdfBlock(kind = PdfBlockKind.BULLET, text = PdfMarkdownParser.parseInline(synergy))
        }
        if (content.isEmpty()) return emptyList()
        return listOf(sectionHeading("Synergies")) + content
    }

    private fun keyStratagemsSection(plan: GamePlan): List<PdfBlock> {
        if (plan.keyStratagems.isEmpty()) return emptyList()
        val content = mutableListOf<PdfBlock>()
        plan.keyStratagems.forEach { usage ->
            if (usage.stratagem.isNotBlank()) {
                content.add(subHeading(usage.stratagem))
                if (usage.whenToUse.isNotBlank()) {
                    content.add(keyValue("When to Use", usage.whenToUse))
                }
            }
        }
        if (content.isEmpty()) return emptyList()
        return listOf(sectionHeading("Key Stratagems")) + content
    }

    // ---- helpers ----------------------------------------------------------

    /**
     * The deployment map's missing-image note, as plain text. With zones text it is the title
     * (when not blank) and the zones joined by " — "; otherwise it is the map-unavailable copy
     * for the title, or for an empty name when the title is blank.
     */
    private fun mapFallbackText(title: String, zonesText: String?): PdfStyledText {
        val zones = zonesText?.takeIf { it.isNotBlank() }
        if (zones != null) {
            // When zones text is present and the title is blank, the note is just the zones text,
            // with no leading " — ".
            val name = title.takeIf { it.isNotBlank() }
            return PdfStyledText.plain(listOfNotNull(name, zones).joinToString(" — "))
        }
        return PdfStyledText.plain(
            title.takeIf { it.isNotBlank() }?.let(AppCopy::gamePlanPdfMapUnavailable)
                ?: AppCopy.gamePlanPdfMapUnavailable(""),
        )
    }

    /**
     * Resolves how the deployment map's image travels into the PDF.
     *
     * Preference order:
     *  1. A deployment pattern -> vector 11e.
     *  2. A bundled raster asset for the name -> that asset.
     *  3. A remote URL -> that image.
     *  4. Otherwise a "missing map" placeholder carrying the fallback text.
     *
     * Returns null only when there is neither a map name nor a deployment pattern.
     */
    private fun mapBlock(request: GamePlanPdfRequest): PdfMapBlock? {
        val name = request.deploymentMapName?.takeIf { it.isNotBlank() }
        val pattern = request.deploymentPattern
        if (name == null && pattern == null) return null

        // When name is null, the guard above guarantees pattern is non-null, so the title is the
        // pattern's name. orEmpty only covers that name being null.
        val title = name ?: pattern?.name.orEmpty()
        // Every branch below, including NONE, carries this same fallback text.
        val fallback = mapFallbackText(title, request.deploymentMapZonesText)

        // A deployment pattern wins even when the name also has a bundled asset or a URL is set.
        if (pattern != null) {
            return PdfMapBlock(
                source = PdfMapSource.VECTOR_11E,
                title = title,
                pattern = pattern,
                // 60" x 44" board.
                aspectRatio = 60f / 44f,
                fallbackText = fallback,
            )
        }

        // Assets are looked up by name only. A pattern-only request never gets here because it
        // returned above.
        val asset = name?.let { DeploymentMapAssets.getAssetFileName(it) }
        if (asset != null) {
            return PdfMapBlock(
                source = PdfMapSource.BUNDLED_ASSET,
                title = title,
                assetFileName = asset,
                aspectRatio = 1f,
                fallbackText = fallback,
            )
        }

        val url = request.deploymentMapImageUrl?.takeIf { it.isNotBlank() }
        if (url != null) {
            return PdfMapBlock(
                source = PdfMapSource.REMOTE_URL,
                title = title,
                imageUrl = url,
                fallbackText = fallback,
            )
        }

        // A map block is still returned, so any non-blank map name keeps the Mission & Deployment
        // section and its caption.
        return PdfMapBlock(source = PdfMapSource.NONE, title = title, fallbackText = fallback)
    }

    private fun buildSubtitle(request: GamePlanPdfRequest): String = listOfNotNull(
        request.armyFaction.takeIf { it.isNotBlank() },
        request.detachment?.takeIf { it.isNotBlank() },
        request.pointsLimit.takeIf { it > 0 }?.let { "$it pts" },
        request.gameSystemDisplayName.takeIf { it.isNotBlank() },
        // Name the opponent by the opening sentence of its roster text.
        enemyArmyHeadline(request.enemyArmy)?.let { "vs. $it" },
    ).joinToString(" · ")

    /**
     * Derive a short "vs. …" opponent headline from the enemy roster text: the opening sentence
     * of the first non-blank line, trimmed of terminal punctuation and capped in length. Null
     * when the text yields nothing usable.
     */
    fun enemyArmyHeadline(raw: String): String? {
        // Drop blank lines, first line.
        val firstLine = raw.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() } ?: return null
        // The opening sentence = everything up to a sentence terminator ('.', '!', '?') that is followed by
        // whitespace or ends the line. Requiring the boundary means a '.' jammed between an army header and
        // the first unit ("ORK SPEARHEAD.Deffnob Snagbroza") is NOT treated as a sentence end, so the
        // headline takes the whole clause rather than chopping mid-word.
        val sentence = sentenceEnd.find(firstLine)
            ?.let { firstLine.substring(0, it.range.first + 1) }
            ?: firstLine
        // Strip trailing punctuation/whitespace so it doesn't read "vs. Spearhead."
        val headline = sentence.trim().trimEnd('.', '!', '?', ':', ';', ',').trim()
        // A first line made only of punctuation, such as "...", trims to nothing here and yields
        // no "vs." part.
        if (headline.isEmpty()) return null
        // The length is counted in Kotlin chars (UTF-16 units), not visible glyphs.
        if (headline.length <= ENEMY_HEADLINE_MAX_CHARS) return headline
        // Too long for a tidy header: cut at the last word boundary before the cap and mark the cut.
        val cut = headline.take(ENEMY_HEADLINE_MAX_CHARS)
        val lastSpace = cut.lastIndexOf(' ')
        // Word-boundary cutting only applies when the last space falls past the halfway mark (40
        // chars). Otherwise the hard 80-char cut is kept, so a long unbroken word doesn't shrink
        // the headline to a stub. For example, with a 100-char headline, a last space at index 72
        // keeps 72 chars, while a last space at index 30 keeps all 80.
        val atWord = if (lastSpace > ENEMY_HEADLINE_MAX_CHARS / 2) cut.substring(0, lastSpace) else cut
        // Punctuation and spaces left at the cut are removed before the ellipsis, so it never
        // reads ", …". The result is at most 81 chars, the cap plus "…".
        return atWord.trimEnd('.', '!', '?', ':', ';', ',', ' ') + "…"
    }

    private const val ENEMY_HEADLINE_MAX_CHARS = 80

    /** A sentence terminator that ends the opening clause: `.`, `!`, or `?` followed by whitespace or the end
     *  of the line. Requires the boundary so a period glued to the next word ("ORK SPEARHEAD.Deffnob") doesn't
     *  split the headline mid-word. */
    private val sentenceEnd = Regex("[.!?](?=\\s|\$)")

    private fun suggestedFileName(request: GamePlanPdfRequest): String {
        val base = request.armyFaction.takeIf { it.isNotBlank() }
            ?: request.rosterName?.takeIf { it.isNotBlank() }
            ?: "Game Plan"
        // sanitize runs on the whole formatted name, including the file stamp, not just the
        // faction or roster base.
        return PdfFileNames.sanitize(AppCopy.gamePlanPdfFileName(base, request.generatedOnFileStamp))
    }

    /** Italicise every run; bold and bold-italic runs become bold-italic. */
    private fun italicise(styled: PdfStyledText): PdfStyledText = PdfStyledText(
        styled.runs.map { run ->
            val style = when (run.style) {
                // Bold input stays bold while gaining italics. Every other style, including plain,
                // becomes ITALIC.
                PdfInlineStyle.BOLD, PdfInlineStyle.BOLD_ITALIC -> PdfInlineStyle.BOLD_ITALIC
                else -> PdfInlineStyle.ITALIC
            }
            run.copy(style = style)
        },
    )
}
