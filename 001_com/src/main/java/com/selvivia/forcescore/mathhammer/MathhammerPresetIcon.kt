/*
 * Names the icons that preset entries carry. Entries refer to a constant, so presets can share
 * one, as both Squat entries do.
 */
package com.selvivia.forcescore.mathhammer

enum class MathhammerPresetIcon {
    DAEMON,
    ORK,
    ORRUK,
    INFANTRY,
    ELDAR_GUARDIAN,
    DWARF,
    INTERCESSOR,
    NECRON_WARRIOR,
    PLAGUE_MARINE,
    CUSTODIAN_GUARD,
    IMPERIAL_KNIGHT,
    FELL_BAT,
    PLAGUEBEARER,
    GOTHIZZAR_HARVESTER,
    GREAT_UNCLEAN_ONE,
    MEGA_GARGANT,
    VINDICATOR,
    MOTORCYCLE,
    TANK,
    STARSHIP
}
