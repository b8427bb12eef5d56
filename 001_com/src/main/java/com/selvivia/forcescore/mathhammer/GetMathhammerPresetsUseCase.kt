/*
 * Returns fixed preset lists built from literal values, one method per list, and each call builds
 * a new list. The class has no fields, so the methods can be called in any order and any number of
 * times. Each preset pairs a display name with numeric stats and, in every list except the BFG
 * one, a MathhammerPresetIcon. Several entries pass null for optional stats.
 */
package com.selvivia.forcescore.mathhammer

class GetMathhammerPresetsUseCase {
    companion object {
        /**
         * One instance kept for callers to reuse. Since the class stores nothing, it behaves the
         * same as any new instance.
         */
        val shared: GetMathhammerPresetsUseCase = GetMathhammerPresetsUseCase()
    }

    /**
     * Callers receive the entries in the order listed. Orruk, Mega-Gargant and Vindicator pass
     * null as their third argument, and the other four pass a number.
     */
    fun getAoSPresets(): List<AoSMathhammerPreset> {
        return listOf(
            AoSMathhammerPreset("Fell Bat", 6, 6, 1, MathhammerPresetIcon.FELL_BAT),
            AoSMathhammerPreset("Plaguebearer", 6, 5, 2, MathhammerPresetIcon.PLAGUEBEARER),

            AoSMathhammerPreset("Orruk", 5, null, 2, MathhammerPresetIcon.ORRUK),
            AoSMathhammerPreset("Gothizzar Harvester", 4, 6, 10, MathhammerPresetIcon.GOTHIZZAR_HARVESTER),

            AoSMathhammerPreset("Great Unclean One", 4, 5, 20, MathhammerPresetIcon.GREAT_UNCLEAN_ONE),

            AoSMathhammerPreset("Mega-Gargant", 4, null, 35, MathhammerPresetIcon.MEGA_GARGANT),

            AoSMathhammerPreset("Vindicator", 3, null, 2, MathhammerPresetIcon.VINDICATOR),
        )
    }

    /**
     * Arguments follow W40k10ePreset's order: toughness, save, invulnerable save, health, icon.
     * For example, Knight is T11, 3+ save, 5+ invulnerable, 26 health. Only Daemon, Custodian
     * Guard and Knight give an invulnerable save.
     */
    fun getW40k10ePresets(): List<W40k10ePreset> {
        return listOf(
            W40k10ePreset("Daemon", 4, 7, 5, 1, MathhammerPresetIcon.DAEMON),
            W40k10ePreset("Ork", 5, 5, null, 1, MathhammerPresetIcon.ORK),
            W40k10ePreset("Infantry", 3, 5, null, 1, MathhammerPresetIcon.INFANTRY),
            W40k10ePreset("Elf Guardian", 3, 4, null, 1, MathhammerPresetIcon.ELDAR_GUARDIAN),

            // Dwarf
            W40k10ePreset("Squat Warrior", 5, 4, null, 1, MathhammerPresetIcon.DWARF),
            W40k10ePreset("Squat Hearthguard", 6, 2, null, 2, MathhammerPresetIcon.DWARF),

            W40k10ePreset("Intercessor", 4, 3, null, 2, MathhammerPresetIcon.INTERCESSOR),
            W40k10ePreset("Necron Warrior", 4, 4, null, 1, MathhammerPresetIcon.NECRON_WARRIOR),
            W40k10ePreset("Plague Marine", 6, 3, null, 2, MathhammerPresetIcon.PLAGUE_MARINE),
            W40k10ePreset("Custodian Guard", 6, 2, 4, 3, MathhammerPresetIcon.CUSTODIAN_GUARD),
            W40k10ePreset("Knight", 11, 3, 5, 26, MathhammerPresetIcon.IMPERIAL_KNIGHT),
        )
    }

    /**
     * Where the fourth argument is given it is 0 or 1, and only Knight fills the sixth. Icons are
     * reused across names, such as Space Marine with INTERCESSOR.
     */
    fun getW40k9ePresets(): List<W40k9ePreset> {
        return listOf(
            W40k9ePreset("Daemon", 3, 6, null, null, null, MathhammerPresetIcon.DAEMON),
            W40k9ePreset("Ork", 5, 6, null, null, null, MathhammerPresetIcon.ORK),
            W40k9ePreset("Infantry", 3, 5, null, null, null, MathhammerPresetIcon.INFANTRY),

            // Dwarf
            W40k9ePreset("Squat Warrior", 4, 4, 1, null, null, MathhammerPresetIcon.DWARF),
            W40k9ePreset("Squat Hearthguard",  5, 2, 1, 1, null, MathhammerPresetIcon.DWARF),

            W40k9ePreset("Space Marine", 4, 3, 0, null, null, MathhammerPresetIcon.INTERCESSOR),
            W40k9ePreset("Plague Marine", 5, 3, 0, 1, null, MathhammerPresetIcon.PLAGUE_MARINE),
            W40k9ePreset("Custodian", 5, 2, null, null, null, MathhammerPresetIcon.CUSTODIAN_GUARD),
            W40k9ePreset("Fast Attack", 5, 3, null, null, null, MathhammerPresetIcon.MOTORCYCLE),
            W40k9ePreset("Tank", 8, 2, 0, null, null, MathhammerPresetIcon.TANK),

            W40k9ePreset("Knight", 8, 3, null, null, 5, MathhammerPresetIcon.IMPERIAL_KNIGHT),
        )
    }

    // Kill Team Only

    fun getKillTeamPresets(): List<KillTeamPreset> {
        // The two entries differ only in name, save (5 against 3) and icon.
        return listOf(
            KillTeamPreset("Ork", 3, 5, 3, 4, MathhammerPresetIcon.ORK),
            KillTeamPreset("Space Marine", 3, 3, 3, 4, MathhammerPresetIcon.INTERCESSOR),
        )
    }

    /**
     * The boolean is true for the three escorts and false for the six larger ships. The last
     * argument is 1 for the escorts and 6 to 12 for the others. No entry passes an icon.
     */
    fun getBFGPresets(): List<BFGMathhammerPreset> {
        return listOf(
            BFGMathhammerPreset("Escort (light)", true, 4, 4, 1, 1, 1),
            BFGMathhammerPreset("Escort", true, 5, 5, 1, 1, 1),
            BFGMathhammerPreset("Escort (armoured)", true, 6, 5, 1, 2, 1),

            BFGMathhammerPreset("Light cruiser", false, 5, 5, 1, 2, 6),
            BFGMathhammerPreset("Chaos cruiser", false, 5, 5, 2, 2, 8),
            BFGMathhammerPreset("Imperial cruiser", false, 6, 5, 2, 2, 8),
            BFGMathhammerPreset("Grand cruiser", false, 5, 5, 2, 3, 10),
            BFGMathhammerPreset("Chaos battleship", false, 5, 5, 4, 4, 12),
            BFGMathhammerPreset("Imperial battleship", false, 6, 5, 4, 5, 12),
        )
    }
}
