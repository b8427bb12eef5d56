/*
 * Maps a battlefield role label to a ForcesIcon, letting a per-game-system provider override a
 * shared default table. A lookup first asks the provider registered for the game system, then the
 * default table. If both give nothing, the provider may name a base role, which goes through the
 * same two-step lookup once more. With no game system, or a system with no registered provider,
 * only the default table is used, and the result is null when no step matches.
 */
package com.selvivia.forcescore.utils

import com.selvivia.forcesmodels.GameSystem

object BattlefieldRoleIconMapper {
    /**
     * Lists the game systems that have their own role names. Any system not listed here falls
     * straight through to defaultIconForRole and never gets a base-role retry.
     */
    private val gameSystemProviders = mapOf(
        GameSystem.warcry to WarcryIconProvider,
        GameSystem.warhammerLegionsImperialis to LegionsImperialisIconProvider,
        GameSystem.dropfleetCommander to DropfleetCommanderIconProvider,
        GameSystem.bushido to BushidoIconProvider,
        GameSystem.mordheim to MordheimIconProvider,
        GameSystem.warhammer40k2ndEdition to Warhammer40k2eIconProvider,
        GameSystem.warhammerTheHorusHeresy3rdEdition to HorusHeresy3eIconProvider,
        GameSystem.starcraft to StarcraftIconProvider,
    )

    /**
     * Two-pass lookup. For example, with bushido, "Profile Cards" is answered by
     * BushidoIconProvider as roleInfantry. "Support" is not in that provider, so the default table
     * gives wounds. An unlisted role returns null, since Bushido keeps the interface's null
     * baseRole.
     */
    fun iconForBattlefieldRole(battlefieldRole: String, gameSystem: GameSystem? = null): ForcesIcon? {
        val icon = resolve(battlefieldRole, gameSystem)
        if (icon != null) {
            return icon
        }
        // The base role is requested only after the direct lookup fails. The retry's result is
        // returned as it is, so a base role that itself has no icon yields null rather than
        // starting another round of base-role lookups.
        val baseRole = gameSystem?.let { gameSystemProviders[it]?.baseRole(battlefieldRole) }
        return baseRole?.let { resolve(it, gameSystem) }
    }

    /**
     * The provider's icon wins over the default table, so a provider can give a system-specific
     * icon even for a label that the default table also maps.
     */
    private fun resolve(battlefieldRole: String, gameSystem: GameSystem?): ForcesIcon? {
        val gameSystemIcon = gameSystem?.let { gameSystemProviders[it]?.iconForRole(battlefieldRole) }
        return gameSystemIcon ?: defaultIconForRole(battlefieldRole)
    }

