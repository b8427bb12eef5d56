/*
 * Builds the flat UnitRowData that a force-list row shows from a GenericUnit. Cost labels and role
 * icons come from the unit's game system, and child selections come from its selection. The tag
 * lists come from helpers that inspect the unit's concrete subtype and keywords. Stat tags are
 * filled only when a settings repository is present and the user is pro. Leader fields are filled
 * only for W40kUnit, and are otherwise an empty list or null.
 */
package com.selvivia.forcescore.compose.forcelist

import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcescore.utils.BattlefieldRoleIconMapper
import com.selvivia.forcescore.utils.ForcesIcon
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.starcraft.SCUnit
import com.selvivia.forcesmodels.warhammer40k.W40kUnit
import com.selvivia.forcesmodels.warhammerageofsigmar4e.WAOS4eUnit

fun GenericUnit.toUnitRowData(
        settingsRepository: SettingsRepository?,
        isPro: Boolean
): UnitRowData {
    // Both conditions must hold: a null repository or a non-pro user gets no stat tags. A null
    // result from unitStatTags also becomes an empty list, so the row never holds a null tag list.
    val statTags = if (settingsRepository != null && isPro) {
        unitStatTags(this, settingsRepository) ?: emptyList()
    } else {
        emptyList()
    }
    val gameSpecificTags = buildGameSpecificTags(this)
    val chaosGodTags = buildChaosGodTags(this)
    return UnitRowData(
        id = id,
        name = name,
        customName = customName,
        primaryCost = primaryCost,
        secondaryCost = secondaryCost,
        hasSecondaryCost = gameSystem.hasSecondaryCost(),
        primaryCostName = gameSystem.primaryCostName(),
        secondaryCostName = gameSystem.secondaryCostName(),
        isChief = isChief,
        isTerrain = isTerrain,
        isEndlessSpell = isEndlessSpell,
        isIncarnate = isIncarnate,
        roles = battlefieldRoles().map { role ->
            RoleTagData(
                icon = BattlefieldRoleIconMapper.iconForBattlefieldRole(role, gameSystem),
                name = role
            )
        },
        hasTrait = hasTrait(),
        hasRelic = hasRelic(),
        hasMountTrait = hasMountTrait(),
        notes = customNotes(),
        statTags = statTags,
        gameSpecificTags = gameSpecificTags,
        chaosGodTags = chaosGodTags,
        childSelections = selection.selections?.toList() ?: emptyList(),
        gameSystemName = gameSystem.name,
        tag = tag(),
        attachedLeaderNames = (this as? W40kUnit)?.attachedLeaders?.map { it.customName ?: it.name } ?: emptyList(),
        leadsUnitName = (this as? W40kUnit)?.attachedToUnitName
    )
}

/**
 * Picks movement and equipment icons by the unit's concrete type. All three supported types share
 * the fly icon.
 */
fun buildGameSpecificTags(unit: GenericUnit): List<GameSpecificTag> {
    val result = mutableListOf<GameSpecificTag>()
    // The when has no else branch, so a unit of any other type returns an empty list.
    when (unit) {
        is WAOS4eUnit -> {
            if (unit.canFly) result.add(GameSpecificTag(ForcesIcon.fly, ""))
        }
        is W40kUnit -> {
            // Tags are appended in check order. For example, a W40k flyer with grenades but no
            // smoke gets [grenade, fly].
            if (unit.hasGrenades) result.add(GameSpecificTag(ForcesIcon.grenade, ""))
            if (unit.hasSmoke) result.add(GameSpecificTag(ForcesIcon.smoke, ""))
            if (unit.isFlyer) result.add(GameSpecificTag(ForcesIcon.fly, ""))
        }
        is SCUnit -> {
            if (unit.isFlyer()) result.add(GameSpecificTag(ForcesIcon.fly, ""))
        }
    }
    return result
}

/**
 * Adds one tag for each god name found in the unit's keywords. Each tag carries the icon and the
 * two colour values written here.
 */
fun buildChaosGodTags(unit: GenericUnit): List<ChaosGodTag> {
    val keywords = unit.keywords
    // Output order is fixed as Khorne, Nurgle, Slaanesh, Tzeentch, whatever the keyword order.
    return buildList {
        if (keywords.contains("Khorne"))
            add(ChaosGodTag("Khorne", ForcesIcon.khorne, 0xFFAC3123, 0xFFD53123))
        if (keywords.contains("Nurgle"))
            add(ChaosGodTag("Nurgle", ForcesIcon.nurgle, 0xFF6B7D2E, 0xFFD7F368))
        if (keywords.contains("Slaanesh"))
            add(ChaosGodTag("Slaanesh", ForcesIcon.slaanesh, 0xFFCE4A7E, 0xFFCE4A7E))
        if (keywords.contains("Tzeentch"))
            add(ChaosGodTag("Tzeentch", ForcesIcon.tzeentch, 0xFF577A9D, 0xFF8EC6FF))
    }
}
