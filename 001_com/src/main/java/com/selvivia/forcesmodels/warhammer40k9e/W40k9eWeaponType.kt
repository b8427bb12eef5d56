/*
 * Lists weapon type classes with the lowercase text each one matches in type strings. Declaration
 * order decides which class wins when several of these texts appear.
 */
package com.selvivia.forcesmodels.warhammer40k9e

enum class W40k9eWeaponType {
    Melee,
    Assault,
    Dakka,
    Heavy,
    HunTR,
    Rapidfire,
    Pistol,
    Grenade,
    Unknown;

    fun battleScribeType(): String = when (this) {
        Melee -> "melee"
        Assault -> "assault"
        Dakka -> "dakka"
        Heavy -> "heavy"
        HunTR -> "huntr"
        Rapidfire -> "rapid fire"
        Pistol -> "pistol"
        Grenade -> "grenade"
        Unknown -> "unknown"
    }
}
