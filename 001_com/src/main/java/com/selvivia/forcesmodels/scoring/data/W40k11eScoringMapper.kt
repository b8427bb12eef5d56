/*
 * Converts an imported mission file into a scoring ruleset with a single version. toRuleset wraps
 * toVersion, which builds the categories, secondary and Battle Ready sources, per-round caps and
 * one configuration per primary mission. Each secondary mission is turned into sources once per
 * mode, and each pass keeps only the scoring lines that its filter accepts; the filter is passed
 * down to toConditions. Ids are built by chaining category, mission, mode, objective and line
 * index, so a condition id always starts with its source id.
 */
package com.selvivia.forcesmodels.scoring.data

import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.missions.GameDatacardsMissionFile
import com.selvivia.forcesmodels.missions.GameDatacardsObjective
import com.selvivia.forcesmodels.missions.GameDatacardsObjectiveScoring
import com.selvivia.forcesmodels.missions.GameDatacardsSecondaryMission
import com.selvivia.forcesmodels.scoring.CapScope
import com.selvivia.forcesmodels.scoring.CommandPointsCatalog
import com.selvivia.forcesmodels.scoring.GameStructure
import com.selvivia.forcesmodels.scoring.MissionScoringConfiguration
import com.selvivia.forcesmodels.scoring.RulesetVersion
import com.selvivia.forcesmodels.scoring.ScoreCap
import com.selvivia.forcesmodels.scoring.ScoreInputStyle
import com.selvivia.forcesmodels.scoring.ScoringCategory
import com.selvivia.forcesmodels.scoring.ScoringCondition
import com.selvivia.forcesmodels.scoring.ScoringRuleset
import com.selvivia.forcesmodels.scoring.ScoringSource
import com.selvivia.forcesmodels.scoring.ScoringTerminology
import com.selvivia.forcesmodels.scoring.SecondaryMissionMode
import com.selvivia.forcesmodels.scoring.SourceLifecycle

/**
 * Maps an imported 40k 11e DataCards mission file into the generic scoring ruleset.
 *
 * Secondaries are expanded into separate FIXED and TACTICAL sources.
 */
object W40k11eScoringMapper {
    /**
     * These category ids are also the prefixes of source ids and the targets of the round caps, so
     * changing one changes all of those ids.
     */
    const val PRIMARY = "primary"
    const val SECONDARY = "secondary"
    const val BATTLE_READY = "battle-ready"
    const val DEFAULT_ROUNDS = 5
    /**
     * Passed as sourceSelectionLimit on the secondary category.
     */
    private const val FIXED_SECONDARY_HAND_LIMIT = 2

    /**
     * When the pack id is blank, the default id is "w40k11e.mission-pack".
     */
    fun toRuleset(pack: GameDatacardsMissionFile, rulesetId: String = "w40k11e.${pack.id.ifBlank { "mission-pack" }}") =
        ScoringRuleset(
            id = rulesetId,
            gameSystemName = "warhammer40k11thEdition",
            name = pack.name.ifBlank { "Mission Pack" },
            versions = listOf(toVersion(pack, rulesetId))
        )

