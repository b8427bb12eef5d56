/*
 * Merges a ruleset version with an optional mission, and optionally an opponent's mission, into
 * one flat ResolvedScoringConfiguration. The mission can override category maxima and the round
 * count, and its sources replace version sources that share an id. Caps from every included layer
 * are concatenated. When the version allows per-player missions and the opponent's mission
 * differs, both missions' sources are tagged with their mission id and both appear in the id and
 * display name. resolveLatest applies resolve to the ruleset's latest version.
 */
package com.selvivia.forcesmodels.scoring

object ScoringConfigurationResolver {
    fun resolve(
        ruleset: ScoringRuleset,
        version: RulesetVersion,
        mission: MissionScoringConfiguration? = null,
        opponentMission: MissionScoringConfiguration? = null,
        mySecondaryMode: SecondaryMissionMode? = null,
        opponentSecondaryMode: SecondaryMissionMode? = null
    ): ResolvedScoringConfiguration {
        // A mission override replaces only maximumScore: an override entry of 45 for a category
        // sets its maximum to 45, and categories without an entry are kept unchanged.
        val categories = version.categories.map { category ->
            mission?.categoryMaximumOverrides?.get(category.id)
                ?.let { category.copy(maximumScore = it) }
                ?: category
        }
        // If both players share the same mission id, this is false and the opponent's mission is
        // ignored entirely.
        val perPlayerSecondaries = version.missionsPerPlayer &&
                opponentMission != null &&
                opponentMission.id != mission?.id
        // In per-player mode, each source is stamped with its mission id so consumers can tell
        // which player's mission it came from.
        val primaryScopedSources =
            mission?.sources.orEmpty().map { source ->
                if (perPlayerSecondaries) source.copy(missionId = mission?.id) else source
            }
        val secondarySources =
            if (perPlayerSecondaries) {
                opponentMission!!.sources.map { source ->
                    source.copy(missionId = opponentMission.id)
                }
            } else {
                emptyList()
            }
        // When an opponent source has the same id as one of mine, it is dropped, so my copy wins.
        val missionSources = primaryScopedSources + secondarySources.filterNot { source ->
            primaryScopedSources.any { it.id == source.id }
        }
        // Version-level sources are shadowed by any mission source with the same id; version
        // sources come first in the final list.
        val modeSources = version.sources.filterNot { modeSource ->
            missionSources.any { it.id == modeSource.id }
        }
        val missionLabel = if (perPlayerSecondaries) {
            // With a null mission, only the opponent's name remains, so there is no " vs ".
            listOfNotNull(mission?.name, opponentMission?.name).joinToString(" vs ")
        } else {
            mission?.name
        }

        // For example "v2/alpha/beta" in per-player mode, "v2/alpha" with a single mission, and
        // "v2" with none.
        return ResolvedScoringConfiguration(
            id = listOfNotNull(
                version.id,
                mission?.id,
                opponentMission?.id.takeIf { perPlayerSecondaries }
            ).joinToString("/"),
            gameSystemName = ruleset.gameSystemName,
            displayName = listOfNotNull(ruleset.name, missionLabel).joinToString(" · "),
            rulesetId = ruleset.id,
            rulesetVersionId = version.id,
            missionId = mission?.id,
            // Per-player mission ids and secondary modes are keyed by "me" / "opponent".
            playerMissionIds = if (perPlayerSecondaries) {
                buildMap {
                    // "me" is omitted when mission is null; "opponent" is always present here
                    // because per-player mode requires a non-null opponent mission.
                    mission?.let { put("me", it.id) }
                    put("opponent", opponentMission!!.id)
                }
            } else {
                emptyMap()
            },
            playerSecondaryModes = buildMap {
                // Secondary modes are recorded whether or not per-player mode applies.
                mySecondaryMode?.let { put("me", it) }
                opponentSecondaryMode?.let { put("opponent", it) }
            },
            structure = mission?.numberOfRounds
                ?.let { version.structure.copy(numberOfRounds = it) }
                ?: version.structure,
            categories = categories,
            sources = modeSources + missionSources,
            groups = version.groups,
            caps = version.caps + mission?.caps.orEmpty() +
                    (if (perPlayerSecondaries) opponentMission!!.caps else emptyList()),
            windows = version.windows,
            resources = version.resources,
            gameMaximum = version.gameMaximum,
            terminology = version.terminology
        )
    }

    /**
     * Returns null when the ruleset has no latestVersion. Whatever version.mission returns for
     * missionId is used as the only mission, with no opponent mission or secondary modes.
     */
    fun resolveLatest(
        ruleset: ScoringRuleset,
        missionId: String? = null
    ): ResolvedScoringConfiguration? {
        return ruleset.latestVersion
            ?.let { version -> resolve(ruleset, version, missionId?.let { version.mission(it) }) }
    }
}
