package com.selvivia.forcesmodels

/**
 * String keys grouped by game system. The two systems spell the same concept differently (for
 * example "M" versus "Move", "LD" versus "Ld", "pts" versus "Pts"), so each system's keys must
 * come from its own nested class.
 */
class Keys {
    class WarhammerArmiesProject {
        class Profiles {
            companion object {
                val unitKey = "Unit"
                val modelKey = "Model"
                val weaponProfileTypeKey = "Weapon"
                val abilitiesTypeKey = "Abilities"
                val abilityKey = "Ability"
                val wizardKey = "Wizard"
                val spellKey = "Spell"
            }
        }

        class Selections {
            companion object {
                /**
                 * These selection values are lower-case, while the profile values use capitals
                 * ("unit" versus "Unit"). Kotlin string equality is case-sensitive, so the two
                 * sets are not interchangeable.
                 */
                val modelKey = "model"
                val unitKey = "unit"
                val upgradeKey = "upgrade"

                val generalKey = "General"
            }
        }

        class Characteristics {
            companion object {
                // these are for profile characteristics
                val movementKey = "M"
                val weaponSkillKey = "WS"
                val ballisticSkillKey = "BS"
                val strengthKey = "S"
                val toughnessKey = "T"
                val woundsKey = "W"
                val attacksKey = "A"
                val leadershipKey = "LD"
                val rangeKey = "Range"
                val initiativeKey = "I"
                val typeKey = "Type"
                val specialRulesKey = "Special Rules"
                val castingValueKey = "Casting Value"
                val spellLevelKey = "Spell Level"
                val detailsKey = "Details"
                val wizardLevelKey = "Wizard Level"
            }
        }

        class Categories {
            companion object {
                // no shared category keys
            }
        }

        class Costs {
            companion object {
                val commandPointsKey = "CP"
                val pointsKey = "pts"
                /**
                 * The leading space is part of the value. Trimming it produces a different string,
                 * which would no longer equal " PL".
                 */
                val powerKey = " PL"
            }
        }
    }

    class WarhammerTheHorusHeresy {
        class Profiles {
            companion object {
                val unitProfileTypeKey = "Unit"
                val vehicleProfileTypeKey = "Vehicle"
                val weaponProfileTypeKey = "Weapon"
                val abilitiesTypeKey = "Abilities"
                val woundsTrackKey = "Wound Track"
                val abilityKey = "Ability"
                val transportTypeKey = "Transport"
                val psykerKey = "Psyker"
                val psychicPowerKey = "Psychic Power"
                val psychicWeaponKey = "Psychic Weapon"
            }
        }

        class Selections {
            companion object {
                val warlordKey = "Warlord"
                val modelKey = "model"
                val unitKey = "unit"
                val upgradeKey = "upgrade"
                val relicKey = "relic"
                val warlordTraitKey = "warlord trait"
            }
        }

        class Characteristics {
            companion object {
                // these are for profile characteristics
                val movementKey = "Move"
                val weaponSkillKey = "WS"
                val ballisticSkillKey = "BS"
                val strengthKey = "S"
                /**
                 * This is separate from strengthKey: "Strength" and "S" are different strings, and
                 * both keys exist side by side in this system.
                 */
                val weaponStrengthKey = "Strength"
                val toughnessKey = "T"
                val woundsKey = "W"
                val attacksKey = "A"
                val initiativeKey = "I"
                val leadershipKey = "Ld"
                val saveKey = "Save"
                val rangeKey = "Range"
                val armourPenetrationKey = "AP"
                val typeKey = "Type"
                val abilitiesKey = "Abilities"
                val frontKey = "Front"
                val sideKey = "Side"
                val rearKey = "Rear"
                val hullPointsKey = "HP"
                val transportCapacityKey = "Transport Capacity"
            }
        }

        class Categories {
            companion object {
                val HQCategoryKey = "HQ"
                val elitesCategoryKey = "Elites"
                val fastAttackCategoryKey = "Fast Attack"
                val heavySupportCategoryKey = "Heavy Support"
                val lordOfWarCategoryKey = "Lord of War"
                val troopsCategoryKey = "Troops"
                val fortificationCategoryKey = "Fortification"
            }
        }

        class Costs {
            companion object {
                val commandPointsKey = "CP"
                /**
                 * The capital P differs from the "pts" in the other system's costs. A
                 * case-sensitive comparison will not treat the two values as equal.
                 */
                val pointsKey = "Pts"
            }
        }
    }
}
