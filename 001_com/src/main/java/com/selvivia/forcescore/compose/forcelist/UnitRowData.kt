/*
 * Bundles everything one force-list unit row needs into one value: cost text, role and stat tags,
 * flags and the raw child selections.
 */
package com.selvivia.forcescore.compose.forcelist

import com.selvivia.bsparse.vo.SelectionVO

/**
 * Costs are already strings, and the secondary cost has both a nullable text and its own flag. The
 * two leader fields default to empty or null, so callers that don't track leaders can leave them
 * out. Data-class equality compares every field, child selections included.
 */
data class UnitRowData(
    val id: String,
    val name: String,
    val customName: String?,
    val primaryCost: String,
    val secondaryCost: String?,
    val hasSecondaryCost: Boolean,
    val primaryCostName: String,
    val secondaryCostName: String?,
    val isChief: Boolean,
    val isTerrain: Boolean,
    val isEndlessSpell: Boolean,
    val isIncarnate: Boolean,
    val roles: List<RoleTagData>,
    val hasTrait: Boolean,
    val hasRelic: Boolean,
    val hasMountTrait: Boolean,
    val notes: String?,
    val statTags: List<StatTagData>,
    val gameSpecificTags: List<GameSpecificTag>,
    val chaosGodTags: List<ChaosGodTag>,
    val childSelections: List<SelectionVO>,
    val gameSystemName: String,
    val tag: String?,
    val attachedLeaderNames: List<String> = emptyList(),
    val leadsUnitName: String? = null
)
