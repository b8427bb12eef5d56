/*
 * Lists weapon classifications, and battleScribeType gives each one's lowercase text, which
 * WHH2eWeapon strips from type strings when parsing attack counts.
 */
package com.selvivia.forcesmodels.warhammerthehorusheresy

enum class WHH2eWeaponType {
    Melee,
    Assault,
    Heavy,
    Rapidfire,
    Pistol,
    Grenade,
    Unknown;

    fun battleScribeType() : String {
        return when(this) {
            Melee -> "melee"
            Assault -> "assault"
            Heavy -> "heavy"
            // The space matters here because this text is matched against lowercased type text
            // before its spaces are removed.
            Rapidfire -> "rapid fire"
            Pistol -> "pistol"
            Grenade -> "grenade"
            Unknown -> "unknown"
        }
    }
}
