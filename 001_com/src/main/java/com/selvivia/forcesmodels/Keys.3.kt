package com.selvivia.forcesmodels

/**
 * String names grouped first by game and then by kind of data. The same property name, such as
 * modelKey, can hold a different value in each game ("model" under Selections, "Model" under
 * Profiles).
 */
class Keys {

    /**
     * Names used for DropfleetCommander data, split by kind so that equal strings in different
     * groups, such as "Special", stay apart.
     */
    class DropfleetCommander {

        class Profiles {

            /**
             * Type names are capitalised and may contain spaces, as in "Space Station" and "Launch
             * Asset". A match must keep both.
             */
            companion object {
                /**
                 * Name for the Ship profile type.
                 */
                val shipKey = "Ship"

                /**
                 * Name for the Space Station profile type.
                 */
                val spaceStationKey = "Space Station"

                /**
                 * Name for the Weapon profile type.
                 */
                val weaponKey = "Weapon"

                /**
                 * Name for the Load profile type.
                 */
                val loadKey = "Load"

                /**
                 * Name for the Launch Asset profile type.
                 */
                val launchAssetKey = "Launch Asset"

                /**
                 * Name for the Admiral profile type.
                 */
                val admiralKey = "Admiral"

                /**
                 * Name for the Admiral Ability profile type.
                 */
                val admiralAbilityKey = "Admiral Ability"

                /**
                 * Name for the Feature profile type.
                 */
                val featureKey = "Feature"

                /**
                 * Name for the Structure profile type.
                 */
                val structureKey = "Structure"

                /**
                 * Name for the Objective profile type.
                 */
                val objectiveKey = "Objective"
            }
        }

        class Categories {

            /**
             * The group categories are split by size into Colossal, Heavy, Medium and Light, plus
             * Payload. Each is a separate name.
             */
            companion object {
                /**
                 * Name for the Configuration category.
                 */
                val configurationKey = "Configuration"

                /**
                 * Name for the Game category.
                 */
                val gameKey = "Game"

                /**
                 * Name for the Group category.
                 */
                val groupKey = "Group"

                /**
                 * Name for the Admirals category.
                 */
                val admiralsKey = "Admirals"

                /**
                 * Name for the Colossal groups category.
                 */
                val colossalGroupsKey = "Colossal Groups"

                /**
                 * Name for the Heavy groups category.
                 */
                val heavyGroupsKey = "Heavy Groups"

                /**
                 * Name for the Medium groups category.
                 */
                val mediumGroupsKey = "Medium Groups"

                /**
                 * Name for the Light groups category.
                 */
                val lightGroupsKey = "Light Groups"

                /**
                 * Name for the Payload groups category.
                 */
                val payloadGroupsKey = "Payload Groups"

                /**
                 * Name for the Space Stations category.
                 */
                val spaceStationsKey = "Space Stations"
            }
        }

        class Characteristics {

            /**
             * These names are short abbreviations such as "ES", "KS" and "G". A String comparison
             * is exact and case-sensitive, so "Sig" does not match "SIG" and "DMG" does not match
             * "Dmg".
             */
            companion object {
                /**
                 * Name for the thrust characteristic.
                 */
                val thrustKey = "Thrust"

                /**
                 * Name for the scan characteristic.
                 */
                val scanKey = "Scan"

                /**
                 * Name for the signature characteristic.
                 */
                val signatureKey = "Sig"

                /**
                 * Name for the hull capacity characteristic.
                 */
                val hullKey = "Hull"

                /**
                 * Name for the evasion save characteristic.
                 */
                val evasionSaveKey = "ES"

                /**
                 * Name for the kill save characteristic.
                 */
                val killSaveKey = "KS"

                /**
                 * Name for the bulkhead save characteristic.
                 */
                val bulkheadSaveKey = "BS"

                /**
                 * Name for the groups characteristic.
                 */
                val groupsKey = "G"

                /**
                 * Name for the special characteristic.
                 */
                val specialKey = "Special"

                /**
                 * Name for the arc characteristic.
                 */
                val arcKey = "Arc"

                /**
                 * Name for the attacks characteristic.
                 */
                val attacksKey = "Att"

                /**
                 * Name for the lock characteristic.
                 */
                val lockKey = "Lock"

                /**
                 * Name for the damage characteristic.
                 */
                val damageKey = "DMG"

                /**
                 * Name for the type characteristic.
                 */
                val typeKey = "Type"

                /**
                 * Name for the launch characteristic.
                 */
                val launchKey = "Launch"

                /**
                 * Name for the kill save re-roll characteristic.
                 */
                val ksRerollKey = "KS Re-roll"

                /**
                 * Name for the level characteristic.
                 */
                val levelKey = "Level"

                /**
                 * Name for the cost characteristic.
                 */
                val costKey = "Cost"

                /**
                 * Name for the effect characteristic.
                 */
                val effectKey = "Effect"
            }
        }

        /**
         * Only the point cost is named for this game. Its key "pts" is lower case.
         */
        class Costs {

            companion object {
                /**
                 * Key for the point cost.
                 */
                val pointsKey = "pts"
            }
        }

        class Selections {

