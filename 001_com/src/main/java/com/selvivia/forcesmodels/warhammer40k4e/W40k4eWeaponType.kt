/*
 * Lists weapon categories, each paired with the lower-case text searched for in a weapon's type
 * characteristic.
 */
package com.selvivia.forcesmodels.warhammer40k4e

enum class W40k4eWeaponType {
    Melee,
    Assault,
    RapidFire,
    Heavy,
    Pistol,
    Ordnance,
    Template,
    Unknown;

    /**
     * Unknown is covered by the else branch.
     */
    fun battleScribeType(): String {
        return when( this ) {
            Melee -> "melee"
            Assault -> "assault"
            RapidFire -> "rapid fire"
            Heavy -> "heavy"
            Pistol -> "pistol"
            Ordnance -> "ordnance"
            Template -> "template"
            else -> "unknown"
        }
    }
}
