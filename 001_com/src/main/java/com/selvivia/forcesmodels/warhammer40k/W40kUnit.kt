/*
 * Describes one unit read-only: its names, costs and keywords, its models split into base and
 * extra, lists gathered across them, attached leaders, keyword flags, and per-stat summaries
 * returned as text.
 */
package com.selvivia.forcesmodels.warhammer40k

import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.warhammer40k9e.W40KPower

interface W40kUnit {
    val name: String
    /**
     * customName and secondaryCost are nullable, so callers must handle their absence, unlike name
     * and primaryCost.
     */
    val customName: String?
    val gameSystem: GameSystem
    val primaryCost: String
    val secondaryCost: String?
    val keywords: List<String>

    val allAbilities: List<AbilityInterface>

    val points: Int
    val baseModels: List<W40kModel>
    val extraModels: List<W40kModel>
    val allWeapons: List<W40kWeapon>
    val allModelProfiles: List<W40kModelProfile>
    val allModels: List<W40kModel>
    val allUpgrades: List<W40kUpgrade>
    val allPowers: List<W40KPower>
    /**
     * Leaders are units of this same type; attachedToUnitName is nullable, so a unit may carry no
     * host unit name.
     */
    val attachedLeaders: List<W40kUnit>
    val attachedToUnitName : String?

    val isEpicHero: Boolean
    val isCharacter: Boolean
    val isBattleline: Boolean
    val isInfantry: Boolean
    val isVehicle: Boolean
    val isMounted: Boolean
    val isMonster: Boolean
    val isBeast: Boolean
    val isDedicatedTransport: Boolean
    val isAgentOfTheImperium: Boolean
    val isLordOfWar: Boolean
    val isFlyer: Boolean
    val hasGrenades: Boolean
    val hasSmoke: Boolean

    fun allRangedWeapons(): List<W40kWeapon>
    fun allMeleeWeapons(): List<W40kWeapon>

    /* Unit-level stat summaries built from the unit's model profiles. */

    fun woundsSummary(): String

    fun movementSummary(): String

    fun toughnessSummary(): String

    fun saveSummary(): String

    /**
     * Unlike the other summaries, this one may return null.
     */
    fun invulnerableSaveSummary(): String?

    fun leadershipSummary(): String

    fun objectiveControlSummary(): String
}
