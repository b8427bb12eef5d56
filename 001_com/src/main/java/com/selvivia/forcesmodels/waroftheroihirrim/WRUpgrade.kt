package com.selvivia.forcesmodels.waroftheroihirrim

import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.UpgradeInterface

/**
 * Used for top-level upgrades, sub-upgrades, and wargear
 */

class WRUpgrade(val selection: SelectionVO) : UpgradeInterface {
    override val name: String
        get() {
            return selection.name
        }

    override val id: String
        get() {
            return selection.id
        }

    override var points = 0
    var primaryCost: String = "?"
    override val gameSystem = GameSystem.middleEarthWarOfTheRohirrim
    override val abilities: List<AbilityInterface> = mutableListOf<AbilityInterface>()
    override val debugDescription: String get() {
        return super<UpgradeInterface>.debugDescription
    }

    var childUpgrades: MutableList<WRUpgrade> = mutableListOf()
    private val _wargear: MutableList<WRWargear> = mutableListOf()
    var wargear: List<WRWargear> = emptyList()
        get() {
            // Each read returns a fresh copy of the private wargear list.
            return _wargear.toList()
        }
        set(value) {
            field = value
        }

    var shootingWeapons: MutableList<WRShootingWeapon> = mutableListOf()

    /**
     * The backing list itself, not a copy; the rules property copies it on each read.
     */
    override val _rules: MutableList<RuleInterface> = mutableListOf()
    override val rules: List<RuleInterface>
        get() = _rules.toList()

    override fun populateRules(selection: SelectionVO) {
        super<UpgradeInterface>.populateRules(selection)
    }


    // true if model only contains shooting weapon as group, I.E. a grouping with one shootable and no other subgroups
    // ex: Bow/Spear group in Pikemen (comes with 2 bows and 2 spears as default upgrade)
    fun onlyContainsShootingWeapon() : Boolean {
        return shootingWeapons.isNotEmpty() && abilities.isEmpty() && childUpgrades.isEmpty() && wargear.isEmpty()
    }

    init {
        populateRules(selection)

        selection.profiles?.forEach { profile ->
            // Profiles of any other type are ignored; a profile is either wargear or a shooting
            // weapon, never both.
            if(profile.typeName == Keys.MiddleEarth.Profiles.wargearKey) {
                // Wargear
                _wargear.add(WRWargear(profile))
            } else if (profile.typeName == Keys.MiddleEarth.Profiles.shootingWeaponKey) {
                // Shooting Weapon
                (WRShootingWeapon(profile)).apply {
                    shootingWeapons.add(this)
                }
            }
        }

        // Only the first cost named as points counts. It is parsed as a decimal and truncated, so
        // "12.0" gives 12 and "12.7" gives 12. A non-numeric or absent cost leaves points at 0 and
        // primaryCost at "?".
        val pointsCostValue = selection.costs
            ?.firstOrNull { it.name == Keys.MiddleEarth.Costs.pointsKey }
            ?.value
            ?.toDoubleOrNull()?.toInt()

        if (pointsCostValue != null) {
            points = pointsCostValue
            primaryCost = points.toString()
        }
    }


}
