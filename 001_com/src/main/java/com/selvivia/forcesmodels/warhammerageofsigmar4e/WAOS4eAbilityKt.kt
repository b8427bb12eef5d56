/*
 * Treats an ability type key as activated-style only when it equals the active, command or fate
 * profile key.
 */
@file:JvmName("WAOS4eAbilityKt")

package com.selvivia.forcesmodels.warhammerageofsigmar4e

import com.selvivia.forcesmodels.Keys

fun isActivatedStyleAbility(typeName: String): Boolean {
    return typeName == Keys.WarhammerAgeOfSigmar4e.Profiles.activeAbility ||
            typeName == Keys.WarhammerAgeOfSigmar4e.Profiles.commandAbility ||
            typeName == Keys.WarhammerAgeOfSigmar4e.Profiles.fateAbility
}
