package com.selvivia.forcesmodels

/// <summary>
/// A simple static class containing common key field names
/// </summary>
class Keys
{
    // Each value is the literal field text to match, so case, spaces and punctuation all count.
    class Warhammer40k10e
    {
        class Profiles
        {
            companion object
            {
                val unitProfileTypeKey = "Unit"
                val weaponProfileTypeKey = "Weapon"
                // This has the same text as Characteristics.abilitiesKey; which one applies
                // depends on whether a profile type or a characteristic is being named.
                val abilitiesTypeKey = "Abilities"
                val woundsTrackKey = "Wound Track"
                val abilityKey = "Ability"
                val transportTypeKey = "Transport"
                val psykerKey = "Psyker"
                val psychicPowerKey = "Psychic Power"
                val explosionTypeKey = "Explosion"
                val rangedWeaponsKey = "Ranged Weapons"
                val meleeWeaponsKey = "Melee Weapons"
            }
        }

        class Selections
        {
            companion object
            {

                // The selection type keys are lower case, unlike the title-case selection names
                // below.
                val modelKey = "model"
                val unitKey = "unit"
                val upgradeKey = "upgrade"
                val relicName = "relic"
                val warlordTraitName = "warlord trait"

                val battleSizeSelectionName = "Battle Size"
                // Entries are kept exactly as spelled, including the asterisks around "Chapter
                // Selector".
                val subfactionSelectionNames = listOf(
                    "Subfaction",
                    "Cult Creed",
                    "Dynasty Choice",
                    "Regimental Doctrine",
                    "Legion",
                    "Cults of the Legion",
                    "**Chapter Selector**",
                    "Craftworld Selection",
                    "Saedath Characterisation",
                    "Chaos Allegiance",
                    "Order Convictions",
                    "Questor Allegiance",
                    "Clan Kultur / Specialist Mobs",
                    "Sept Choice",
                    "Hive Fleet",
                    "Plague Company",
                    "Forge World Choice",
                    "League",
                )
            }
        }

        class Characteristics
        {
            companion object
            {
                val movementKey = "M"
                val weaponSkillKey = "WS"
                val ballisticSkillKey = "BS"
                val strengthKey = "S"
                val toughnessKey = "T"
                val woundsKey = "W"
                val attacksKey = "A"
                val leadershipKey = "LD"
                val objectiveControlKey = "OC"
                val saveKey = "SV"

                val rangeKey = "Range"
                val armourPenetrationKey = "AP"
                val damageKey = "D"

                val typeKey = "Type"
                val abilitiesKey = "Abilities"
                val descriptionKey = "Description"
                val detailsKey = "Details"

                val warpChargeKey = "Warp Charge"
                val capacityKey = "Capacity"
                val castKey = "Cast"
                val denyKey = "Deny"
                val powersKnownKey = "Powers Known"

                val otherKey = "Other"
                val keywordsKey = "Keywords"
            }
        }

        class Categories
        {
            companion object
            {
                val warlordCategoryKey = "Warlord"
                val troopsCategoryKey = "Troops"
                val elitesCategoryKey = "Elites"
                val fastAttackCategoryKey = "Fast Attack"
                val heavySupportCategoryKey = "Heavy Support"
                val dedicatedTransportCategoryKey = "Dedicated Transport"
                val mountedCategoryKey = "Mounted"
                val lordOfWarCategoryKey = "Lord of War"
                val agentOfTheImperiumKey = "Agent of the Imperium"
                val flyKey = "Fly"
                val fortificationCategoryKey = "Fortification"
                val epicHeroKey = "Epic Hero"
                var grenadesKey = "Grenades"
                val explosivesKey = "Explosives"
                var smokeKey = "Smoke"
                val characterKey = "Character"
                val batttlelineKey = "Battleline"
                val infantryKey = "Infantry"
                val vehicleKey = "Vehicle"
                // This holds the same text as mountedCategoryKey, so either one gives the same
                // result.
                val mountedKey = "Mounted"
                val monsterKey = "Monster"
                val beastKey = "Beast"
            }
        }

        class Costs
        {
            companion object
            {
                val commandPointsKey = "CP"
                val pointsKey = "pts"
                // The leading space is part of the value, so this key does not equal "PL".
                val powerKey = " PL"
            }
        }
    }

    class Warhammer40k11e
    {

        // This set is separate from the 10th-edition one. Most values match, but saveKey differs
        // in case and invulnerableSaveKey exists only here.
        class Characteristics
        {
            companion object
            {
                val movementKey = "M"
                val weaponSkillKey = "WS"
                val ballisticSkillKey = "BS"
                val toughnessKey = "T"
                val woundsKey = "W"
                val attacksKey = "A"
                val leadershipKey = "LD"
                val objectiveControlKey = "OC"

                // This differs in case from the 10th-edition "SV", so the two save keys are not
                // interchangeable.
                val saveKey = "Sv"
                val invulnerableSaveKey = "InSv"
            }
        }
    }
}
