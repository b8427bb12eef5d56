/*
 * Declares the stat line and equipment lists that every War of the Rohirrim unit must supply on
 * top of the shared unit base, leaving subclasses to decide how they are filled.
 */
package com.selvivia.forcesmodels.waroftheroihirrim

import com.selvivia.forcesmodels.GenericUnit

abstract class WRGenericUnit : GenericUnit() {
    // Stats
    abstract var movement: String
    abstract var shoot: String
    abstract var fight: String
    abstract var defence: String
    abstract var strength: String
    abstract var attacks: String
    abstract var wounds: String
    abstract var courage: String
    abstract var might: String
    abstract var will: String
    abstract var fate: String

    abstract var allUpgrades: List<WRUpgrade>
    abstract var allShootingWeapons: List<WRShootingWeapon>
    abstract var wargear: List<WRWargear>
    abstract var heroicActions: List<WRHeroicAction>
}
