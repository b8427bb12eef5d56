package com.selvivia.forcescore.utils

import com.selvivia.forcescore.featureflags.FeatureFlagKeys
import com.selvivia.forcescore.featureflags.RemoteFeatureFlags
import com.selvivia.forcesmodels.GameSystem

object GameSystemUtils {

    /**
     *  Determines if the selected [GameSystem] is enabled (for example, by Remote Config)
     *
     * @param gameSystem The game system to check
     * @return True if the game system can be selected in the app, else false
     */
    fun isGameSystemEnabled(gameSystem: GameSystem): Boolean {
        // A null key means no remote flag governs this system, so it is always enabled.
        val flagName = FeatureFlagKeys.forGameSystem(gameSystem)
        return if (flagName == null) {
            true
        } else {
            RemoteFeatureFlags.isEnabled(flagName)
        }
    }

    /**
     * Determines if the selected [GameSystem] has the AI Game Plan Generator feature enabled.
     * Combines the static model capability flag with the remote per-game-system feature flag.
     *
     * @param gameSystem The game system to check
     * @return True if the feature is enabled for this game system, false otherwise
     */
    fun isAIGamePlanEnabled(gameSystem: GameSystem): Boolean {
        // The static capability is checked first, so a remote flag can never enable the game plan
        // for a system that does not support it.
        if (!gameSystem.isAIGamePlanSupported) return false
        val flagName = FeatureFlagKeys.forGamePlan(gameSystem)
        // With no flag key, any supported system is enabled.
        return if (flagName == null) {
            true
        } else {
            RemoteFeatureFlags.isEnabled(flagName)
        }
    }

    /**
     * Determines whether the Mathhammer feature is enabled for a given [GameSystem].
     * Checks both the static [GameSystem.isMathhammerSupported] capability flag and the
     * remote feature flag via [FeatureFlagKeys.forMathhammer].
     *
     * @param gameSystem The game system to evaluate.
     * @return `true` if Mathhammer is supported and enabled for the specified game system; `false` otherwise.
     */
    fun isMathhammerEnabled(gameSystem: GameSystem): Boolean {
        // As with the game plan, the remote flag is read only for systems whose model supports
        // Mathhammer.
        if (!gameSystem.isMathhammerSupported()) return false
        val flagName = FeatureFlagKeys.forMathhammer(gameSystem)
        return if (flagName == null) {
            true
        } else {
            RemoteFeatureFlags.isEnabled(flagName)
        }
    }

    /**
     * Maps a game system identifier read from a [com.selvivia.forcesmodels.Roster]'s
     * [com.selvivia.forcesmodels.RosterMeta] back to its [GameSystem] enum entry.
     *
     * Tries [GameSystem.fromShortName] first, then falls back to [gameSystemFromAssociatedRepo].
     *
     * @param name The raw `gameSystem` string stored in a roster's `RosterMeta`.
     * @return The matching [GameSystem], or `null` if the string is unrecognised.
     */
    fun gameSystemForRosterMeta(name: String): GameSystem? {
        // A short-name match takes precedence over every alias and enum-name match in
        // gameSystemFromAssociatedRepo.
        return GameSystem.fromShortName(name)
            ?: gameSystemFromAssociatedRepo(name)
    }

    /**
     * Maps a raw game system string to the corresponding [GameSystem] enum entry.
     *
     * @param name The game system string as stored in a roster's [com.selvivia.forcesmodels.RosterMeta].
     * @return The matching [GameSystem], or `null` if the string is unrecognised.
     */
    fun gameSystemFromAssociatedRepo(name: String): GameSystem? {
        // First try direct name match against GameSystem enum
        GameSystem.entries.find { it.name == name }?.let { return it }

        // Aliases are tried before any stripping so that names which contain '_' themselves, such
        // as "Legions_Imperialis", match whole and are not cut down to "Legions".
        val direct = matchAssociatedRepo(name)
        if (direct != null) return direct

        // Strip the branch suffix after the last '_' and try again
        val stripped = name.substringBeforeLast('_', name)
        // substringBeforeLast returns the whole name when there is no '_', so an unchanged string
        // means there was nothing to strip. Only the last segment is removed: "wh40k-10e_main"
        // becomes "wh40k-10e", but "a_b_c" only becomes "a_b".
        if (stripped != name) {
            GameSystem.entries.find { it.name == stripped }?.let { return it }
            // The stripped name gets the same two checks as the full name, the enum name first and
            // then the aliases, and there is no further strip after this one.
            return matchAssociatedRepo(stripped)
        }
        return null
    }

