/*
 * Gathers the ForcesIcon members used for stat tags under constant-style names in one object, so
 * forcelist code can write StatIcons.WOUNDS and similar names instead of reaching into ForcesIcon
 * directly.
 */
package com.selvivia.forcescore.compose.forcelist

import com.selvivia.forcescore.utils.ForcesIcon

object StatIcons {

    /**
     * Each property is read from ForcesIcon once, when the object is first accessed, not on every
     * use.
     */
    val WOUNDS = ForcesIcon.wounds
    val MOVEMENT = ForcesIcon.movement
    val SHIELD = ForcesIcon.shield
    val SAVE = ForcesIcon.save
    val LEADERSHIP = ForcesIcon.leadership
    val FLAG = ForcesIcon.flag
    val SPEED = ForcesIcon.speed
    val CLOCK = ForcesIcon.clock
    val LINK = ForcesIcon.link
    val TARGET = ForcesIcon.target
    val BLUR = ForcesIcon.blur
    val FOOTBALL = ForcesIcon.football
    val STRENGTH = ForcesIcon.strength
    val PARKOUR = ForcesIcon.parkour
    val KATANA = ForcesIcon.katana
    val MEDITATION = ForcesIcon.meditation
    val CRESCENT_MOON = ForcesIcon.crescentMoon
    val MAGE_STAFF = ForcesIcon.mageStaff
    val U_TURN = ForcesIcon.uTurn
    val LASER_BEAM = ForcesIcon.laserBeam
    val HEALTH_CROSS = ForcesIcon.healthCross
    val WARD = ForcesIcon.ward
}
