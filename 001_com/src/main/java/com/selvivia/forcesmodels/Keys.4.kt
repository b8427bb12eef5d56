package com.selvivia.forcesmodels

// Key names used to look up entries, grouped by game system into nested classes.
class Keys {
    /**
     * Several systems repeat values such as "Unit" or "Armour"; giving each system its own copy
     * lets one change without altering the others.
     */
    class TrenchCrusade {
        class Profiles {
            companion object {
                val unitKey = "Unit"
                val weaponKey = "Weapon"
                val battlekitKey = "Battlekit"
                val abilityKey = "Ability"
            }
        }

        class Selections {
            /**
             * Selection keys are lowercase while profile keys are capitalised; each value has to
             * keep its exact case to match.
             */
            companion object {
                val modelKey = "model"
                val upgradeKey = "upgrade"
            }
        }

        class Characteristics {
            companion object {
                val movementKey = "Movement"
                val rangedKey = "Ranged"
                val meleeKey = "Melee"
                val armourKey = "Armour"

                val baseKey = "Base"

                val typeKey = "Type"
                val rangeKey = "Range"
                val keywordsKey = "Keywords"
                val rulesKey = "Rules"
                val descriptionKey = "Description"
            }
        }

        class Costs {
            companion object {
                val ducatsKey = "Ducats"
                val gloryPointsKey = "Glory Points"
            }
        }
    }

    class Starcraft {
        class Profiles {
            companion object {
                val unitKey = "Unit"
                val assaultWeaponKey = "Assault Weapon"
                val combatWeaponKey = "Combat Weapon"
                val rulesMovementKey = "Rules (Movement Phase)"
                val rulesAnyKey = "Rules (Any Phase)"
                val rulesAssaultKey = "Rules (Assault Phase)"
                val rulesCombatKey = "Rules (Combat Phase)"
                val squadKey = "Squad"
            }
        }

        class Selections {
            companion object {
                val unitKey = "unit"
                val upgradeKey = "upgrade"
                val modelKey = "model"
            }
        }

        class Characteristics {
            /**
             * Characteristic keys are the short column names, so they stay abbreviated rather than
             * spelled out.
             */
            companion object {
                val shieldKey = "Shd"
                val speedKey = "Spd"
                val evadeKey = "Eva"
                val armourKey = "Arm"
                val hpKey = "HP"
                val sizeKey = "Size"
                val supplyKey = "Supply"

                val rangeKey = "Rng"
                val targetKey = "Tgt"
                val roaKey = "RoA"
                val hitKey = "Hit"
                val surgeKey = "Surge"
                val surgeDieKey = "S.Die"
                val damageKey = "Dmg"
                val keywordKey = "Keyword"
                val effectKey = "Effect"
                val costKey = "Cost"
            }
        }

        class Costs {
            companion object {
                /**
                 * The leading spaces belong to each key, and the counts differ from key to key, so
                 * a lookup matches only a name with the same spaces; trimming them would break the
                 * match.
                 */
                val mineralsKey = " Minerals"
                val gasKey = "  Gas"
                /**
                 * These two are type ids, not display names, so they are compared against an id
                 * rather than a cost name.
                 */
                val mineralsTypeId = "5bcf-897a-a5c9-d0e8"
                val gasTypeId = "1719-6214-392e-e53f"
                val coreKey = "   Core"
                val eliteKey = "    Elite"
                /**
                 * Support and hero both carry five leading spaces, so these two keys differ only
                 * in their words.
                 */
                val supportKey = "     Support"
                val heroKey = "     Hero"
            }
        }
    }

    class BattlefleetGothic {

        class Profiles {
            companion object {
                val armamentKey = "Armament"
                val unitKey = "Unit"
                val upgradeKey = "Upgrade"
            }
        }

        class Categories {
            companion object {
                val crusierKey = "Cruiser"
                val battleshipKey = "Battleship"
                val heavyCruiserKey = "Heavy Cruiser"
                val escortKey = "Escort"
            }
        }

        class Characteristics {
            companion object {
                val typeKey = "Type"
                val rangeSpeedKey = "Range/Speed"
                val firepowerStrengthKey = "Firepower/Str"
                val fireArcKey = "Fire Arc"
                val hitsKey = "Hits"
                val turnsKey = "Turns"
                val speedKey = "Speed"
                val turretsKey = "Turrets"
                val shieldsKey = "Shields"
                val armourKey = "Armour"
            }
        }

        class Costs {
            companion object {
                val pointsKey = "pts"
            }
        }
    }
}
