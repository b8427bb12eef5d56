package com.selvivia.forcesmodels

/**
 * Each nested class groups the fixed label strings for one game system, arranged by profile,
 * characteristic, cost, category and selection.
 */
class Keys
{

    class WarhammerLegionsImperialis
    {
        class Profiles
        {
            companion object{
                val detachmentProfileTypeKey = "Detachment"

                val weaponProfileTypeKey = "Weapon"

                val specialRulesTypeKey = "Special Rules"
            }
        }

        class Characteristics
        {
            companion object{
                val moveKey = "Move"

                val saveKey = "Sv"

                val cafKey = "CAF"

                val moraleKey = "Morale"

                val woundsKey = "W"

                val rangeKey = "Range"

                val diceKey = "Dice"

                val toHitKey = "To Hit"

                val apKey = "AP"

                val traitsKey = "Traits"

                val descriptionKey = "Description"
            }
        }

        class Costs
        {
            companion object{
                /**
                 * The escaped characters before "points" are part of the key, so a label typed
                 * without them will not equal this value.
                 */
                val pointsKey = "\u200F\u200F\u200E\u200Fpoints"

                val breakPointKey = "Break Point"

                /**
                 * This value begins with escaped characters, so it is never equal to
                 * Categories.transportKey, even though both end in "Transport".
                 */
                val transportKey = "\u200F\u200F\u200ETransport"
            }
        }

        class Categories
        {
            companion object{
                val hqKey = "HQ"
                val coreKey = "Core"
                val supportKey = "Support"
                val airSupportKey = "Air Support"
                val transportKey = "Transport"
                val battleTankKey = "Battle Tank"
                val vehicleKey = "Vehicle"
                val knightKey = "Knight"
                val traitorKey = "Traitor"
                val infantryKey = "Infantry"
                val titanKey = "Titan"
            }
        }

        class Selections
        {
            companion object{
                val unitKey = "unit"

                val modelKey = "model"

                val upgradeKey = "upgrade"
            }
        }


    }

    class MiddleEarth
    {
        class Profiles
        {
            companion object{
                val shootingWeaponKey = "Shooting Weapon"

                val wargearKey = "Wargear"

                val powerKey = "Magical Power"
            }
        }

        class Selections
        {
            companion object{
                val modelKey = "model"

                val upgradeKey = "upgrade"

                /**
                 * Unlike the lowercase "model" and "upgrade", this value is capitalised.
                 */
                val warbandKey = "Warband"
            }
        }

        class Characteristics
        {
            companion object{
                val movementKey = "Movement"

                val fightKey = "Fight"

                val strengthKey = "Strength"

                val rangeKey = "Range"

                /**
                 * The value is spelled "Defense", while WarOfTheRohirrim uses "Defence", so the
                 * two keys are different strings.
                 */
                val defenceKey = "Defense"

                val attackKey = "Attack"

                val woundsKey = "Wounds"

                val courageKey = "Courage"

                val mightKey = "Might"

                val willKey = "Will"

                val fateKey = "Fate"

                val keywordsKey = "Keywords"

                val rulesKey = "Rules"

                val heroicActionsKey = "Heroic Actions"
            }
        }

        class Categories
        {
            // This holds no keys yet, so there is nothing here to match against.
            companion object{

            }
        }

        class Costs
        {
            companion object{
                /**
                 * The leading space is part of the key, so a trimmed " Points" becomes "Points"
                 * and no longer equals this value.
                 */
                val pointsKey = " Points"
            }
        }
    }

    class WarOfTheRohirrim
    {
        class Profiles
        {
            companion object{
                val heroKey = "Hero"

                val shootingWeaponKey = "Shooting Weapon"

                val wargearKey = "Wargear"

                val powerKey = "Magical Power"

                val rangedWeaponKey = "Ranged Weapon"

                val modelCountsKey = "Model Counts"
            }
        }

        class Selections
        {
            companion object{
                val modelKey = "model"

                val upgradeKey = "upgrade"
            }
        }

        class Characteristics
        {
            companion object{
                val movementKey = "Move Value"

                val fightKey = "Fight Value"

                val shootKey = "Shoot Value"

                val strengthKey = "Strength"

                val defenceKey = "Defence"

                val attackKey = "Attacks"

                val woundsKey = "Wounds"

                val courageKey = "Courage"

                val mightKey = "Might"

                val willKey = "Will"

                val fateKey = "Fate"

                val heroicActionsKey = "Heroic Actions"

                val keywordsKey = "Keywords"

                val rulesKey = "Rules"

                val rangeKey = "Range"

                val movementRestrictionKey = "Movement Restriction"

                val additionalRulesKey = "Additional Rules"
            }
        }

        class Costs
        {
            companion object{
                /**
                 * The leading space is part of the key, the same as in
                 * MiddleEarth.Costs.pointsKey.
                 */
                val pointsKey = " Points"
            }
        }
    }
}
