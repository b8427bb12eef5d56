package com.selvivia.forcesmodels

/**
 * Namespace only: the nested classes hold no state and the strings sit in companion objects, so
 * callers read them as Keys.WarhammerAgeOfSigmar4e.Costs.pointsKey without creating instances.
 */
class Keys {
    class WarhammerAgeOfSigmar4e {
        class Costs {
            companion object {
                val pointsKey: String = "pts"
                /**
                 * The only const here, so its value is copied into calling code at compile time;
                 * any code that reads it must be recompiled to pick up a change.
                 */
                const val destinyPointsTypeId: String = "bc33-05f5-8d3f-af43"
            }
        }

        class Characteristics {
            companion object {
                var controlKey: String = "Control"
                val attacksKey: String = "Atk"
                val abilityKey: String = "Ability"
                val toHitKey: String = "Hit"
                val toWoundKey: String = "Wnd"
                val rendKey: String = "Rnd"
                val damageKey: String = "Dmg"
                val movementKey: String = "Move"
                val healthKey: String = "Health"
                val braveryKey: String = "Bravery"
                val saveKey: String = "Save"
                val abilityDetailsKey: String = "Ability Details"
                val typeKey: String = "Type"
                val artefactDetailsKey: String = "Artefact Details"
                val castsUnbindsKey: String = "Cast/Unbind"
                val spellsKnownKey: String = "Spells Known"
                val battleTraitDetailsKey: String = "Battle Trait Details"
                val mountTraitDetailsKey: String = "Mount Trait Details"
                val commandAbilityDetailsKey: String = "Command Ability Details"
                val commandTraitDetailsKey: String = "Command Trait Details"
                val battalionAbilityDetailsKey: String = "Battalion Ability Details"
                val descriptionKey: String = "Description"
                val rangeKey: String = "Rng"
                val castingValueKey: String = "Casting Value"
                val variable1Key: String = "Variable 1"
                val variable2Key: String = "Variable 2"
                val variable3Key: String = "Variable 3"
                val variable4Key: String = "Variable 4"
                val variable5Key: String = "Variable 5"
            }
        }

        class Profiles {
            companion object {
                val activeAbility: String = "Ability (Activated)"
                val commandAbility: String = "Ability (Command)"
                val fateAbility: String = "Ability (Fate)"
                val passiveAbility: String = "Ability (Passive)"
                val prayerAbility: String = "Ability (Prayer)"
                val spellAbility: String = "Ability (Spell)"
                val unitKey: String = "Unit"
                val magicKey: String = "Magic"
                val spellKey: String = "Spell"
                /**
                 * Same string as spellAbility above, so both constants match the same profile;
                 * edit them together or they stop agreeing.
                 */
                val abilitySpellKey: String = "Ability (Spell)"
                val damageTableKey: String = "Damage Table"
                val incarnateKey: String = "Incarnate"
                val manifestationKey: String = "Manifestation"
                val unitAbilitiesKey: String = "Unit Abilities"
                val weaponKey: String = "Melee Weapon"
                val rangedWeaponKey: String = "Ranged Weapon"
                val commandTraitKey: String = "Command Trait"
                val mountTraitKey: String = "Mount Trait"
                val artefactKey: String = "Artefact"
                val battleTraitKey: String = "Battle Trait"
                val battleTacticKey: String = "Battle Tactic"
                val grandStrategyKey: String = "Grand Strategy"
                val commandAbilityKey: String = "Command Abilities"
                val battalionOrganisationKey: String = "Battalion Organisation"
                val battalionAbility: String = "Battalion Abilities"
            }
        }

        class Categories {
            companion object {
                /**
                 * Casing is mixed: Battleline, Artillery and General are title case while the rest
                 * are upper case, so each value must keep its exact spelling.
                 */
                val battlelineKey: String = "Battleline"
                val heroKey: String = "HERO"
                val monsterKey: String = "MONSTER"
                val cavalryKey: String = "CAVALRY"
                val artilleryKey: String = "Artillery"
                val warMachineKey: String = "WAR MACHINE"
                val flyKey: String = "FLY"
                val factionTerrainKey: String = "FACTION TERRAIN"
                val wizardKey: String = "WIZARD"
                val priestKey: String = "PRIEST"
                val infantryKey: String = "INFANTRY"
                val endlessSpellKey: String = "ENDLESS SPELL"
                val incarnateKey: String = "INCARNATE"
                val generalKey: String = "General"
            }
        }

        class Selections {
            companion object {
                val modelKey: String = "model"
                /**
                 * Lower case, unlike Profiles.unitKey ("Unit"); under case-sensitive String
                 * equality the two never match each other.
                 */
                val unitKey: String = "unit"
                val upgradeKey: String = "upgrade"
                val battleFormationName: String = "Battle Formation"
                val spellLoreName: String = "Spell Lore"
                val prayerLoreName: String = "Prayer Lore"
                val manifestationLoreName: String = "Manifestation Lore"
                /**
                 * Read-only list of every name that counts as a subfaction selection; adding a
                 * name here widens the match, and an empty list would match none.
                 */
                val subfactionSelectionNames: List<String> = listOf(
                    "Allegiance",
                    "Allegiance: The Ossiarch Empire"
                )
            }
        }
    }
}
