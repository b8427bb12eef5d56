/*
 * Bundles everything a unit detail header shows and does: names, game system, subtype and tag
 * lists, cost strings, role flags, the current tag, optional callbacks for saving the tag and
 * editing name or notes, and menu items.
 */
package com.selvivia.forcescore.compose.unitdetail

import com.selvivia.forcescore.compose.forcelist.ChaosGodTag
import com.selvivia.forcescore.compose.forcelist.GameSpecificTag
import com.selvivia.forcesmodels.GameSystem

/**
 * As a data class, equality covers the callback lambdas too, so instances built with fresh lambdas
 * compare unequal.
 */
data class UnitDetailHeaderInfo(
    val unitName: String,
    val customName: String?,
    val gameSystem: GameSystem?,
    val gameSystemName: String?,
    val subtypeValues: List<String>,
    val gameSpecificTags: List<GameSpecificTag>,
    val chaosGodTags: List<ChaosGodTag>,
    val primaryCostValue: String,
    val secondaryCostValue: String?,
    val isChief: Boolean,
    val isTerrain: Boolean,
    val isEndlessSpell: Boolean,
    val isIncarnate: Boolean,
    val tag: String?,
    val onSaveTag: ((String) -> Unit)?,
    val onEditNameTapped: (() -> Unit)?,
    val onEditNotesTapped: (() -> Unit)?,
    val menuItems: List<UnitMenuItem>
)
