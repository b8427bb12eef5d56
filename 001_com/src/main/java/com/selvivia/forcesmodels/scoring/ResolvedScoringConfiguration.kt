/*
 * Holds a resolved scoring setup (categories, sources, groups, caps, windows, resources) with
 * lookups by id and filters by category, group and player. Per-player maps narrow sources to each
 * player's mission and secondary mode, and missionIdFor falls back to the shared mission id. Id
 * lookups scan their list and return the first match, so a duplicate id resolves to the earliest
 * entry.
 */
package com.selvivia.forcesmodels.scoring

import kotlinx.serialization.Serializable

@Serializable
data class ResolvedScoringConfiguration(
    val id: String,
    val gameSystemName: String,
    val displayName: String,
    val rulesetId: String? = null,
    val rulesetVersionId: String? = null,
    val missionId: String? = null,
    val playerMissionIds: Map<String, String> = emptyMap(),
    val playerSecondaryModes: Map<String, com.selvivia.forcesmodels.scoring.SecondaryMissionMode> = emptyMap(),
    val structure: GameStructure,
    val categories: List<ScoringCategory>,
    val sources: List<ScoringSource> = emptyList(),
    val groups: List<ScoringSourceGroup> = emptyList(),
    val caps: List<ScoreCap> = emptyList(),
    val windows: List<ScoringWindow> = emptyList(),
    val resources: List<ScoringResource> = emptyList(),
    val gameMaximum: Int? = null,
    val terminology: ScoringTerminology = ScoringTerminology()
) {
    fun category(id: String): ScoringCategory? = categories.firstOrNull { it.id == id }

    fun source(id: String): ScoringSource? = sources.firstOrNull { it.id == id }

    fun sourcesIn(categoryId: String): List<ScoringSource> =
        sources.filter { it.categoryId == categoryId }

    // Drops sources tied to a different mission or secondary mode than the player's own.
    fun sourcesFor(playerId: String): List<ScoringSource> {
        // With both per-player maps empty, every source is returned unfiltered, including sources
        // that name a secondary mode.
        if (playerMissionIds.isEmpty() && playerSecondaryModes.isEmpty()) return sources
        val ownMission = playerMissionIds[playerId]
        val ownMode = playerSecondaryModes[playerId]
        return sources.filter { source ->
            val missionMatches =
                source.missionId == null || ownMission == null || source.missionId == ownMission
            val modeMatches =
                source.secondaryMode == null || source.secondaryMode == ownMode
            missionMatches && modeMatches
        }
    }

    fun sourcesIn(categoryId: String, playerId: String): List<ScoringSource> =
        sourcesFor(playerId).filter { it.categoryId == categoryId }

    /**
     * The player's own mission wins; otherwise the shared missionId, which may be null.
     */
    fun missionIdFor(playerId: String): String? = playerMissionIds[playerId] ?: missionId

    fun group(id: String): ScoringSourceGroup? = groups.firstOrNull { it.id == id }

    fun resource(id: String): ScoringResource? = resources.firstOrNull { it.id == id }

    fun groupsIn(categoryId: String): List<ScoringSourceGroup> =
        groups.filter { it.categoryId == categoryId }

    fun sourcesInGroup(groupId: String): List<ScoringSource> =
        sources.filter { it.groupId == groupId }

    /**
     * Re-sorted on every access; sortedBy is stable, so categories with equal displayOrder keep
     * their list order.
     */
    val orderedCategories: List<ScoringCategory>
        get() = categories.sortedBy { it.displayOrder }

    val quickScoreCategory: ScoringCategory?
        get() = orderedCategories.firstOrNull { it.inputStyle.acceptsBarePoints }

    /**
     * Only id and displayName change; every other field carries over unchanged.
     */
    fun deriveCustom(id: String, displayName: String): ResolvedScoringConfiguration =
        copy(id = id, displayName = displayName)
}
