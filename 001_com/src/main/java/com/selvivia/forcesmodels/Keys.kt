package com.selvivia.forcesmodels

/**
 *
 * Abstracted keys used when parsing content.
 *
 */
class Keys {

    /**
     *
     * Class containing the keys used in the Adeptus Titanicus module.
     *
     */
    class AdeptusTitanicus {

        /**
         *
         * Class containing keys for the various costs in the Adeptus Titanicus module.
         *
         */
        class Costs {
            /**
             * These are vals in companion objects, so they are read as
             * Keys.AdeptusTitanicus.Costs.pointsKey without creating any instance.
             */
            companion object {
                /**
                 * The leading space is part of the value. The other modules use "pts" for their
                 * points key, so each module's key has to be read through its own class.
                 */
                val pointsKey = " Points"
            }
        }

        /**
         *
         * Class containing keys for the various categories in the Adeptus Titanicus module.
         *
         */
        class Categories {
            companion object {
                val knightKey = "Knight"
                val titanKey = "Titan"
                val manipleKey = "Maniple"
            }
        }

        /**
         *
         * Class containing keys for the various characteristics in the Adeptus Titanicus module.
         *
         */
        class Characteristics {
            companion object {
                val speedKey = "Speed"
                val commandKey = "Command"
                val ballisticSkillKey = "Ballistic Skill"
                val weaponSkillKey = "Weapon Skill"
                val manueverKey = "Manuever"
                val servitorCladesKey = "Servitor Clades"
                val scaleKey = "Scale"

                val diceKey = "Dice"
                val strengthKey = "Strength"
                val shortAccuracyKey = "Short Accuracy"
                val shortRangeKey = "Short Range"
                val longAccuracyKey = "Long Accuracy"
                val longRangeKey = "Long Range"
                val traitKey = "Trait"

                /**
                 * The value is "Disabled Roll", which is longer than the property name suggests.
                 */
                val disabledKey = "Disabled Roll"
            }
        }

        /**
         *
         * Class containing keys for the various profiles in the Adeptus Titanicus module.
         *
         */
        class Profiles {
            companion object {
                val engineKey = "Engine"
                val weaponKey = "Weapon"
            }
        }

        class Selections {
            companion object {
                val upgradeKey = "upgrade"
                val unitKey = "unit"
                val modelKey = "model"
            }
        }
    }

    class Warcry {

        class Costs {
            companion object {
                val pointsKey = "pts"
            }
        }

        class Selections {
            companion object {
                val modelKey = "model"
                val upgradeKey = "upgrade"
            }
        }

        class Profiles {
            companion object {
                /**
                 * Capitalised, unlike Selections.modelKey, whose value is "model".
                 */
                val modelKey = "Model"
                val weaponKey = "Weapon"
                val damagePointsAllocatedKey = "Damage Points Allocated"
            }
        }

        class Characteristics {
            companion object {
                val movementKey = "Move"
                val toughnessKey = "Toughness"
                val woundsKey = "Wounds"
                val rangeKey = "Range"
                val attacksKey = "Attacks"
                val strengthKey = "Strength"
                val damageKey = "Damage"
                val ruleKey = "Rule"
                val durationKey = "Duration"
                val castingKey = "Casting"
                val channelledKey = "Channelled"
            }
        }
    }

    class Warhammer40k2e {

        class Costs {
            companion object {
                val pointsKey = "pts"
            }
        }

        class Selections {
            companion object {
                val unitKey = "unit"
                val modelKey = "model"
                val upgradeKey = "upgrade"
            }
        }

        class Profiles {
            companion object {
                /**
                 * Differs from Selections.unitKey only by the capital U, so the two must not be
                 * swapped.
                 */
                val unitKey = "Unit"
                val weaponKey = "Weapon"
                val missileWeaponKey = "Weapon - Missile / Grenade"
                val armourKey = "Armour"
                val wargearKey = "Wargear"
                val vehicleKey = "Vehicle"
                val walkerKey = "Walker / Dread"
                val transportKey = "Transport"
                val psychicLevelKey = "Unit Psychic Level"
                val psychicPowersKey = "Unit Psychic Powers"
                val armyCommanderKey = "Army Commander"
            }
        }

        class Characteristics {
            companion object {
                val unitTypeKey = "Unit Type"
                val movementKey = "M"
                val weaponSkillKey = "WS"
                val ballisticSkillKey = "BS"
                val strengthKey = "S"
                val toughnessKey = "T"
                val woundsKey = "W"
                val initiativeKey = "I"
                val attacksKey = "A"
                val leadershipKey = "LD"
                /**
                 * Only "range" is lowercase here, while longRangeKey below uses "Range"; the two
                 * values differ in case as well as in word.
                 */
                val shortRangeKey = "Short range"
                val longRangeKey = "Long Range"
                /**
                 * The opening quote is a straight apostrophe and the closing one is the
                 * typographic ’ character. Both belong to the value, so retyping either one
                 * changes the key.
                 */
                val shortToHitKey = "Short 'To Hit’"
                val longToHitKey = "Long 'To Hit’"
                /**
                 * Weapon strength uses the full word, while the unit strength key above is just
                 * "S".
                 */
                val weaponStrengthKey = "Strength"
                val damageKey = "Damage"
                val saveModifierKey = "Save Modifier"
                val armourPenetrationKey = "Armour Penetration"
                val specialKey = "Special"
                val blastAreaKey = "Blast Area"
                val savingThrowKey = "Saving Throw"
                val armourLocationKey = "Armour Location"
                val frontArmourKey = "Front Armour"
                val sideRearArmourKey = "Side/Rear Armour"
                val psychicLevelKey = "Psychic Level"
            }
        }
    }
}
