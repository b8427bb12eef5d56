package com.selvivia.forcesmodels

// Nested key-name holders for the Warhammer: The Old World data: profiles, selections,
// characteristics, categories and costs.
class Keys {

    class WarhammerTheOldWorld {

        class Profiles {

            companion object {
                val unitKey = "Unit"
                val modelKey = "Model"
                val baseKey = "Base"
                val weaponKey = "Weapon"
                val specialRuleKey = "Special Rule"
                val spellKey = "Spell"
                val commandKey = "Command"
                val magicArmourKey = "Magic Armour"
                val magicWeaponsKey = "Magic Weapons"
                val armourKey = "Armour"
            }
        }

        class Selections {

            /**
             * These values are lowercase, unlike the Profiles keys: "unit" and "Unit" differ only
             * in case, so a case-sensitive comparison treats them as different strings.
             */
            companion object {
                val modelKey = "model"
                val unitKey = "unit"
                val upgradeKey = "upgrade"
                val mountKey = "mount"
            }
        }

        class Characteristics {

            /**
             * Most characteristic keys are short abbreviations such as "M" or "Ld", so their exact
             * case and spelling matter to any exact match.
             */
            companion object {
                val movementKey = "M"
                val weaponSkillKey = "WS"
                val ballisticSkillKey = "BS"
                val strengthKey = "S"
                val toughnessKey = "T"
                val woundsKey = "W"
                val initiativeKey = "I"
                val attacksKey = "A"
                val leadershipKey = "Ld"
                val troopTypeKey = "Troop Type"
                val unitSizeKey = "Unit Size"
                val baseSizeKey = "Base Size"
                val rangeKey = "R"
                val armourPiercingKey = "AP"
                val specialRulesKey = "Special Rules"
                val notesKey = "Notes"
                val descriptionKey = "Description"
                val numberKey = "Number"
                val typeKey = "Type"
                val castingValueKey = "Casting Value"
                /**
                 * Spell range uses the full word "Range", while weapon range above uses "R"; the
                 * two keys are distinct strings and cannot be swapped.
                 */
                val spellRangeKey = "Range"
                val effectKey = "Effect"
            }
        }

        class Categories {

            companion object {
                val charactersKey = "Characters"
                val coreKey = "Core"
                val specialKey = "Special"
                val rareKey = "Rare"
                val regularInfantryKey = "Regular Infantry"
                val lightInfantryKey = "Light Infantry"
                val heavyInfantryKey = "Heavy Infantry"
                val lightCavalryKey = "Light Cavalry"
                val heavyCavalryKey = "Heavy Cavalry"
                val monstrousInfantryKey = "Monstrous Infantry"
                val monstrousCavalryKey = "Monstrous Cavalry"
                val chariotKey = "Chariot"
                val monsterKey = "Monster"
                val warMachineKey = "War Machine"
                val swarmsKey = "Swarms"
                val generalKey = "General"
                val wizardKey = "Wizard"
                /**
                 * The key is the full phrase, not the abbreviation its name uses.
                 */
                val bsbKey = "Battle Standard Bearer"
            }
        }

        class Costs {

            companion object {
                /**
                 * Costs are keyed by the lowercase abbreviation "pts".
                 */
                val pointsKey = "pts"
            }
        }
    }
}
