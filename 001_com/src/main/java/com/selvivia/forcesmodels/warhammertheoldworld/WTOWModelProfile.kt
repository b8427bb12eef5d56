/*
 * Reads a model's stat line from one parsed profile when asked. Each getter finds the first
 * characteristic whose name equals its key and returns that characteristic's value. It returns an
 * empty string when the characteristic list is null, when no entry matches or when the value is
 * null. Nothing is cached, so every read scans the list again. isValid relies on those
 * empty-string defaults to decide whether the profile carries stats at all.
 */
package com.selvivia.forcesmodels.warhammertheoldworld

import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.forcesmodels.Keys

class WTOWModelProfile(val profile : ProfileVO)
{
    val id : String
        get() { return profile.id }
    val name : String
        get() { return profile.name }

    /**
     * If two characteristics share the movement key, only the first counts.
     */
    val movement : String
        get() = profile.characteristics?.firstOrNull { it.name == Keys.WarhammerTheOldWorld.Characteristics.movementKey }?.value() ?: ""

    val weaponSkill : String
        get() = profile.characteristics?.firstOrNull { it.name == Keys.WarhammerTheOldWorld.Characteristics.weaponSkillKey }?.value() ?: ""

    val ballisticSkill : String
        get() = profile.characteristics?.firstOrNull { it.name == Keys.WarhammerTheOldWorld.Characteristics.ballisticSkillKey }?.value() ?: ""

    val strength : String
        get() = profile.characteristics?.firstOrNull { it.name == Keys.WarhammerTheOldWorld.Characteristics.strengthKey }?.value() ?: ""

    val toughness : String
        get() = profile.characteristics?.firstOrNull { it.name == Keys.WarhammerTheOldWorld.Characteristics.toughnessKey }?.value() ?: ""

    val wounds : String
        get() = profile.characteristics?.firstOrNull { it.name == Keys.WarhammerTheOldWorld.Characteristics.woundsKey }?.value() ?: ""

    val initiative : String
        get() = profile.characteristics?.firstOrNull { it.name == Keys.WarhammerTheOldWorld.Characteristics.initiativeKey }?.value() ?: ""

    val attacks : String
        get() = profile.characteristics?.firstOrNull { it.name == Keys.WarhammerTheOldWorld.Characteristics.attacksKey }?.value() ?: ""

    val leadership : String
        get() = profile.characteristics?.firstOrNull { it.name == Keys.WarhammerTheOldWorld.Characteristics.leadershipKey }?.value() ?: ""

    val troopType : String
        get() = profile.characteristics?.firstOrNull { it.name == Keys.WarhammerTheOldWorld.Characteristics.troopTypeKey }?.value() ?: ""

    val unitSize : String
        get() = profile.characteristics?.firstOrNull { it.name == Keys.WarhammerTheOldWorld.Characteristics.unitSizeKey }?.value() ?: ""

    /**
     * Unlike WTOWModel.baseSize, which comes from a separate base profile and may be null, this
     * reads the stat profile itself and falls back to "".
     */
    val baseSize : String
        get() = profile.characteristics?.firstOrNull { it.name == Keys.WarhammerTheOldWorld.Characteristics.baseSizeKey }?.value() ?: ""

    fun isValid() : Boolean
    {
        // A profile holding only troop type and leadership returns false. One with wounds "1" and
        // nothing else returns true. A value that is present but empty counts the same as a
        // missing one.
        return movement.isNotEmpty() || weaponSkill.isNotEmpty() || wounds.isNotEmpty()
    }
}
