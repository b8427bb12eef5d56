/*
 * Describes a Middle-earth unit on top of GenericUnit. It holds ten profile characteristics as
 * strings, plus lists of upgrades, shooting weapons and heroic actions, and subclasses supply them
 * all.
 */
package com.selvivia.forcesmodels.middleearth

import com.selvivia.forcesmodels.GenericUnit

abstract class MEGenericUnit : GenericUnit() {
    abstract var movement: String
    abstract var fight: String
    abstract var defence: String
    abstract var strength: String
    abstract var attacks: String
    abstract var wounds: String
    abstract var courage: String
    abstract var might: String
    abstract var will: String
    abstract var fate: String

    abstract var allUpgrades: List<MEUpgrade>
    abstract var allShootingWeapons: List<MEShootingWeapon>
    abstract var heroicActions: List<MEHeroicAction>
}
