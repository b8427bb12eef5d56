package com.selvivia.forcesmodels

// Key-name constants for the BloodBowl, AeronauticaImperialis and KillTeam2e sections, each held in a nested class's companion object.
class Keys {

    class BloodBowl {

        class Costs {
            companion object {
                /**
                 * The leading space is part of this key, so " TV" and "TV" are different strings.
                 * Both appear in tvKeys.
                 */
                val tvKey = " TV"
                /**
                 * Holds three distinct spellings of the team-value cost name, including tvKey
                 * itself.
                 */
                val tvKeys = listOf(tvKey, "TV", "CTV")
            }
        }

        class Profiles {
            companion object {
                val playerKey = "Player"
            }
        }

        class Selections {
            companion object {
                val modelKey = "model"
                val upgradeKey = "upgrade"
            }
        }

        class Characteristics {
            companion object {
                val movementKey = "MA"
                val strengthKey = "ST"
                val agilityKey = "AG"
                val passingKey = "PA"
                val armourValueKey = "AV"
                val primaryKey = "Primary"
                val secondaryKey = "Secondary"
                val sppKey = "SPP"
            }
        }
    }

    class AeronauticaImperialis {

        class Costs {
            companion object {
                val pointsKey = "pts"
            }
        }

        class Categories {
            companion object {
                val bomberKey = "Bomber"
                val fighterKey = "Fighter"
                /**
                 * This holds the same string as Profiles.groundAssetKey. The two constants are
                 * equal values kept in different sections.
                 */
                val groundAssetKey = "Ground Asset"
            }
        }

        class Characteristics {
            companion object {
                val ammoKey = "AMMO"
                val specialKey = "SPECIAL"
                val abilityKey = "Ability"
                val fireArcNameKey = "FIRE ARC"
                val FPRNameKey = "FPR"
                /**
                 * The upper-case "DMG" and "SPECIAL" sit beside the mixed-case "Damage" and
                 * "Special" below. They are separate strings, and the case differs between them.
                 */
                val damageNameKey = "DMG"
                val groundForcesDamageNameKey = "Damage"
                val groundForcesSpecialNameKey = "Special"
                val descriptionKey = "Description"
                val structureKey = "Structure"
                val transportKey = "Transport"
                val fuelKey = "Fuel"
                val throttleKey = "Throttle"
                val aceManeuversKey = "Ace Maneuvers"
                val handlingKey = "Handling"
                val minSpeedKey = "Min Speed"
                val maxSpeedKey = "Max Speed"
                val maxAltitudeKey = "Max Altitude"
            }
        }

        class Profiles {
            companion object {
                val unitKey = "Unit"
                val groundAssetKey = "Ground Asset"
                val abilitiesKey = "Abilities"
                val weaponUpgradeKey = "Weapon"
                val aircraftUpgradeKey = "Aircraft Upgrade"
                val aceAbilityKey = "Ace Ability"
            }
        }

        /**
         * Selection keys are all lower case, unlike the capitalised category and profile keys.
         */
        class Selections {
            companion object {
                val modelKey = "model"
                val unitKey = "unit"
                val upgradeKey = "upgrade"
            }
        }
    }

    class KillTeam2e {

        class Categories {
            companion object {
                val leaderKey = "Leader"
            }
        }

        class Selections {
            companion object {
                val upgradeKey = "upgrade"
                val modelKey = "model"
                val unitKey = "unit"
            }
        }

        class Profiles {
            companion object {
                val operativeKey = "Operative"
                val weaponsKey = "Weapons"
                val equipmentKey = "Equipment"
                val abilitiesKey = "Abilities"
                val uniqueActionsKey = "Unique Actions"
                val psychicPowerKey = "Psychic Power"
            }
        }

        class Costs {
            companion object {
                /**
                 * Like the Blood Bowl tvKey, this value starts with a space, so it does not equal
                 * "EP".
                 */
                val costsPointsNameKey = " EP"
            }
        }

        class Characteristics {
            companion object {
                val effectKey = "Effect"
                val abilityKey = "Ability"
                val uniqueActionKey = "Unique Action"
                val movementKey = "M"
                val actionPointLimitKey = "APL"
                val groupActivationKey = "GA"
                val defenceKey = "DF"
                val saveKey = "Save"
                val woundsKey = "W"
                val attacksKey = "A"
                /**
                 * The slash belongs to the key. "WS/BS" is one name, not two.
                 */
                val ballisticAndWeaponSkillKey = "WS/BS"
                val damageKey = "D"
                val specialRulesKey = "SR"
                /**
                 * The whole key is the single character "!".
                 */
                val criticalKitsKey = "!"
            }
        }
    }
}
