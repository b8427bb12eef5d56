package com.selvivia.forcesmodels

class Keys {
    class WarhammerTheHorusHeresy3rd {
        class Profiles {
            companion object {
                val profileTypeKey: String = "Profile"
                val traitsTypeKey: String = "Traits"
                val reactionTypeKey: String = "Reaction"
                /**
                 * Unlike the other type keys, this one ends in a colon. Any text compared against
                 * it has to carry that colon too.
                 */
                val gambitTypeKey: String = "Gambit:"
                val rangedWeaponTypeKey: String = "Ranged Weapon"
                val meleeWeaponTypeKey: String = "Melee Weapon"
                val psychicWeaponTypeKey: String = "Psychic Weapon"
                val vehicleProfileTypeKey: String = "Vehicle"
                val wargearTypeKey: String = "Wargear"
                val abilitiesTypeKey: String = "Abilities"
                val transportTypeKey: String = "Transport"
                val psykerKey: String = "Psyker"
                val woundsTrackKey: String = "Wound Track"
                val knightTypeKey: String = "Knight"
                val titanHeadTypeKey: String = "Titan Head"
                val titanCarapaceTypeKey: String = "Titan Carapace"
                val titanArmsTypeKey: String = "Titan Arms"
                val titanLegsTypeKey: String = "Titan Legs"
                val ordinatusCarriageTypeKey: String = "Ordinatus Carriage"
                val ordinatusGunTypeKey: String = "Ordinatus Gun"
                val fortificationTypeKey: String = "Battlefield fortification"
                /**
                 * Built from the single keys above, so changing one of those also changes this
                 * list. The order is head, carapace, arms, legs.
                 */
                val titanTypeKeys: List<String> = listOf(titanHeadTypeKey, titanCarapaceTypeKey, titanArmsTypeKey, titanLegsTypeKey)
                val ordinatusTypeKeys: List<String> = listOf(ordinatusCarriageTypeKey, ordinatusGunTypeKey)
            }
        }

        class Characteristics {
            companion object {
                val typeKey: String = "Type"
                val unitTypeKey: String = "Unit Type"
                val movementKey: String = "M"
                val weaponSkillKey: String = "WS"
                val ballisticSkillKey: String = "BS"
                val strengthKey: String = "S"
                val toughnessKey: String = "T"
                val woundsKey: String = "W"
                val initiativeKey: String = "I"
                val attacksKey: String = "A"
                val leadershipKey: String = "LD"
                val coolKey: String = "CL"
                val willpowerKey: String = "WP"
                val intelligenceKey: String = "IN"
                val saveKey: String = "SAV"
                val invulnerableKey: String = "INV"
                val rangeKey: String = "R"
                val firepowerKey: String = "FP"
                val rangedStrengthKey: String = "RS"
                val rangedAPKey: String = "AP"
                val damageKey: String = "D"
                val specialRulesKey: String = "Special Rules"
                /**
                 * Same text as Profiles.traitsTypeKey.
                 */
                val traitsKey: String = "Traits"
                val initiativeModifierKey: String = "IM"
                val attackModifierKey: String = "AM"
                val strengthModifierKey: String = "SM"
                /**
                 * Holds the same text as rangedAPKey, and meleeDamageKey matches damageKey ("AP",
                 * "D"). The string alone gives the same column for melee and ranged weapons, so
                 * which one is meant depends on the profile type.
                 */
                val meleeAPKey: String = "AP"
                val meleeDamageKey: String = "D"
                /**
                 * Same text as movementKey and ballisticSkillKey ("M", "BS"). Vehicle and infantry
                 * profiles share these column names.
                 */
                val vehicleMovementKey: String = "M"
                val vehicleBallisticSkillKey: String = "BS"
                val frontArmourKey: String = "Front Armour"
                val sideArmourKey: String = "Side Armour"
                val rearArmourKey: String = "Rear Armour"
                val hullPointsKey: String = "HP"
                val transportCapacityKey: String = "Transport Capacity"
										val knightFrontArmourKey: String = "Front"
										val knightRearArmourKey: String = "Rear"
										/**
										 * Each of these lists holds the long and short spelling of
										 * one characteristic name.
										 */
										val primaryArmourKeys: List<String> = listOf("Primary Armour", "Primary")
										val exposedArmourKeys: List<String> = listOf("Exposed Armour", "Exposed")
										/**
										 * Reuses transportCapacityKey, so renaming that constant
										 * carries over here.
										 */
										val sectionTransportKeys: List<String> = listOf(transportCapacityKey, "Transport")
										/**
										 * Same text as Categories.armourKey, but the two are
										 * separate constants and can be changed independently.
										 */
										val fortificationArmourKey: String = "Armour"
            }
        }

        class Categories {
            companion object {
                val highCommandKey: String = "High Command"
                val commandKey: String = "Command"
                val troopsKey: String = "Troops"
                val elitesKey: String = "Elites"
                val supportKey: String = "Support"
                val fastAttackKey: String = "Fast Attack"
                val heavyAssaultKey: String = "Heavy Assault"
                val armourKey: String = "Armour"
                val warEngineKey: String = "War-engine"
            }
        }

        class Costs {
            companion object {
                val pointsKey: String = "Point(s)"
            }
        }
				
    }
}
