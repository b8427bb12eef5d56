/*
 * Wraps a parsed selection as a Middle-earth upgrade. The constructor first passes the selection
 * to populateRules, then sorts profiles by type name into wargear or shooting weapons, and then
 * reads the points cost. onlyContainsShootingWeapon checks the lists this produces.
 */
package com.selvivia.forcesmodels.middleearth

import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.UpgradeInterface

class MEUpgrade (val selection: SelectionVO) : UpgradeInterface {
    override val id: String
        get() { return selection.id }
    override val name: String
        get() { return selection.name }
    override var points: Int = 0
    override val abilities: List<AbilityInterface> = mutableListOf()
    var primaryCost: String = "?"
    var childUpgrades: List<MEUpgrade> = mutableListOf()
    // The getter always reports the wargear built from the profiles; the setter only stores the given list.
    var wargear: List<MEWargear> = listOf()
        get() { return _wargear.toList() }
    private var _wargear: MutableList<MEWargear> = mutableListOf()

    var shootingWeapons: MutableList<MEShootingWeapon> = mutableListOf()

    override val rules: List<RuleInterface>
        get() { return _rules.toList() }

    override val _rules: MutableList<RuleInterface> = mutableListOf()
    override val gameSystem: GameSystem = GameSystem.middleEarth

    init {
        populateRules(this.selection)

        // Profiles whose type name matches neither key are skipped.
        this.selection.profiles?.forEach {
            if (it.typeName == Keys.MiddleEarth.Profiles.wargearKey) {
                _wargear.add(MEWargear(it))
            } else if (it.typeName == Keys.MiddleEarth.Profiles.shootingWeaponKey) {
                val w = MEShootingWeapon(it)
                this.shootingWeapons.add(w)
            }
        }

        // points cost
        val v = this.selection.costs?.firstOrNull { it.name == Keys.MiddleEarth.Costs.pointsKey }
        // The cost is parsed as a double and truncated; for example, "12.0" gives points 12 and
        // primaryCost "12", and "12.7" also gives 12. A missing or non-numeric cost leaves points
        // at 0 and primaryCost at "?".
        v?.value?.let {
            val p = it.toDoubleOrNull()
            if (p != null) {
                this.points = p.toInt()
                this.primaryCost = this.points.toString()
            }
        }


    }

    /**
     * Returns true only with at least one shooting weapon and no abilities, child upgrades or
     * wargear. The constructor never adds abilities or child upgrades.
     */
    fun onlyContainsShootingWeapon(): Boolean {
        return shootingWeapons.isNotEmpty() && abilities.isEmpty() && childUpgrades.isEmpty() && wargear.isEmpty()
    }
}
