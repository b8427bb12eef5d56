package com.selvivia.forcesmodels

import androidx.compose.runtime.internal.StabilityInferred

// Class used to store keys for querying the database(s)
class Keys private constructor() {
    // Keys for the Bushido game subsection of the database
    @StabilityInferred(parameters = 1)
    internal class Bushido {
        /**
         * Bushido and its nested classes are internal, so these keys are visible only inside this
         * module.
         */
        @StabilityInferred(parameters = 1)
        internal class Categories {
            companion object {
                // Cards Categories (by Faction):
                val factionProfileCardsKey = "Faction Profile Cards"
                /**
                 * Each ronin key differs from its faction counterpart only in the first word.
                 */
                val roninProfileCardsKey = "Ronin Profile Cards"
                val factionThemeCardsKey = "Faction Theme Cards"
                val roninThemeCardsKey = "Ronin Theme Cards"
                val factionEventCardsKey = "Faction Event Cards"
                val roninEventCardsKey = "Ronin Event Cards"
                val factionTerrainCardsKey = "Faction Terrain Cards"
                val roninTerrainCardsKey = "Ronin Terrain Cards"
                val factionEnhancementCardsKey = "Faction Enhancement Cards"
                val roninEnhancementCardsKey = "Ronin Enhancement Cards"
                val factionEquipmentCardsKey = "Faction Equipment Cards"
                val roninEquipmentCardsKey = "Ronin Equipment Cards"

                // Cards Categories (non-Faction):
                val communalCardsKey = "Communal Cards"

                // Cards Categories (Custom):
                val referenceCardsKey = "Reference Cards"

                // List Filters:
                val filtersKey = "Filters"

                // List Filters enum Entry Names that also serve as Keys:
                val uniqueKey = "Unique"
            }
        }

        @StabilityInferred(parameters = 1)
        internal class Characteristics {
            companion object {
                // Model Characteristics:
                val meleePoolKey = "Melee Pool"
                val meleeBoostKey = "Melee Boost"
                val rangedPoolKey = "Ranged Pool"
                val rangedBoostKey = "Ranged Boost"
                val moveKey = "Move"
                val moveBoostKey = "Move Boost"
                val kiKey = "Ki"
                val kiBoostKey = "Ki Boost"
                val kiCapKey = "Ki Cap"
                val woundsKey = "Wounds"
                /**
                 * A separate key from sizeKey ("Size") under Unit Characteristics.
                 */
                val sizeAndBaseKey = "Size & Base"
                val traitsKey = "Traits"
                val typesKey = "Types"
                val meleeStrengthKey = "Melee Weapon Strength"
                val rangedStrengthKey = "Ranged Weapon Strength"
                val rangeBandsKey = "Range Bands"
                val specialsKey = "Specials"
                /**
                 * Shares its value with Profiles.uniqueEffectsKey.
                 */
                val uniqueEffectsKey = "Unique Effects"
                val costKey = "Cost"

                // Card Characteristics:
                val timingKey = "Timing"
                val subjectKey = "Subject"
                val limitationKey = "Limitation"
                val descriptionKey = "Description"
                val nameKey = "Name"
                val kiFeatDescriptionKey = "Ki Feat Description"

                // Terrain Characteristics:
                val baseKey = "Base"
                val passageKey = "Passage"
                val visibilityKey = "Visibility"

                // Unit Characteristics:
                val sizeKey = "Size"
            }
        }

        @StabilityInferred(parameters = 1)
        internal class Profiles {
            companion object {
                // Single Profile Keys:
                val characterProfileKey = "Character Profile"
                val characterProfileAndTraitsKey = "Character Profile & Traits"
                val characterTraitsKey = "Character Traits"
                val characterTypesKey = "Character Types"
                val meleeWeaponKey = "Melee Weapon"
                val rangedWeaponKey = "Ranged Weapon"
                val kiFeatKey = "Ki Feat"
                /**
                 * Parenthesised suffixes are part of the key text, so "Ki Feat" and "Ki Feat
                 * (Ranged Weapon)" are separate keys.
                 */
                val kiFeatRangedWeaponKey = "Ki Feat (Ranged Weapon)"
                /**
                 * Same string as Characteristics.uniqueEffectsKey, so a lookup by value alone
                 * cannot tell the two apart.
                 */
                val uniqueEffectsKey = "Unique Effects"
                val ueMeleeWeaponKey = "UE (Melee Weapon)"
                val specialCardKey = "Special Card"
                val specialCardTerrainKey = "Special Card (Terrain)"
                val specialCardKiFeatKey = "Special Card (Ki Feat)"
                val specialCardMeleeWeaponKey = "Special Card (Melee Weapon)"
                val specialCardRangedWeaponKey = "Special Card (Ranged Weapon)"

                // Optional Profile Keys:
                val escalationKey = "Escalation"
            }
        }

        @StabilityInferred(parameters = 1)
        internal class Selections {
            /**
             * Unlike the other keys these values are lower-case, and String comparison is
             * case-sensitive, so "Model" would not match modelKey.
             */
            companion object {
                // Card Selection Keys:
                val modelKey = "model"
                val unitKey = "unit"
                val upgradeKey = "upgrade"
            }
        }

        @StabilityInferred(parameters = 1)
        internal class Costs {
            /**
             * The value of riceKey starts with a space; that space is part of the key, so trimming
             * it would change what it matches.
             */
            companion object {
                // Card Costs Keys:
                val riceKey = " Rice" // Represents Faction Economy
            }
        }
    }

    /**
     * Holds no keys yet. Keys itself cannot be instantiated, so every key is reached through a
     * nested companion, e.g. Keys.Bushido.Categories.filtersKey.
     */
    companion object {
        // Keys for the root of the database (i.e. no specific game)
    }
}