    /**
     * Matching is exact and case-sensitive, so each spelling variant, such as "Middle-earth" and
     * "Middle-Earth", needs its own entry. When a displayName equals a literal in an earlier
     * branch, the earlier branch wins.
     */
    private fun matchAssociatedRepo(name: String): GameSystem? = when (name) {
        "aeronautica-imperialis",
        "Warhammer 40,000: Aeronautica Imperialis",
        GameSystem.aeronauticaImperialis.displayName -> GameSystem.aeronauticaImperialis

        "adeptus-titanicus",
        "Adeptus Titanicus 2018",
        GameSystem.adeptusTitanicus.displayName -> GameSystem.adeptusTitanicus

        "battlefleetgothic",
        "Battlefleet Gothic" -> GameSystem.battlefleetGothic

        "warhammer-age-of-sigmar",
        "Age of Sigmar",
        GameSystem.warhammerAgeOfSigmar.displayName -> GameSystem.warhammerAgeOfSigmar

        "age-of-sigmar-4th",
        "Age of Sigmar 4.0",
        "ageOfSigmar4thEdition",
        GameSystem.warhammerAgeOfSigmar4thEdition.displayName -> GameSystem.warhammerAgeOfSigmar4thEdition

        "warhammer-age-of-sigmar-warcry",
        "Warhammer Age of Sigmar: Warcry",
        GameSystem.warcry.displayName -> GameSystem.warcry

        "Warhammer 40,000: Kill Team (2018)",
        GameSystem.killTeam1stEdition.displayName -> GameSystem.killTeam1stEdition

        "Warhammer 40,000: Kill Team (2021)",
        GameSystem.killTeam2ndEdition.displayName -> GameSystem.killTeam2ndEdition

        "wh40k-killteam",
        "killteam21",
        "Warhammer 40,000: Kill Team (2021) 2nd Edition",
        "Warhammer 40,000: Kill Team (2024)",
        GameSystem.killTeam3rdEdition.displayName -> GameSystem.killTeam3rdEdition

        "wh40k-10e",
        "Warhammer 40,000 10th Edition",
        GameSystem.warhammer40k10thEdition.displayName -> GameSystem.warhammer40k10thEdition

        "wh40k-11e",
        "Warhammer 40,000 11th Edition",
        GameSystem.warhammer40k11thEdition.displayName -> GameSystem.warhammer40k11thEdition

        "wh40k-9e",
        "Warhammer 40,000 9th Edition",
        GameSystem.warhammer40k9thEdition.displayName -> GameSystem.warhammer40k9thEdition

        "wh40k-2nd-edition",
        "Warhammer 40,000 2nd Edition",
        GameSystem.warhammer40k2ndEdition.displayName -> GameSystem.warhammer40k2ndEdition

        "dropfleet-commander-2024",
        "Dropfleet Commander",
        GameSystem.dropfleetCommander.displayName -> GameSystem.dropfleetCommander

        "bushido",
        "Bushido",
        "Bushido Risen Sun",
        GameSystem.bushido.displayName -> GameSystem.bushido

        "Warhammer-40-000-4th-Edition-for-NewRecruit",
        "Warhammer 40,000 4th Edition",
        GameSystem.warhammer40k4thEdition.displayName -> GameSystem.warhammer40k4thEdition

        "horus-heresy-2e",
        "Warhammer: The Horus Heresy (2022)",
        GameSystem.warhammerTheHorusHeresy2ndEdition.displayName -> GameSystem.warhammerTheHorusHeresy2ndEdition

        "horus-heresy-3rd-edition",
        "Horus Heresy 3rd Edition",
        GameSystem.warhammerTheHorusHeresy3rdEdition.displayName -> GameSystem.warhammerTheHorusHeresy3rdEdition

        "Horus Heresy: Legions Imperialis",
        "Legions_Imperialis",
        "Horus-Heresy-Legions-Imperialis",
        "Warhammer: The Horus Heresy - Legions Imperialis" -> GameSystem.warhammerLegionsImperialis

        "the-old-world",
        "Warhammer: The Old World",
        "Warhammer The Old World" -> GameSystem.warhammerTheOldWorld

        "middle-earth",
        "Middle-earth Strategy Battle Game",
        "Middle-Earth Strategy Battle Game" -> GameSystem.middleEarth

        "middle-earth-v2-War-of-the-Rohirrim",
        "Middle-Earth Strategy Battle Game v2 - War of the Rohirrim",
        GameSystem.middleEarthWarOfTheRohirrim.displayName -> GameSystem.middleEarthWarOfTheRohirrim

        "bloodbowl",
        "bloodbowl2020",
        "Blood Bowl" -> GameSystem.bloodBowl

        "bloodbowl-third-season",
        "Blood Bowl 3rd Edition",
        "Blood Bowl - Third Season",
        "Blood Bowl 3rd Season Edition",
        "Blood Bowl (Season 3)",
        "Blood Bowl Season 3",
        "Blood Bowl - Season 3" -> GameSystem.bloodBowl3rdEdition

        "TrenchCrusade",
        "Trench Crusade",
        GameSystem.trenchCrusade.displayName -> GameSystem.trenchCrusade

        "starcraftTMG-NR",
        "StarcraftTMG-NR",
        "Starcraft The Miniature Game",
        GameSystem.starcraft.displayName -> GameSystem.starcraft

        "mordheim",
        "Mordheim",
        GameSystem.mordheim.displayName -> GameSystem.mordheim

        else -> null
    }

