package com.selvivia.forcesmodels

class Keys {

    class Warhammer40k4e {

        class Profiles {

            companion object {

                val unitProfileTypeKey = "Unit"

                /**
                 * Built from unitProfileTypeKey, so changing that value also changes this list.
                 */
                val statProfileTypeKeys = listOf(
                    unitProfileTypeKey, // Unit
                    "Vehicle",
                    "Walker",
                    "Flyer",
                    "Super-heavy Walker",
                    "Building",
                    "Fortification/Terrain"
                )

                val weaponProfileTypeKey = "Weapon"
                val meleeWeaponProfileTypeKey = "Melee Weapon"
                val abilitiesTypeKey = "Abilities"
                val abilityKey = "Ability"
                val wargearTypeKey = "Wargear"
                val transportTypeKey = "Transport"
                val psychicPowerKey = "Psychic Power"
                val psychicPowerAttackKey = "Psychic Power (Attack)"
                val woundsTrackKey = "Wound Track"
                val psykerKey = "Psyker"
                val explosionTypeKey = "Explosion"

            }

        }

        class Selections {

            companion object {

                /**
                 * Lower-case selection type names; matched exactly as written, unlike the
                 * capitalised profile and category keys.
                 */
                val modelKey = "model"
                val unitKey = "unit"
                val upgradeKey = "upgrade"
                val relicName = "relic"
                val warlordTraitName = "warlord trait"

                /**
                 * Empty, so any membership test against it is false and no selection counts as a
                 * subfaction.
                 */
                val subfactionSelectionNames = listOf<String>()

            }

        }

        class Characteristics {

            companion object {

                val unitTypeKey = "Unit Type"

                val weaponSkillKey = "WS"

                val ballisticSkillKey = "BS"

                val strengthKey = "S"

                val toughnessKey = "T"

                val woundsKey = "W"

                val initiativeKey = "I"

                val attacksKey = "A"

                val leadershipKey = "LD"

                val saveKey = "Sv"

                val frontArmourKey = "Front"

                val sideArmourKey = "Side"

                val rearArmourKey = "Rear"

                /**
                 * Same text as typeKey; a lookup by either key matches the same characteristic
                 * name.
                 */
                val vehicleTypeKey = "Type"

                val hullPointsKey = "HP"

                val rangeKey = "Range"

                /**
                 * Weapon strength is keyed "Strength", apart from the model's "S" under
                 * strengthKey.
                 */
                val weaponStrengthKey = "Strength"

                val armourPenetrationKey = "AP"

                val typeKey = "Type"

                val infoKey = "Info"

                val descriptionKey = "Description"

                val detailsKey = "Details"

                val capacityKey = "Capacity"

                val warpChargeKey = "Warp Charge"

                val castKey = "Cast"

                val denyKey = "Deny"

                val powersKnownKey = "Powers Known"

                val otherKey = "Other"

            }

        }

        class Categories {

            companion object {

                val warlordCategoryKey = "Warlord"

                val HQCategoryKey = "HQ"

                val troopsCategoryKey = "Troops"

                val elitesCategoryKey = "Elites"

                val fastAttackCategoryKey = "Fast Attack"

                val heavySupportCategoryKey = "Heavy Support"

                val dedicatedTransportCategoryKey = "Dedicated Transport"

                val lordOfWarCategoryKey = "Lord of War"

                val agentOfTheImperiumKey = "Agent of the Imperium"

                /**
                 * Same text as the "Flyer" profile type, but checked against category names, not
                 * profile types.
                 */
                val flyerKey = "Flyer"

                val fortificationCategoryKey = "Fortification"

            }

        }

        class Costs {

            companion object {

                /**
                 * Cost type names are matched exactly as written, underscores included.
                 */
                val pointsKey = "Points"

                val powerKey = "__pl__"

                val commandPointsKey = "__cp__"

            }

        }

    }

}
