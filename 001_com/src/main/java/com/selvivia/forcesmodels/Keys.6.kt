package com.selvivia.forcesmodels

// String key constants for the KillTeam 3e and Warhammer Age of Sigmar nested groups.
class Keys {
    /**
     * Nested classes group the constants only; reach them as
     * Keys.KillTeam3e.Characteristics.effectKey without creating an instance.
     */
    class KillTeam3e {
        class Characteristics {
            companion object {
                val effectKey = "Effect"
                val abilityKey = "Ability"
                val uniqueActionKey = "Unique Action"
                val movementKey = "Move"
                val actionPointLimitKey = "APL"
                val saveKey = "Save"
                val woundsKey = "Wounds"
                val attacksKey = "ATK"
                val ballisticAndWeaponSkillKey = "HIT"
                val damageKey = "DMG"
                var rangeKey = "WR"
                val  specialRulesKey = "SR"
                val criticalKitsKey ="!"
            }
        }
        class Costs {
            companion object {
                /**
                 * The leading space is part of this key, so a cost name stored without it will not
                 * match.
                 */
                val costsPointsNameKey = " EP"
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
        class Selections {
            companion object {
                /**
                 * Selection types are lower case, unlike profile and category names.
                 */
                val upgradeKey = "upgrade"
                val modelKey = "model"
                val unitKey = "unit"
            }
        }
        class Categories {
            companion object {
                /**
                 * Holds the same text as WarhammerAgeOfSigmar.Categories.leaderKey but is a
                 * separate constant, so either can change alone.
                 */
                val leaderKey = "Leader"
            }
        }
    }
    class WarhammerAgeOfSigmar {
        class Categories {
            companion object {
                val battlelineKey = "Battleline"
                val leaderKey = "Leader"
                val behemothKey = "Behemoth"
                val artilleryKey = "Artillery"
                val sceneryKey = "Scenery"
                /**
                 * Kept in capitals, unlike the other category keys. Case-sensitive matching will
                 * not equate it with "Endless Spell".
                 */
                val endlessSpellKey= "ENDLESS SPELL"
                /**
                 * Differs from Profiles.incarnateKey only by case, so the category and the profile
                 * type stay distinct under exact comparison.
                 */
                val incarnateKey= "INCARNATE"
                val generalKey = "General"
            }
        }
        class Characteristics {
            companion object {
                val attacksKey = "Attacks"
                val toHitKey = "To Hit"
                val toWoundKey = "To Wound"
                val rendKey = "Rend"
                val damageKey = "Damage"
                val movementKey = "Move"
                val woundsKey = "Wounds"
                val braveryKey = "Bravery"
                val saveKey = "Save"
                val abilityDetailsKey = "Ability Details"
                val typeKey = "Type"
                val artefactDetailsKey = "Artefact Details"
                val castsUnbindsKey = "Cast/Unbind"
                val spellsKnownKey = "Spells Known"

                // Characteristics for each option:
                val battleTraitDetailsKey = "Battle Trait Details"
                val mountTraitDetailsKey = "Mount Trait Details"
                val commandAbilityDetailsKey = "Command Ability Details"
                val commandTraitDetailsKey = "Command Trait Details"
                val battalionAbilityDetailsKey = "Battalion Ability Details"
                val descriptionKey = "Description"

                // Spell Profile Characteristics:
                val rangeKey = "Range"
                val castingValueKey = "Casting Value"

                // variables
                val variable1Key = "Variable 1"
                val variable2Key = "Variable 2"
                val variable3Key = "Variable 3"
                val variable4Key = "Variable 4"
                val variable5Key = "Variable 5"
            }
        }
        class Costs {
            companion object {
                val pointsKey = "pts"
            }
        }
        class Profiles {
            companion object {
                val unitKey = "Unit"
                val magicKey = "Magic"
                val spellKey = "Spell"
                val damageTableKey = "Damage Table"
                val incarnateKey = "Incarnate"
                val unitAbilitiesKey = "Unit Abilities"
                val weaponKey = "Weapon"

                // keys for each option:
                val commandTraitKey="Command Trait"
                val mountTraitKey = "Mount Trait"
                val artefactKey = "Artefact"
                val battleTraitKey = "Battle Trait"
                val battleTacticKey = "Battle Tactic"

                val grandStrategyKey = "Grand Strategy"
                /**
                 * Plural, while the matching characteristic key is the singular "Command Ability
                 * Details".
                 */
                val commandAbilityKey = "Command Abilities"
                val battalionOrganisationKey= "Battalion Organisation"
                /**
                 * Plural, while the matching characteristic key is the singular "Battalion Ability
                 * Details".
                 */
                val battalionAbility = "Battalion Abilities"
            }
        }
        class Selections {
            companion object {
                val modelKey = "model"
                val unitKey = "unit"
                val upgradeKey = "upgrade"
                val spellLoreName = "Spell Lore"
                val prayerLoreName = "Prayer Lore"
                val manifestationLoreName = "Manifestation Lore"
                /**
                 * These are full selection names, each matched as a whole, so other subfactions
                 * need their own entry; the list is read-only.
                 */
                val subfactionSelectionNames = listOf<String>("Allegiance","Allegiance: The Ossiarch Empire")
            }
        }
    }
}