    /**
     * Returns a display name without the edition number, as long as there is no
     * confusion as to what the unit is.
     */
    fun GameSystem.displayNameWithoutEdition() = when (this) {
        // 40k 2nd and 4th Edition are not in this list, so they keep their full display names.
        GameSystem.warhammer40k9thEdition,
        GameSystem.warhammer40k10thEdition,
        GameSystem.warhammer40k11thEdition -> "Warhammer 40,000"
        // Both AoS entries collapse to the same short name.
        GameSystem.warhammerAgeOfSigmar,
        GameSystem.warhammerAgeOfSigmar4thEdition -> "Age of Sigmar"
        // Kill Team 1st Edition is not in this list and keeps its full display name.
        GameSystem.killTeam2ndEdition,
        GameSystem.killTeam3rdEdition -> "Kill Team"
        // Only the 2nd Edition of Horus Heresy is shortened, and the 3rd Edition keeps its
        // displayName.
        GameSystem.warhammerTheHorusHeresy2ndEdition -> "The Horus Heresy"
        else -> displayName
    }

    /**
     * Data class representing a catalogue group with its keywords and display name
     */
    data class CatalogueGrouping(
        val groupName: String,
        val keywords: List<String>,
        val priority: Int = 0,
        val enableDynamicSubGrouping: Boolean = false
    )

    // ========================================
    // Multi-Catalogue Grouping System
    // ========================================

