package com.selvivia.forcesmodels

class Keys{
    /**
     * The nested classes with companion objects serve only as namespaces. Values are read as
     * Keys.Warhammer40k9e.Costs.pointsKey without creating any instance.
     */
    class Warhammer40k9e{

        class Profiles{
            companion object {
                val unitProfileTypeKey = "Unit"
                val weaponProfileTypeKey = "Weapon"
                val abilitiesTypeKey = "Abilities"
                val woundsTrackKey = "Wound Track"
                val abilityKey = "Ability"
                val transportTypeKey = "Transport"
                val psykerKey = "Psyker"
                val psychicPowerKey = "Psychic Power"
                val explosionTypeKey = "Explosion"
            }
        }

        class Selections{
            companion object {
                /**
                 * These values are lowercase, while Profiles and Categories use capitalised words.
                 * Kotlin string equality is case-sensitive, so keep the case exactly as written.
                 */
                val modelKey = "model"
                val unitKey = "unit"
                val upgradeKey = "upgrade"
                val relicName = "relic"
                val warlordTraitName = "warlord trait"
                /**
                 * Each entry is a full literal name, including the asterisks around Chapter
                 * Selector. Any edit to spacing, case or punctuation yields a different string.
                 */
                val subfactionSelectionNames = listOf("Subfaction", "Cult Creed", "Dynasty Choice",
                    "Regimental Doctrine", "Legion", "Cults of the Legion", "**Chapter Selector**",
                    "Craftworld Selection", "Saedath Characterisation", "Chaos Allegiance",
                    "Order Convictions", "Questor Allegiance", "Clan Kultur / Specialist Mobs",
                    "Sept Choice", "Hive Fleet", "Plague Company", "Forge World Choice", "League")
            }
        }

        class Characteristics{
            companion object {
                val movementKey = "M"
                val weaponSkillKey = "WS"
                val ballisticSkillKey = "BS"
                val strengthKey = "S"
                val toughnessKey = "T"
                val woundsKey = "W"
                val attacksKey = "A"
                val leadershipKey = "Ld"
                val saveKey = "Save"
                val rangeKey = "Range"
                val armourPenetrationKey = "AP"
                val damageKey = "D"
                val typeKey = "Type"
                /**
                 * This has the same text as Profiles.abilitiesTypeKey but is a separate property.
                 * Changing one does not change the other.
                 */
                val abilitiesKey = "Abilities"
                val descriptionKey = "Description"
                val detailsKey = "Details"
                val warpChargeKey = "Warp Charge"
                val capacityKey = "Capacity"
                val castKey = "Cast"
                val denyKey = "Deny"
                val powersKnownKey = "Powers Known"
                val otherKey = "Other"
            }

        }

        class Categories{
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
                val flyerKey = "Flyer"
                val fortificationCategoryKey = "Fortification"
            }
        }

        class Costs{
            companion object {
                val commandPointsKey = "CP"
                val pointsKey = "pts"
                /**
                 * The leading space is part of the value, so this key is not equal to "PL".
                 * Trimming it changes every string compared against it.
                 */
                val powerKey = " PL"
            }
        }
    }

}