    fun toVersion(pack: GameDatacardsMissionFile, rulesetId: String): RulesetVersion {
        val battleReady = pack.battleReadyArmyPointModifier
        val categories = buildList {
            add(ScoringCategory(
                id = PRIMARY,
                name = "Primary",
                shortName = "Pri",
                maximumScore = pack.primaryMissionScoreGameLimit,
                displayOrder = 0,
                inputStyle = ScoreInputStyle.CONDITIONS
            ))
            add(ScoringCategory(
                id = SECONDARY,
                name = "Secondary",
                shortName = "Sec",
                maximumScore = pack.secondaryMissionScoreGameLimit,
                displayOrder = 1,
                inputStyle = ScoreInputStyle.CARD_SELECTION,
                sourceSelectionLimit = FIXED_SECONDARY_HAND_LIMIT
            ))
            if (battleReady != null && battleReady != 0) add(ScoringCategory(
                id = BATTLE_READY,
                name = "Battle Ready",
                shortName = "Paint",
                maximumScore = battleReady,
                displayOrder = 2,
                inputStyle = ScoreInputStyle.BOOLEAN
            ))
        }

        // Only fixed-eligible missions get a FIXED source, capped by
        // fixedSecondaryMissionCapLimit, and only lines whose scoringType is "fixed" become its
        // conditions.
        val fixedSources = pack.secondaryMissions
            .filter { it.isFixedEligible() }
            .map { it.toScoringSource(SecondaryMissionMode.FIXED, pack.fixedSecondaryMissionCapLimit) { line ->
                line.scoringType == "fixed"
            } }
        // Every secondary mission gets an uncapped TACTICAL source, and lines with a null
        // scoringType count as tactical, so an untyped mission scores only in this mode.
        val tacticalSources = pack.secondaryMissions
            .map { it.toScoringSource(SecondaryMissionMode.TACTICAL, null) { line ->
                line.scoringType == "tactical" || line.scoringType == "standard" || line.scoringType == null
            } }
        // fixedPoints equals the modifier, so the source awards exactly the category maximum.
        val battleReadySources = if (battleReady != null && battleReady != 0) listOf(ScoringSource(
            BATTLE_READY,
            BATTLE_READY,
            "Battle Ready",
            battleReady,
            false,
            fixedPoints = battleReady
        )) else emptyList()
        // Each cap is added only when the pack supplies that per-round limit; a missing limit
        // means no cap rather than a zero cap.
        val roundCaps = buildList {
            pack.primaryMissionScoreBattleRoundLimit?.let { add(ScoreCap(
                "primary-per-round", listOf(PRIMARY), CapScope.ROUND, it,
                "Primary per battle round"
            )) }
            pack.secondaryMissionScoreBattleRoundLimit?.let { add(ScoreCap(
                "secondary-per-round", listOf(SECONDARY), CapScope.ROUND,
                it, "Secondary per battle round"
            )) }
        }
        // The game maximum is set only when every category has a maximum and they sum above 100:
        // 50+45+10=105 gives 100, while 50+40+10=100 or any missing maximum gives null.
        val categoryNaturalMaximum = categories.mapNotNull { it.maximumScore }
        val naturalMaximum = if (categoryNaturalMaximum.size == categories.size &&
            categoryNaturalMaximum.sum() > 100) 100 else null

        return RulesetVersion(
            id = pack.id.ifBlank { rulesetId },
            rulesetId = rulesetId,
            version = pack.source ?: "1",
            structure = GameStructure(DEFAULT_ROUNDS, 2, listOf("Command", "Movement", "Shooting", "Charge", "Fight")),
            categories = categories,
            sources = fixedSources + tacticalSources + battleReadySources,
            caps = roundCaps,
            gameMaximum = naturalMaximum,
            terminology = ScoringTerminology(
                rulesetLabel = "Mission Pack",
                missionLabel = "Mission",
                roundLabel = GameSystem.warhammer40k11thEdition.roundLabel(),
                turnLabel = "Turn",
                pointsLabel = "VP"
            ),
            resources = CommandPointsCatalog.resourcesFor("warhammer40k11thEdition"),
            missions = pack.primaryMissions.map { mission ->
                val sourceId = "$PRIMARY:${mission.id.ifBlank { mission.name }}"
                // Primary conditions come only from lines with no scoringType, so a typed line on
                // a primary objective is dropped.
                val conditions = mission.objectives.flatMap { it.toConditions(sourceId) { line -> line.scoringType == null } }
                MissionScoringConfiguration(
                    id = mission.id.ifBlank { mission.name },
                    name = mission.name,
                    sources = listOf(ScoringSource(
                        id = sourceId,
                        categoryId = PRIMARY,
                        name = mission.name,
                        conditions = conditions,
                        description = mission.lore.ifBlank { null }
                    )),
                    description = mission.lore.ifBlank { null }
                )
            }
        )
    }

    private fun GameDatacardsSecondaryMission.toScoringSource(
        mode: SecondaryMissionMode,
        maximumScore: Int?,
        lineFilter: (GameDatacardsObjectiveScoring) -> Boolean
    ): ScoringSource {
        // With id "x" in FIXED mode this gives "secondary:x:fixed"; a blank id falls back to the
        // name, so two blank-id missions with the same name get the same id.
        val base = "$SECONDARY:${id.ifBlank { name }}"
        val resolvedSourceId = "$base:${mode.name.lowercase()}"
        return ScoringSource(
            id = resolvedSourceId,
            categoryId = SECONDARY,
            name = name,
            maximumScore = maximumScore,
            lifecycle = if (mode == SecondaryMissionMode.FIXED) SourceLifecycle.SELECTED_BEFORE_GAME else SourceLifecycle.DRAWN,
            conditions = objectives.flatMap { it.toConditions(resolvedSourceId, lineFilter) },
            description = descriptionFor(mode),
            secondaryMode = mode
        )
    }

    private fun GameDatacardsSecondaryMission.descriptionFor(mode: SecondaryMissionMode): String? {
        // Description falls back to lore, and text that is blank after this falls back to null.
        val text = description.ifBlank { lore }
        if (text.isBlank()) return null
        // Text written for drawn cards doesn't describe the fixed variant.
        if (mode == SecondaryMissionMode.FIXED && text.contains("WHEN DRAWN", ignoreCase = true)) return null
        return text
    }

    private fun GameDatacardsObjective.toConditions(
        sourceId: String,
        lineFilter: (GameDatacardsObjectiveScoring) -> Boolean
    ): List<ScoringCondition> {
        val matchingLines = scoring.filter(lineFilter)
        // If any kept line is mutually exclusive, every condition from this objective joins one
        // group keyed by source and objective.
        val exclusive = matchingLines.any { it.isMutuallyExclusive }
        val objectiveKey = id.ifBlank { name }
        val exclusiveGroup = if (exclusive) "$sourceId:$objectiveKey" else null
        // The index counts all filtered lines, including those skipped for lacking points, so
        // condition ids can have gaps such as :0 and :2.
        return matchingLines.mapIndexedNotNull { index, line ->
            val points = line.victoryPoints ?: return@mapIndexedNotNull null
            ScoringCondition(
                id = "$sourceId:$objectiveKey:$index",
                description = listOf(name, line.scoringCriteria)
                    .filter { it.isNotBlank() }
                    .joinToString(" — "),
                points = points,
                maximumOccurrences = if (line.inputType == "checkbox") 1 else null,
                maximumPointsPerRound = line.victoryPointsCap,
                mutuallyExclusiveGroup = exclusiveGroup
            )
        }
    }
}