    /**
     * Returns the grouping configuration for a specific game system
     * Null means no grouping should be applied (e.g., AoS Generic)
     */
    fun getGroupingsForGameSystem(gameSystem: GameSystem?): List<CatalogueGrouping>? {
        return when (gameSystem) {
            // Each AoS 4th grand alliance has dynamic sub-grouping turned on. Several gods appear
            // both alone ("Khorne") and inside a faction name ("Blades of Khorne"); both spellings
            // map to the same group.
            GameSystem.warhammerAgeOfSigmar4thEdition -> listOf(
                CatalogueGrouping(
                    groupName = "Order",
                    keywords = listOf(
                        "Stormcast Eternals",
                        "Cities of Sigmar",
                        "Seraphon",
                        "Sylvaneth",
                        "Kharadron Overlords",
                        "Fyreslayers",
                        "Idoneth Deepkin",
                        "Lumineth Realm-lords",
                        "Daughters of Khaine"
                    ),
                    priority = 1,
                    enableDynamicSubGrouping = true
                ),
                CatalogueGrouping(
                    groupName = "Chaos",
                    keywords = listOf(
                        "Slaves to Darkness",
                        "Blades of Khorne",
                        "Khorne",
                        "Disciples of Tzeentch",
                        "Tzeentch",
                        "Maggotkin of Nurgle",
                        "Nurgle",
                        "Hedonites of Slaanesh",
                        "Slaanesh",
                        "Skaven",
                        "Beasts of Chaos",
                        "Helsmiths of Hashut"
                    ),
                    priority = 2,
                    enableDynamicSubGrouping = true
                ),
                CatalogueGrouping(
                    groupName = "Death",
                    keywords = listOf(
                        "Soulblight Gravelords",
                        "Ossiarch Bonereapers",
                        "Flesh-eater Courts",
                        "Nighthaunt"
                    ),
                    priority = 3,
                    enableDynamicSubGrouping = true
                ),
                CatalogueGrouping(
                    groupName = "Destruction",
                    keywords = listOf(
                        "Orruk Warclans",
                        "Bonesplitterz",
                        "Ironjawz",
                        "Kruleboyz",
                        "Gloomspite Gitz",
                        "Ogor Mawtribes",
                        "Sons of Behemat",
                    ),
                    priority = 4,
                    enableDynamicSubGrouping = true
                )
            )

            // Priorities here skip numbers (1, 2, 8, 9, 11, 13). Within this file, which group a
            // catalogue gets depends on the order of the list, not on these values.
            GameSystem.warhammer40k11thEdition,
            GameSystem.warhammer40k10thEdition -> listOf(
                CatalogueGrouping("Space Marines", listOf("Imperium - Adeptus Astartes"), 1),
                CatalogueGrouping("Imperium", listOf("Astra Militarum", "Adeptus Mechanicus", "Adeptus Custodes", "Adepta Sororitas", "Imperial Knights", "Agents of the Imperium", "Adeptus Titanicus", "Grey Knights", "Titans"), 2),
                CatalogueGrouping("Chaos Space Marines", listOf("Chaos Space Marines", "World Eaters", "Thousand Sons", "Death Guard", "Black Legion", "Emperor's Children", "Word Bearers", "Iron Warriors", "Night Lords", "Alpha Legion", "Astartes Heresy Legends"), 8),
                CatalogueGrouping("Chaos", listOf("Chaos Daemons", "Titanicus Traitoris", "Daemon", "Chaos Knights"), 9),
                CatalogueGrouping("Aeldari", listOf("Aeldari", "Craftworlds", "Drukhari", "Harlequins", "Ynnari", "Dark Eldar", "Eldar"), 11),
                CatalogueGrouping("Xenos", listOf("Orks", "Necrons", "T'au Empire", "Tyranids", "Genestealer Cults", "Leagues of Votann"), 13)
            )

            GameSystem.warhammer40k2ndEdition -> listOf(
                CatalogueGrouping("Space Marines", listOf("Angels of Death", "Space Wolves", "Ultramarines"), 1),
                CatalogueGrouping("Imperium", listOf("Assassins", "Imperial Agents", "Imperial Guard", "Sisters of Battle", "Squats"), 2),
                CatalogueGrouping("Chaos", listOf("Chaos"), 8),
                CatalogueGrouping("Xenos", listOf("Eldar", "Genestealer Cults", "Necrons", "Orks", "Tyranids"), 13)
            )

            // "Chaos" is the last keyword of the last group, so a catalogue that names a legion as
            // well as "Chaos" goes to that legion's group.
            GameSystem.warhammerTheHorusHeresy2ndEdition -> listOf(
                CatalogueGrouping("Loyalist Legions", listOf("Dark Angels", "White Scars", "Space Wolves", "Imperial Fists", "Blood Angels", "Iron Hands", "Ultramarines", "Salamanders", "Raven Guard"), 1),
                CatalogueGrouping("Traitor Legions", listOf("Emperor's Children", "Iron Warriors", "Night Lords", "World Eaters", "Death Guard", "Thousand Sons", "Word Bearers", "Alpha Legion", "Sons of Horus", "Black Legion"), 2),
                CatalogueGrouping("Mechanicum", listOf("Mechanicum", "Dark Mechanicum", "Taghmata", "Titan Legions", "Knight Houses"), 3),
                CatalogueGrouping("Imperial Army", listOf("Solar Auxilia", "Imperial Militia", "Cults", "Custodes", "Sisters of Silence"), 4),
                CatalogueGrouping("Daemons", listOf("Daemons of the Ruinstorm", "Daemon", "Chaos"), 5)
            )

            // Because of the substring test, "II - " and "XIV - " also contain "I - " and "IV - ".
            // Every Roman-numeral prefix sits in this one group, so these overlaps give the same
            // result.
            GameSystem.warhammerTheHorusHeresy3rdEdition -> listOf(
                CatalogueGrouping("Legiones Astartes", listOf("I - ", "II - ", "III - ", "IV - ", "V - ", "VI - ", "VII - ", "VIII - ", "IX - ", "X - ", "XI - ", "XII - ", "XIII - ", "XIV - ", "XV - ", "XVI - ", "XVII - ", "XVIII - ", "XIX - ", "XX - ", "Legiones Astartes", "Blackshields"), 1),
                CatalogueGrouping("Mechanicum", listOf("Mechanicum", "Taghmata", "Legio Cybernetica", "Ordo Reductor", "Legio Titanicus", "Knight", "Skitarii"), 2),
                CatalogueGrouping("Imperialis Forces", listOf("Solar Auxilia", "Imperialis Militia", "Legio Custodes", "Sisters of Silence", "Divisio Assassinorum", "Anathema Psykana", "Questoris Familia"), 3),
                CatalogueGrouping("Chaos", listOf("Daemons of the Ruinstorm", "Daemon", "Cults Abominatio"), 4)
            )

            // Order and Chaos share priority 1, and list order still decides which is checked
            // first.
            GameSystem.warcry -> listOf(
                CatalogueGrouping("Order", listOf("Order"), 1),
                CatalogueGrouping("Chaos", listOf("Chaos"), 1),
                CatalogueGrouping("Destruction", listOf("Destruction"), 3),
                CatalogueGrouping("Death", listOf("Death"), 12)
            )

            // "Chaos" comes first so "Chaos Dwarf" lands in Chaos before the later "Dwarf" keyword
            // in Old World can claim it.
            GameSystem.bloodBowl, GameSystem.bloodBowl3rdEdition -> listOf(
                CatalogueGrouping("Chaos", listOf("Chaos", "Khorne Team", "Nurgle Team", "Skaven Team", "Chaos Chosen", "Chaos Dwarf", "Chaos Renegade", "Khorne", "Nurgle", "Skaven"), 1),
                CatalogueGrouping("Destruction & Greenskins", listOf("Black Orc", "Goblin", "Ogre", "Orc", "Snotling", "Underworld Denizen"), 2),
                CatalogueGrouping("College", listOf("College"), 3),
                CatalogueGrouping("Elves", listOf("Dark Elf", "Elven Union", "High Elf", "Wood Elf"), 4),
                CatalogueGrouping("Undead", listOf("Necromantic Horror", "Shambling Undead", "Tomb Kings", "Vampires"), 5),
                CatalogueGrouping("Old World", listOf("Amazon", "Bretonnian", "Dwarf", "Gnome", "Halfling", "Human", "Imperial Nobility", "Lizardmen", "Norse", "Old World Alliance"), 6)
            )

            // The lower-case keyword still matches "Horus Heresy" because the comparison ignores
            // case.
            GameSystem.aeronauticaImperialis -> listOf(
                CatalogueGrouping("Horus Heresy", listOf("horus heresy"), 0)
            )

            // The brackets are matched as literal characters, because contains does no pattern
            // matching.
            GameSystem.middleEarthWarOfTheRohirrim -> listOf(
                CatalogueGrouping("Legacies", listOf("[Legacies]"), 100)
            )

            // These systems return null just as the else branch does. Listing them here only
            // records that they get no grouping.
            GameSystem.warhammer40k9thEdition,
            GameSystem.warhammerAgeOfSigmar,
            GameSystem.killTeam2ndEdition,
            GameSystem.killTeam3rdEdition,
            GameSystem.adeptusTitanicus,
            GameSystem.battlefleetGothic,
            GameSystem.warhammerArmiesProject,
            GameSystem.warhammerTheOldWorld,
            GameSystem.warhammerLegionsImperialis,
            GameSystem.middleEarth -> null // No grouping

            // A null game system never gets a grouping.
            null -> null

            else -> null
        }
    }

    /**
     * Finds the group a catalogue belongs to by matching its name against each grouping's keywords
     * (case-insensitive, first match wins).
     * @param catalogueName Name of the catalogue to classify
     * @param groupings The groupings to search, in order
     * @return The name of the first matching group, or null if none matches
     */
    fun findGroupForCatalogue(
        catalogueName: String,
        groupings: List<CatalogueGrouping>
    ): String? {
        // The result follows list order, not the priority field: the first grouping with any
        // matching keyword wins, even if a later grouping would also match. An empty groupings
        // list returns null.
        for (grouping in groupings) {
            for (keyword in grouping.keywords) {
                // Matching is a plain case-insensitive substring test, so "Blades of Khorne" also
                // contains "Khorne", and bracketed or lower-case keywords match literally.
                if (catalogueName.contains(keyword, ignoreCase = true)) {
                    return grouping.groupName
                }
            }
        }
        return null
    }

}
