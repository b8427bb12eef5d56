/*
 * Holds one version of a scoring ruleset as serializable data: its game structure, categories and
 * optional sources, groups, caps, windows, resources and missions, with a lookup of missions by
 * id.
 */
package com.selvivia.forcesmodels.scoring

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent from serialized input.
 */
@Serializable
data class RulesetVersion(
    val id: String,
    val rulesetId: String,
    val version: String,
    val effectiveFrom: Long? = null,
    val effectiveUntil: Long? = null,
    val structure: GameStructure,
    val categories: List<ScoringCategory>,
    val sources: List<ScoringSource> = emptyList(),
    val groups: List<ScoringSourceGroup> = emptyList(),
    val caps: List<ScoreCap> = emptyList(),
    val windows: List<ScoringWindow> = emptyList(),
    val gameMaximum: Int? = null,
    val terminology: ScoringTerminology = ScoringTerminology(),
    val resources: List<ScoringResource> = emptyList(),
    val missions: List<MissionScoringConfiguration> = emptyList(),
    val missionsPerPlayer: Boolean = false,
) {
    /**
     * Scans missions in order; with duplicate ids the first wins, and an unknown id gives null.
     */
    fun mission(id: String): MissionScoringConfiguration? =
        missions.firstOrNull { it.id == id }
}