            /**
             * Selection kinds are lower case and carry the same three values as the Mordheim
             * Selections, so code comparing them can serve both games.
             */
            companion object {
                /**
                 * Key for the unit selection.
                 */
                val unitKey = "unit"

                /**
                 * Key for the model selection.
                 */
                val modelKey = "model"

                /**
                 * Key for the upgrade selection.
                 */
                val upgradeKey = "upgrade"
            }
        }
    }

    /**
     * Names used for Mordheim data. Several values repeat DropfleetCommander strings with another
     * meaning, so keys from the two games are not interchangeable.
     */
    class Mordheim {

        class Costs {

            /**
             * These cost keys begin with a space, so they only equal names that keep that leading
             * space. Trimming either side of a comparison stops them matching. The two TypeId
             * values are a separate set of identifiers for the same two costs, not display names.
             */
            companion object {
                /**
                 * Key for the gold Crowns cost.
                 */
                val goldCrownsKey = " gc"

                /**
                 * Key for the Warband Rating cost.
                 */
                val warbandRatingKey = " Warband Rating"

                /**
                 * Internal Id for the gold Crowns cost type.
                 */
                val goldCrownsTypeId = "points"

                /**
                 * Internal Id for the Warband Rating cost type.
                 */
                val warbandRatingTypeId = "wb-rating"
            }
        }

        class Selections {

            /**
             * Lower-case selection kinds, identical in value to the DropfleetCommander ones.
             */
            companion object {
                /**
                 * Key for the model selections.
                 */
                val modelKey = "model"

                /**
                 * Key for the unit selection.
                 */
                val unitKey = "unit"

                /**
                 * Key for the upgrade selections.
                 */
                val upgradeKey = "upgrade"
            }
        }

        class Profiles {

            /**
             * Some profile types go by more than one name, such as "HtH Weapon" and "H-t-h
             * Weapon", or "Armor" and "Armour". Test membership in hthWeaponKeys or armorKeys
             * rather than comparing with the single key, or profiles that use the other spelling
             * are missed.
             */
            companion object {
                /**
                 * Key for the Model profile.
                 */
                val modelKey = "Model"

                /**
                 * Key for the Ranged Weapon profile.
                 */
                val rangedWeaponKey = "Ranged Weapon"

                /**
                 * Key for the H-t-h Weapon profile.
                 */
                val hthWeaponKey = "HtH Weapon"

                /**
                 * Key for the Armor profile.
                 */
                val armorKey = "Armor"

                /**
                 * Key for the Magic profile.
                 */
                val magicKey = "Magic"

                /**
                 * All keys for H-t-h Weapon profiles.
                 */
                val hthWeaponKeys = setOf(hthWeaponKey, "H-t-h Weapon")

                /**
                 * All keys for Armor profiles.
                 */
                val armorKeys = setOf(armorKey, "Armour")
            }
        }

        class Characteristics {
            /**
             * "BS" means Ballistic Skill here but bulkhead save under DropfleetCommander, so a
             * characteristic lookup has to pick the game first. "S" and "Str" are distinct keys.
             * The armour save also has two spellings, so match against armorSaveKeys.
             */
            companion object {

                /**
                 * Key for the Movement characteristic.
                 */
                val movementKey = "M"

                /**
                 * Key for the Weapon Skill characteristic.
                 */
                val weaponSkillKey = "WS"

                /**
                 * Key for the Ballistic Skill characteristic.
                 */
                val ballisticSkillKey = "BS"

                /**
                 * Key for the Strength characteristic.
                 */
                val strengthKey = "S"

                /**
                 * Key for the Toughness characteristic.
                 */
                val toughnessKey = "T"

                /**
                 * Key for the Wounds characteristic.
                 */
                val woundsKey = "W"

                /**
                 * Key for the Initiative characteristic.
                 */
                val initiativeKey = "I"

                /**
                 * Key for the Attacks characteristic.
                 */
                val attacksKey = "A"

                /**
                 * Key for the Leadership characteristic.
                 */
                val leadershipKey = "LD"

                /**
                 * Key for the Range characteristic.
                 */
                val rangeKey = "Range"

                /**
                 * Key for the Str characteristic.
                 */
                val strKey = "Str"

                /**
                 * Key for the Special characteristic.
                 */
                val specialKey = "Special"

                /**
                 * Key for the Armor Save characteristic.
                 */
                val armorSaveKey = "Armor Save"

                /**
                 * All keys for the Armor Save characteristic.
                 */
                val armorSaveKeys = setOf(armorSaveKey, "Armour Save")

                /**
                 * Key for the Difficulty characteristic.
                 */
                val difficultyKey = "Difficulty"

                /**
                 * Key for the Effect characteristic.
                 */
                val effectKey = "Effect"
            }
        }

        /**
         * Keys for categories.
         */
        class Categories {

            /**
             * Category names are matched as whole strings, including the space and capitals in
             * "Hired Swords" and "Dramatis Personae".
             */
            companion object {
                val heroesKey = "Heroes"
                val henchmenKey = "Henchmen"
                val stashKey = "Stash"
                val hiredSwordsKey = "Hired Swords"
                val dramatisPersonaeKey = "Dramatis Personae"
            }
        }
    }
}