    /**
     * Matching is exact and case-sensitive, which is why variants such as "CAVALRY" and "Cavalry"
     * are listed separately; "cavalry" would return null. An empty label maps to roleUnknown, and
     * several labels may share one icon.
     */
    private fun defaultIconForRole(battlefieldRole: String): ForcesIcon? {
        return when {
            // The prefix test runs before the exact matches, so any label beginning with
            // "Allies:", such as "Allies: Foo", maps to roleAlliedUnits whatever follows the
            // colon.
            battlefieldRole.startsWith("Allies:") -> ForcesIcon.roleAlliedUnits
            else -> when (battlefieldRole) {
            "Artillery" -> ForcesIcon.roleArtillery
            "Battleline, Infantry" -> ForcesIcon.roleBattleline
            "Regular Infantry" -> ForcesIcon.roleInfantry
            "Battleline" -> ForcesIcon.roleBattleline
            "Heavy Support" -> ForcesIcon.roleHeavySupport
            "Troop" -> ForcesIcon.roleInfantry
            "Elite" -> ForcesIcon.roleElite
            "Fast Attack" -> ForcesIcon.roleFastAttack
            "CAVALRY" -> ForcesIcon.roleMounted
            "Monster" -> ForcesIcon.roleMonster
            "HQ" -> ForcesIcon.roleHero
            "Recon" -> ForcesIcon.roleFastAttack
            "Heroless Warband" -> ForcesIcon.roleBattleline
            "OTHER" -> ForcesIcon.roleReference
            "Other" -> ForcesIcon.roleReference
            "Titan" -> ForcesIcon.roleTitan
            "Command" -> ForcesIcon.roleHero
            "BEAST" -> ForcesIcon.roleBeast
            "Special" -> ForcesIcon.roleReference
            "INFANTRY" -> ForcesIcon.roleInfantry
            "Lord of War" -> ForcesIcon.roleLordOfWar
            "Fortification" -> ForcesIcon.roleFortification
            "FACTION TERRAIN" -> ForcesIcon.roleFortification
            "Mounted" -> ForcesIcon.roleMounted
            "HERO" -> ForcesIcon.roleHero
            "Swarm" -> ForcesIcon.roleSwarm
            "Heavy Cavalry" -> ForcesIcon.roleMounted
            "Hero of Valour" -> ForcesIcon.roleHeroOfValour
            "Leader" -> ForcesIcon.roleLeader
            "CV" -> ForcesIcon.roleCruiser
            "Support" -> ForcesIcon.wounds
            "Flyer" -> ForcesIcon.roleFlyer
            "Regimental Leader" -> ForcesIcon.roleLeader
            "Hero, Priest" -> ForcesIcon.rolePriest
            "Minor Hero" -> ForcesIcon.roleHero
            "Warlord" -> ForcesIcon.roleLeader
            "Priest" -> ForcesIcon.rolePriest
            "Hero of Fortitude" -> ForcesIcon.roleHeroOfFortitude
            "Hero of Legend" -> ForcesIcon.roleHeroOfLegend
            "WAR MACHINE" -> ForcesIcon.roleArtillery
            "Player" -> ForcesIcon.rolePlayer
            "Independent Hero" -> ForcesIcon.roleAgent
            "Hero" -> ForcesIcon.roleHero
            "Allied Units" -> ForcesIcon.roleAlliedUnits
            "Hero, Warmachine" -> ForcesIcon.roleHero
            "Hero, Monster" -> ForcesIcon.roleHero
            "Inducements" -> ForcesIcon.roleInducements
            "Dedicated Transport" -> ForcesIcon.roleTransport
            "Configuration" -> ForcesIcon.roleConfiguration
            "Behemoth" -> ForcesIcon.roleBehemoth
            "Players" -> ForcesIcon.rolePlayer
            "Escort" -> ForcesIcon.roleCruiser
            "War Machine" -> ForcesIcon.roleArtillery
            "" -> ForcesIcon.roleUnknown
            "MONSTER" -> ForcesIcon.roleMonster
            "Reference" -> ForcesIcon.roleReference
            "Army Composition" -> ForcesIcon.roleConfiguration
            "Cavalry" -> ForcesIcon.roleMounted
            "REFERENCE" -> ForcesIcon.roleReference
            "Utility" -> ForcesIcon.roleConfiguration
            "Transport" -> ForcesIcon.roleTransport
            "Cruiser Reserves" -> ForcesIcon.roleCruiser
            "Troops" -> ForcesIcon.roleBattleline
            "Epic Hero, Character, Infantry" -> ForcesIcon.roleLeader
            "Wizard" -> ForcesIcon.roleWizard
            "Faction Terrain" -> ForcesIcon.roleFortification
            "Cruiser" -> ForcesIcon.roleCruiser
            "Character, Mounted" -> ForcesIcon.roleHero
            "Hero, Wizard, Infantry" -> ForcesIcon.roleWizard
            "Escort Reserves" -> ForcesIcon.roleCruiser
            "Epic Hero, Character, Vehicle" -> ForcesIcon.roleLeader
            "Epic Hero" -> ForcesIcon.roleLeader
            "Heavy Cruiser" -> ForcesIcon.roleCruiser
            "Character" -> ForcesIcon.roleHero
            "Operative" -> ForcesIcon.roleAgent
            "Team Management" -> ForcesIcon.roleTeamManagement
            "Battleship" -> ForcesIcon.roleCruiser
            "Epic Hero, Character, Mounted" -> ForcesIcon.roleLeader
            "Battleship Reserves" -> ForcesIcon.roleCruiser
            "Beast" -> ForcesIcon.roleBeast
            "Hero, Wizard" -> ForcesIcon.roleWizard
            "Hero, Priest, Monster" -> ForcesIcon.rolePriest
            "Infantry" -> ForcesIcon.roleInfantry
            "Character, Infantry" -> ForcesIcon.roleHero
            "Orbital Defence" -> ForcesIcon.roleCruiser
            "Fleet Commander" -> ForcesIcon.roleLeader
            "Fighter" -> ForcesIcon.roleFighter
            "Ordnance" -> ForcesIcon.roleFighter
            "Epic Hero, Character" -> ForcesIcon.roleLeader
            "Clade Operative" -> ForcesIcon.katana
            "Agent of the Imperium" -> ForcesIcon.roleAgent
            "Hero, Cavalry" -> ForcesIcon.roleHero
            "Battlecruiser" -> ForcesIcon.roleCruiser
            "Leader, Behemoth" -> ForcesIcon.roleLeader
            "Hero, Wizard, Monster" -> ForcesIcon.roleWizard
            "Bomber" -> ForcesIcon.roleHeavySupport
            "Vehicle" -> ForcesIcon.roleVehicle
            "Character, Vehicle" -> ForcesIcon.roleHero
            "Hero, Wizard, War Machine" -> ForcesIcon.roleWizard
            "Elites" -> ForcesIcon.roleElite
            "Grand Cruiser" -> ForcesIcon.roleCruiser
            else -> null
            }
        }
    }
}
