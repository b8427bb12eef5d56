/*
 * Maps a game system to a fixed list of opponent faction names for picker lists. armiesForOrNull
 * tests Kill Team and Battlefleet Gothic by identity, then the high-fantasy flag, then the short
 * name "W40k", and returns null when nothing matches. armiesFor swaps that null for the 40k list,
 * so every system gets some list.
 */
package com.selvivia.forcesmodels.ai

import com.selvivia.forcesmodels.GameSystem

/**
 * Predefined enemy-army picker lists per game system.
 */
object EnemyArmyProvider
{
    // Returned for systems whose short name is "W40k", and by armiesFor as the fallback for any
    // unmatched system.
    val armies40k: List<String> = listOf(
        "Space Marines",
        "Chaos Space Marines",
        "Orks",
        "Necrons",
        "Aeldari",
        "Tyranids",
        "T'au Empire",
        "Imperial Guard",
        "Adeptus Mechanicus",
        "Imperial Knights",
        "Chaos Knights",
        "Drukhari",
        "Genestealer Cults",
        "Adeptus Custodes",
        "Sisters of Battle",
        "Grey Knights",
        "Death Guard",
        "Thousand Sons",
        "World Eaters",
        "Emperor's Children",
        "Leagues of Votann",
        "Chaos Daemons",
    )

    // Returned for any game system whose isHighFantasy flag is set, unless it is Kill Team or
    // Battlefleet Gothic.
    val armiesAoS: List<String> = listOf(
        "Stormcast Eternals",
        "Cities of Sigmar",
        "Daughters of Khaine",
        "Fyreslayers",
        "Idoneth Deepkin",
        "Kharadron Overlords",
        "Lumineth Realm-lords",
        "Seraphon",
        "Sylvaneth",
        "Blades of Khorne",
        "Disciples of Tzeentch",
        "Hedonites of Slaanesh",
        "Maggotkin of Nurgle",
        "Helsmiths of Hashut",
        "Skaven",
        "Slaves to Darkness",
        "Flesh-eater Courts",
        "Nighthaunt",
        "Ossiarch Bonereapers",
        "Soulblight Gravelords",
        "Gloomspite Gitz",
        "Ogor Mawtribes",
        "Orruk Warclans",
        "Sons of Behemat",
    )

    // Returned only for GameSystem.killTeam3rdEdition.
    val killTeams: List<String> = listOf(
        "Space Marine",
        "Chaos Space Marine",
        "Ork Kommandos",
        "Death Korps",
        "Veteran Guardsmen",
        "Pathfinders",
        "Legionaries",
        "Wyrmblade",
        "Blooded",
        "Kasrkin",
        "Navy Breachers",
        "Inquisitorial Agents",
        "Grey Knights",
        "Fellgor Ravagers",
        "Hearthkyn Salvagers",
        "Hernkyn Yaegirs",
        "Necron",
        "Tyranid",
    )

    // Returned only for GameSystem.battlefleetGothic.
    val fleetsBFG: List<String> = listOf(
        "Imperial Navy",
        "Space Marines",
        "Adeptus Mechanicus",
        "Chaos (Abaddon's 13th Black Crusade)",
        "Chaos Incursion Fleet",
        "Plague Fleet of Nurgle",
        "Bezerker Fleet of Khorne",
        "Pleasure Fleet of Slaanesh",
        "Sorcerous Fleet of Tzeentch",
        "Orks",
        "Eldar Corsairs",
        "Dark Eldar Pirate Fleet",
        "Necrons",
        "Tau Fleet",
        "Tyranid Hive Fleet",
        "Inquisition",
        "Pirates and Wolf Packs",
        "Armada Imperialis (Heresy era)",
    )

    /**
     * Returns null for game systems without a predefined list.
     */
    fun armiesForOrNull(gameSystem: GameSystem): List<String>? = when {
        // The two identity checks come first, so these systems keep their own lists even if they
        // also set isHighFantasy or report "W40k".
        gameSystem == GameSystem.killTeam3rdEdition -> killTeams
        gameSystem == GameSystem.battlefleetGothic -> fleetsBFG
        gameSystem.isHighFantasy -> armiesAoS
        // Matched on the short-name string, so a system whose shortName() differs from "W40k"
        // falls through to null.
        gameSystem.shortName() == "W40k" -> armies40k
        else -> null
    }

    /** Convenience for callers that don't want to handle null — falls back to [armies40k]. */
    fun armiesFor(gameSystem: GameSystem): List<String> = armiesForOrNull(gameSystem) ?: armies40k
}
