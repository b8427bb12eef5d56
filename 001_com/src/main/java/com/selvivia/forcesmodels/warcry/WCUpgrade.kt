/*
 * Wraps a parsed selection as a Warcry upgrade and builds weapon models from its profiles at
 * construction. Rules are populated from the selection first, and then each weapon-typed profile
 * becomes a WCWeapon.
 */
package com.selvivia.forcesmodels.warcry

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.AbilityInterface
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemIdentifiableInterface
import com.selvivia.forcesmodels.Keys
import com.selvivia.forcesmodels.RuleInterface
import com.selvivia.forcesmodels.UpgradeInterface

class WCUpgrade(var selection: SelectionVO) : UpgradeInterface, GameSystemIdentifiableInterface {
    /**
     * The id and name are read live from selection, so reassigning selection changes them but
     * leaves the weapons that were already built.
     */
    override val id: String
        get() = selection.id

    override val name: String
        get() = selection.name

    override var points: Int = 0
    var primaryCost: String = "?"

    var weapons : MutableList<WCWeapon> = mutableListOf()

    override var abilities: List<AbilityInterface> = mutableListOf()

    override val _rules: MutableList<RuleInterface> = mutableListOf()
    /**
     * Returns a snapshot copy, so callers cannot change _rules through this list.
     */
    override val rules: List<RuleInterface>
        get() = _rules.toList()

    override var gameSystem = GameSystem.warcry

    init {
        populateRules(selection)

        val allWeaponProfiles = mutableListOf<ProfileVO>()

        // A null profile list yields no weapons, and profiles with any other type name are
        // ignored.
        selection.profiles?.forEach {
            if ( it.typeName == Keys.Warcry.Profiles.weaponKey ) {
                weapons.add(WCWeapon(it))
            }
        }
    }
}
