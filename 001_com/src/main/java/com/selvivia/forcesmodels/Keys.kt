/*
 * Holds the fixed text values that other code compares against: names of costs, categories,
 * characteristics, profiles and selections, plus a few lists, sets and cost type ids. They are
 * grouped first by game system and then by kind in nested classes. Each value lives in a companion
 * object, so a caller reads it through the chain of enclosing class names, such as a group's
 * Costs.pointsKey, without creating an instance. There are no methods and no flow between groups.
 * The only links are a few lists and sets that reuse a key declared above them in the same
 * companion, which works because companion properties initialize top to bottom. Most entries are
 * read-only vals, but a few are vars that any code can reassign, and every later reader then sees
 * the new text.
 */
package com.selvivia.forcesmodels

import androidx.compose.runtime.internal.StabilityInferred

/**
 *
 * Abstracted keys used when parsing content.
 *
 */
class Keys private constructor() {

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
             * The value starts with a space, so " Points" and "Points" are different strings and
             * only the spaced form equals pointsKey; trimming the compared text would stop it from
             * matching.
             */
            companion object {
                val pointsKey = " Points"
            }
        }

        /**
         *
         * Class containing keys for the various categories in the Adeptus Titanicus module.
         *
         */
        class Categories {
            /**
             * Category names are compared as exact, case-sensitive text, so "Knight", "Titan" and
             * "Maniple" each equal these keys only with this capitalization, and "titan" does not.
             */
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
            /**
             * Multi-word values keep their inner single spaces, as in "Ballistic Skill" or
             * "Servitor Clades". A field written "ballistic skill" or "Ballistic  Skill" with two
             * spaces is a different string and does not equal the key.
             */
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
                val damageKey = "Damage"
                val shortAccuracyKey = "Short Accuracy"
                val shortRangeKey = "Short Range"
                val longAccuracyKey = "Long Accuracy"
                val longRangeKey = "Long Range"
                val limitedKey = "Limited"
                val traitKey = "Trait"

                /**
                 * The text is the two-word "Disabled Roll", not just "Disabled"; code holding
                 * disabledKey compares against the whole phrase.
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
            /**
             * "Weapon" is the same text as the weapon profile key in several other groups below,
             * so the value by itself does not show which group a reference came from; the class
             * path does.
             */
            companion object {
                val engineKey = "Engine"
                val weaponKey = "Weapon"
            }
        }

        /**
         * Selection keys are lower case, while profile names are capitalized. "unit" here never
         * equals a profile named "Unit", because String equality in Kotlin is case-sensitive.
         */
        class Selections {
            companion object {
                val upgradeKey = "upgrade"
                val unitKey = "unit"
                val modelKey = "model"
            }
        }
    }

    class Warcry {

        /**
         * The points key here is "pts" with no leading space, unlike the spaced " Points" of the
         * group above; the two are different strings and cannot stand in for each other.
         */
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

        /**
         * Profile names are capitalized ("Model") while the selection key above is lower case
         * ("model"), so a selection key and a profile key never equal each other even though they
         * share letters.
         */
        class Profiles {
            companion object {
                val modelKey = "Model"
                val weaponKey = "Weapon"
                val damagePointsAllocatedKey = "Damage Points Allocated"
            }
        }

        /**
         * The property names do not always match their text: movementKey holds "Move", not
         * "Movement". Equality is checked against the text, so a field named "Movement" would not
         * match.
         */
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
                /**
                 * castingKey, channelledKey and durationKey each hold one capitalized word and are
                 * matched whole; "Casting Value" or any longer phrase is not equal to castingKey.
                 */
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

        /**
         * Some profile names include punctuation with spaces around it, such as " - " in
         * missileWeaponKey and " / " in walkerKey. "Weapon-Missile/Grenade" without those spaces
         * is therefore a different string.
         */
        class Profiles {
            companion object {
                val unitKey = "Unit"
                val weaponKey = "Weapon"
                val missileWeaponKey = "Weapon - Missile / Grenade"
                val armourKey = "Armour"
                val wargearKey = "Wargear"
                val vehicleKey = "Vehicle"
                val walkerKey = "Walker / Dread"
                val transportKey = "Transport"
                /**
                 * psychicLevelKey here holds "Unit Psychic Level", but the property of the same
                 * name in Characteristics below holds "Psychic Level". Which text a reference gets
                 * depends only on the enclosing class in its path.
                 */
                val psychicLevelKey = "Unit Psychic Level"
                val psychicPowersKey = "Unit Psychic Powers"
                val armyCommanderKey = "Army Commander"
            }
        }

        class Characteristics {
            companion object {
                /**
                 * Short codes are single upper-case letters, with leadership as "LD". A field
                 * written "Ld", as some groups below use, is not equal to this key.
                 */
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
                 * Each range key must be matched exactly as written: shortRangeKey has a
                 * lower-case "range" and longRangeKey a capital "Range".
                 */
                val shortRangeKey = "Short range"
                val longRangeKey = "Long Range"
                /**
                 * The value opens with a straight apostrophe before To and closes with a
                 * typographic right single quotation mark after Hit. Text typed with two straight
                 * apostrophes is therefore not equal to it, and the same holds for longToHitKey
                 * below.
                 */
                val shortToHitKey = "Short 'To Hit’"
                val longToHitKey = "Long 'To Hit’"
                /**
                 * weaponStrengthKey is the full word "Strength", while strengthKey above is the
                 * letter "S". The two never collide, so a weapon field and a model field can share
                 * one companion without ambiguity.
                 */
                val weaponStrengthKey = "Strength"
                val damageKey = "Damage"
                val saveModifierKey = "Save Modifier"
                val armourPenetrationKey = "Armour Penetration"
                val specialKey = "Special"
                val blastAreaKey = "Blast Area"
                val savingThrowKey = "Saving Throw"
                /**
                 * armourLocationKey, frontArmourKey and sideRearArmourKey are whole phrases.
                 * sideRearArmourKey contains a slash with no spaces, "Side/Rear Armour", and
                 * matches only in that form.
                 */
                val armourLocationKey = "Armour Location"
                val frontArmourKey = "Front Armour"
                val sideRearArmourKey = "Side/Rear Armour"
                val psychicLevelKey = "Psychic Level"
            }
        }
    }

    // Class used to store keys for querying the database(s)
    // Keys for the Bushido game subsection of the database
    @StabilityInferred(parameters = 1)
    internal class Bushido {
        /**
         * The enclosing group and all its nested classes are declared internal, so these keys are
         * visible only inside the same Kotlin module. Code in another module cannot refer to them,
         * unlike the public groups in the rest of Keys.
         */
        @StabilityInferred(parameters = 1)
        internal class Categories {
            /**
             * Card categories come in pairs that differ only in the first word, "Faction" or
             * "Ronin". Six card kinds (profile, theme, event, terrain, enhancement, equipment)
             * give twelve keys, and each must be matched whole.
             */
            companion object {
                // Cards Categories (by Faction):
                val factionProfileCardsKey = "Faction Profile Cards"
                val roninProfileCardsKey = "Ronin Profile Cards"
                val factionThemeCardsKey = "Faction Theme Cards"
                val roninThemeCardsKey = "Ronin Theme Cards"
                val factionEventCardsKey = "Faction Event Cards"
                val roninEventCardsKey = "Ronin Event Cards"
                val factionTerrainCardsKey = "Faction Terrain Cards"
                val roninTerrainCardsKey = "Ronin Terrain Cards"
                val factionEnhancementCardsKey = "Faction Enhancement Cards"
                val roninEnhancementCardsKey = "Ronin Enhancement Cards"
                val factionEquipmentCardsKey = "Faction Equipment Cards"
                val roninEquipmentCardsKey = "Ronin Equipment Cards"

                // Cards Categories (non-Faction):
                val communalCardsKey = "Communal Cards"

                // Cards Categories (Custom):
                val referenceCardsKey = "Reference Cards"

                // List Filters:
                val filtersKey = "Filters"

                // List Filters enum Entry Names that also serve as Keys:
                val uniqueKey = "Unique"
            }
        }

        /**
         * Boost and cap keys extend a base name, as in "Melee Pool" with "Melee Boost", or "Ki"
         * with "Ki Boost" and "Ki Cap". Under equality "Ki" matches only kiKey and never the
         * longer forms; only a prefix test would blur them.
         */
        @StabilityInferred(parameters = 1)
        internal class Characteristics {
            companion object {
                // Model Characteristics:
                val meleePoolKey = "Melee Pool"
                val meleeBoostKey = "Melee Boost"
                val rangedPoolKey = "Ranged Pool"
                val rangedBoostKey = "Ranged Boost"
                val moveKey = "Move"
                val moveBoostKey = "Move Boost"
                val kiKey = "Ki"
                val kiBoostKey = "Ki Boost"
                val kiCapKey = "Ki Cap"
                val woundsKey = "Wounds"
                val sizeAndBaseKey = "Size & Base"
                val traitsKey = "Traits"
                val typesKey = "Types"
                val meleeStrengthKey = "Melee Weapon Strength"
                val rangedStrengthKey = "Ranged Weapon Strength"
                val rangeBandsKey = "Range Bands"
                val specialsKey = "Specials"
                /**
                 * uniqueEffectsKey holds "Unique Effects", the same text as uniqueEffectsKey in
                 * Profiles below. The same string serves as both a characteristic name and a
                 * profile name, and the class path tells which one is meant.
                 */
                val uniqueEffectsKey = "Unique Effects"
                /**
                 * costKey "Cost" is a characteristic name. It is a different string from the "
                 * Rice" cost key in Costs below, which carries a leading space.
                 */
                val costKey = "Cost"

                // Card Characteristics:
                val timingKey = "Timing"
                val subjectKey = "Subject"
                val limitationKey = "Limitation"
                val descriptionKey = "Description"
                val nameKey = "Name"
                val kiFeatDescriptionKey = "Ki Feat Description"

                // Terrain Characteristics:
                val baseKey = "Base"
                val passageKey = "Passage"
                val visibilityKey = "Visibility"

                // Unit Characteristics:
                val sizeKey = "Size"
            }
        }

        @StabilityInferred(parameters = 1)
        internal class Profiles {
            /**
             * Several profile names add a qualifier in parentheses to a base name. "Special Card"
             * has four variants, so five keys start with it; a prefix test on specialCardKey would
             * match all five, while equality matches one. "Ki Feat" and "Ki Feat (Ranged Weapon)"
             * follow the same pattern.
             */
            companion object {
                // Single Profile Keys:
                val characterProfileKey = "Character Profile"
                val characterProfileAndTraitsKey = "Character Profile & Traits"
                val characterTraitsKey = "Character Traits"
                val characterTypesKey = "Character Types"
                val meleeWeaponKey = "Melee Weapon"
                val rangedWeaponKey = "Ranged Weapon"
                val kiFeatKey = "Ki Feat"
                val kiFeatRangedWeaponKey = "Ki Feat (Ranged Weapon)"
                val uniqueEffectsKey = "Unique Effects"
                /**
                 * ueMeleeWeaponKey uses the short form "UE", so it shares no prefix with
                 * uniqueEffectsKey's "Unique Effects" and a prefix test on one will not catch the
                 * other.
                 */
                val ueMeleeWeaponKey = "UE (Melee Weapon)"
                val specialCardKey = "Special Card"
                val specialCardTerrainKey = "Special Card (Terrain)"
                val specialCardKiFeatKey = "Special Card (Ki Feat)"
                val specialCardMeleeWeaponKey = "Special Card (Melee Weapon)"
                val specialCardRangedWeaponKey = "Special Card (Ranged Weapon)"

                // Optional Profile Keys:
                val escalationKey = "Escalation"
            }
        }

        @StabilityInferred(parameters = 1)
        internal class Selections {
            /**
             * The same three lower-case selection keys appear in most groups; each group keeps its
             * own copy, so changing one here does not change the others.
             */
            companion object {
                // Card Selection Keys:
                val modelKey = "model"
                val unitKey = "unit"
                val upgradeKey = "upgrade"
            }
        }

        @StabilityInferred(parameters = 1)
        internal class Costs {
            /**
             * The cost name begins with a space; " Rice" and "Rice" are different strings and only
             * the spaced form equals riceKey.
             */
            companion object {
                // Card Costs Keys:
                val riceKey = " Rice" // Represents Faction Economy
            }
        }
    }

    /**
     * Keys' own companion object declares no values; every key is reached through one of the
     * nested groups.
     */
    companion object {
        // Keys for the root of the database (i.e. no specific game)
    }

    class DropfleetCommander {

        /**
         * "Space Station" here is singular, while the category in Categories below is the plural
         * "Space Stations". The profile key and the category key therefore never equal each other.
         */
        class Profiles {

            companion object {
                /**
                 * Name for the Ship profile type.
                 */
                val shipKey = "Ship"

                /**
                 * Name for the Space Station profile type.
                 */
                val spaceStationKey = "Space Station"

                /**
                 * Name for the Weapon profile type.
                 */
                val weaponKey = "Weapon"

                /**
                 * Name for the Load profile type.
                 */
                val loadKey = "Load"

                /**
                 * Name for the Launch Asset profile type.
                 */
                val launchAssetKey = "Launch Asset"

                /**
                 * Name for the Admiral profile type.
                 */
                val admiralKey = "Admiral"

                /**
                 * Name for the Admiral Ability profile type.
                 */
                val admiralAbilityKey = "Admiral Ability"

                /**
                 * Name for the Feature profile type.
                 */
                val featureKey = "Feature"

                /**
                 * Name for the Structure profile type.
                 */
                val structureKey = "Structure"

                /**
                 * Name for the Objective profile type.
                 */
                val objectiveKey = "Objective"
            }
        }

        class Categories {

            /**
             * Five category values end in " Groups" (colossal, heavy, medium, light, payload). A
             * suffix test would match all five, while equality picks exactly one.
             */
            companion object {
                /**
                 * Name for the Configuration category.
                 */
                val configurationKey = "Configuration"

                /**
                 * Name for the Game category.
                 */
                val gameKey = "Game"

                /**
                 * Name for the Group category.
                 */
                val groupKey = "Group"

                /**
                 * Name for the Admirals category.
                 */
                val admiralsKey = "Admirals"

                /**
                 * Name for the Colossal groups category.
                 */
                val colossalGroupsKey = "Colossal Groups"

                /**
                 * Name for the Heavy groups category.
                 */
                val heavyGroupsKey = "Heavy Groups"

                /**
                 * Name for the Medium groups category.
                 */
                val mediumGroupsKey = "Medium Groups"

                /**
                 * Name for the Light groups category.
                 */
                val lightGroupsKey = "Light Groups"

                /**
                 * Name for the Payload groups category.
                 */
                val payloadGroupsKey = "Payload Groups"

                /**
                 * Name for the Space Stations category.
                 */
                val spaceStationsKey = "Space Stations"
            }
        }

        class Characteristics {

            /**
             * Most values are abbreviations, so the property name carries the meaning.
             * bulkheadSaveKey is "BS", the same text other groups use for a skill characteristic,
             * so it means bulkhead save only when reached through this class. ksRerollKey "KS
             * Re-roll" starts with killSaveKey's "KS" but is a different string.
             */
            companion object {
                /**
                 * Name for the thrust characteristic.
                 */
                val thrustKey = "Thrust"

                /**
                 * Name for the scan characteristic.
                 */
                val scanKey = "Scan"

                /**
                 * Name for the signature characteristic.
                 */
                val signatureKey = "Sig"

                /**
                 * Name for the hull capacity characteristic.
                 */
                val hullKey = "Hull"

                /**
                 * Name for the evasion save characteristic.
                 */
                val evasionSaveKey = "ES"

                /**
                 * Name for the kill save characteristic.
                 */
                val killSaveKey = "KS"

                /**
                 * Name for the bulkhead save characteristic.
                 */
                val bulkheadSaveKey = "BS"

                /**
                 * Name for the groups characteristic.
                 */
                val groupsKey = "G"

                /**
                 * Name for the special characteristic.
                 */
                val specialKey = "Special"

                /**
                 * Name for the arc characteristic.
                 */
                val arcKey = "Arc"

                /**
                 * Name for the attacks characteristic.
                 */
                val attacksKey = "Att"

                /**
                 * Name for the lock characteristic.
                 */
                val lockKey = "Lock"

                /**
                 * Name for the damage characteristic.
                 */
                val damageKey = "DMG"

                /**
                 * Name for the type characteristic.
                 */
                val typeKey = "Type"

                /**
                 * Name for the launch characteristic.
                 */
                val launchKey = "Launch"

                /**
                 * Name for the kill save re-roll characteristic.
                 */
                val ksRerollKey = "KS Re-roll"

                /**
                 * Name for the level characteristic.
                 */
                val levelKey = "Level"

                /**
                 * Name for the cost characteristic.
                 */
                val costKey = "Cost"

                /**
                 * Name for the effect characteristic.
                 */
                val effectKey = "Effect"
            }
        }

        /**
         * Points are keyed as "pts" with no leading space, unlike the spaced cost keys of some
         * other groups.
         */
        class Costs {

            companion object {
                /**
                 * Key for the point cost.
                 */
                val pointsKey = "pts"
            }
        }

        class Selections {

            /**
             * Lower-case selection keys, as in the other groups; they never equal capitalized
             * profile or category names.
             */
            companion object {
                /**
                 * Key for the unit selection.
                 */
                val unitKey = "unit"

                /**
                 * Key for the model selection.
                 */
                val modelKey = "model"

                /**
                 * Key for the upgrade selection.
                 */
                val upgradeKey = "upgrade"
            }
        }
    }

    class Mordheim {

        class Costs {

            /**
             * Cost names and cost type ids come in two pairs: goldCrownsKey " gc" goes with id
             * "points", and warbandRatingKey " Warband Rating" goes with id "wb-rating". Both
             * names start with a space and neither id does, so a name never equals its id.
             */
            companion object {
                /**
                 * Key for the gold Crowns cost.
                 */
                val goldCrownsKey = " gc"

                /**
                 * Key for the Warband Rating cost.
                 */
                val warbandRatingKey = " Warband Rating"

                /**
                 * Internal Id for the gold Crowns cost type.
                 */
                val goldCrownsTypeId = "points"

                /**
                 * Internal Id for the Warband Rating cost type.
                 */
                val warbandRatingTypeId = "wb-rating"
            }
        }

        class Selections {

            companion object {
                /**
                 * Key for the model selections.
                 */
                val modelKey = "model"

                /**
                 * Key for the unit selection.
                 */
                val unitKey = "unit"

                /**
                 * Key for the upgrade selections.
                 */
                val upgradeKey = "upgrade"
            }
        }

        class Profiles {

            /**
             * hthWeaponKeys and armorKeys reuse the single keys declared before them, which are
             * already set because the companion initializes properties top to bottom. Each set
             * then holds two spellings: contains("Armour") is true, contains("armour") is false,
             * and contains("H-t-h Weapon") is true.
             */
            companion object {
                /**
                 * Key for the Model profile.
                 */
                val modelKey = "Model"

                /**
                 * Key for the Ranged Weapon profile.
                 */
                val rangedWeaponKey = "Ranged Weapon"

                /**
                 * Key for the H-t-h Weapon profile.
                 */
                val hthWeaponKey = "HtH Weapon"

                /**
                 * Key for the Armor profile.
                 */
                val armorKey = "Armor"

                /**
                 * Key for the Magic profile.
                 */
                val magicKey = "Magic"

                /**
                 * All keys for H-t-h Weapon profiles.
                 */
                val hthWeaponKeys = setOf(hthWeaponKey, "H-t-h Weapon")

                /**
                 * All keys for Armor profiles.
                 */
                val armorKeys = setOf(armorKey, "Armour")
            }
        }

        class Characteristics {
            /**
             * armorSaveKeys follows the same pattern, holding "Armor Save" and "Armour Save".
             * strKey "Str" and strengthKey "S" are both present and differ, so a field named "Str"
             * matches only strKey.
             */
            companion object {

                /**
                 * Key for the Movement characteristic.
                 */
                val movementKey = "M"

                /**
                 * Key for the Weapon Skill characteristic.
                 */
                val weaponSkillKey = "WS"

                /**
                 * Key for the Ballistic Skill characteristic.
                 */
                val ballisticSkillKey = "BS"

                /**
                 * Key for the Strength characteristic.
                 */
                val strengthKey = "S"

                /**
                 * Key for the Toughness characteristic.
                 */
                val toughnessKey = "T"

                /**
                 * Key for the Wounds characteristic.
                 */
                val woundsKey = "W"

                /**
                 * Key for the Initiative characteristic.
                 */
                val initiativeKey = "I"

                /**
                 * Key for the Attacks characteristic.
                 */
                val attacksKey = "A"

                /**
                 * Key for the Leadership characteristic.
                 */
                val leadershipKey = "LD"

                /**
                 * Key for the Range characteristic.
                 */
                val rangeKey = "Range"

                /**
                 * Key for the Str characteristic.
                 */
                val strKey = "Str"

                /**
                 * Key for the Special characteristic.
                 */
                val specialKey = "Special"

                /**
                 * Key for the Armor Save characteristic.
                 */
                val armorSaveKey = "Armor Save"

                /**
                 * All keys for the Armor Save characteristic.
                 */
                val armorSaveKeys = setOf(armorSaveKey, "Armour Save")

                /**
                 * Key for the Difficulty characteristic.
                 */
                val difficultyKey = "Difficulty"

                /**
                 * Key for the Effect characteristic.
                 */
                val effectKey = "Effect"
            }
        }

        /**
         * Keys for categories.
         */
        class Categories {

            /**
             * Category names are matched whole; "Hired Swords" and "Dramatis Personae" include
             * inner spaces that must be kept.
             */
            companion object {
                val heroesKey = "Heroes"
                val henchmenKey = "Henchmen"
                val stashKey = "Stash"
                val hiredSwordsKey = "Hired Swords"
                val dramatisPersonaeKey = "Dramatis Personae"
            }
        }
    }

    // Key names used to look up entries, grouped by game system into nested classes.
    class TrenchCrusade {
        /**
         * "Unit" and "Weapon" are the same text as profile keys in other groups; "Battlekit" is a
         * single word with no space.
         */
        class Profiles {
            companion object {
                val unitKey = "Unit"
                val weaponKey = "Weapon"
                val battlekitKey = "Battlekit"
                val abilityKey = "Ability"
            }
        }

        /**
         * Selection keys are lower case, so they never equal the capitalized profile names above.
         */
        class Selections {
            companion object {
                val modelKey = "model"
                val upgradeKey = "upgrade"
            }
        }

        /**
         * Characteristic names are full words ("Movement", "Ranged", "Melee", "Armour") rather
         * than letter codes, so they are not equal to the one- or two-letter codes of other
         * groups.
         */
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

        /**
         * These cost names have no leading space, unlike several other groups' cost keys; "Glory
         * Points" keeps its inner space.
         */
        class Costs {
            companion object {
                val ducatsKey = "Ducats"
                val gloryPointsKey = "Glory Points"
            }
        }
    }

    class Starcraft {
        /**
         * Four rules profiles share the prefix "Rules (" and differ only by the phrase in
         * parentheses. Equality tells them apart; a prefix test on "Rules" would match all four.
         */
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

        /**
         * Values are short codes in mixed case, such as "Shd", "RoA" and "S.Die". The dot in
         * surgeDieKey is part of the text, so "SDie" would not match. surgeKey "Surge" and
         * surgeDieKey share no prefix.
         */
        class Characteristics {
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

        /**
         * Each cost name has a different number of leading spaces: one for minerals, two for gas,
         * three for core, four for elite, and five each for support and hero. Trimming would
         * change every match. In a plain lexicographic sort, more leading spaces come first, so "
         * Support" sorts before "    Elite" because a space is below "E".
         */
        class Costs {
            companion object {
                val mineralsKey = " Minerals"
                val gasKey = "  Gas"
                /**
                 * The two type ids are kept separate from the spaced display names above them and
                 * are compared as whole strings. They are not derived from the names.
                 */
                val mineralsTypeId = "5bcf-897a-a5c9-d0e8"
                val gasTypeId = "1719-6214-392e-e53f"
                val coreKey = "   Core"
                val eliteKey = "    Elite"
                val supportKey = "     Support"
                val heroKey = "     Hero"
            }
        }
    }

    class BattlefleetGothic {

        /**
         * Profile names here include "Upgrade" capitalized; it is not the same string as the
         * lower-case "upgrade" selection key used by other groups.
         */
        class Profiles {
            companion object {
                val armamentKey = "Armament"
                val unitKey = "Unit"
                val upgradeKey = "Upgrade"
            }
        }

        /**
         * crusierKey holds "Cruiser", and heavyCruiserKey holds "Heavy Cruiser", which ends with
         * that word. A contains or endsWith test on "Cruiser" would match both, while equality
         * matches one.
         */
        class Categories {
            companion object {
                val crusierKey = "Cruiser"
                val battleshipKey = "Battleship"
                val heavyCruiserKey = "Heavy Cruiser"
                val escortKey = "Escort"
            }
        }

        /**
         * Slash-joined names such as "Range/Speed" and "Firepower/Str" are single keys with no
         * spaces around the slash; each is compared whole, not split.
         */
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

        /**
         * Points use "pts" without a leading space.
         */
        class Costs {
            companion object {
                val pointsKey = "pts"
            }
        }
    }

    // Key-name constants for the BloodBowl, AeronauticaImperialis and KillTeam2e sections, each held in a nested class's companion object.
    class BloodBowl {

        /**
         * tvKeys lists three forms in this order: the spaced " TV" taken from tvKey, then "TV" and
         * "CTV". A List keeps that order, so a walk over it meets " TV" first. contains("TV") is
         * true, while contains(" CTV") is false.
         */
        class Costs {
            companion object {
                val tvKey = " TV"
                val tvKeys = listOf(tvKey, "TV", "CTV")
            }
        }

        /**
         * The player profile name is capitalized; it does not equal any lower-case selection key.
         */
        class Profiles {
            companion object {
                val playerKey = "Player"
            }
        }

        class Selections {
            companion object {
                val modelKey = "model"
                val upgradeKey = "upgrade"
            }
        }

        /**
         * Two-letter codes are upper case ("MA", "ST", "AG", "PA", "AV"); primaryKey, secondaryKey
         * and sppKey hold other text and are matched whole as well.
         */
        class Characteristics {
            companion object {
                val movementKey = "MA"
                val strengthKey = "ST"
                val agilityKey = "AG"
                val passingKey = "PA"
                val armourValueKey = "AV"
                val primaryKey = "Primary"
                val secondaryKey = "Secondary"
                val sppKey = "SPP"
            }
        }
    }

    class AeronauticaImperialis {

        class Costs {
            companion object {
                val pointsKey = "pts"
            }
        }

        /**
         * groundAssetKey here has the same text as groundAssetKey in Profiles below, so "Ground
         * Asset" equals both and only the class path tells a category from a profile.
         */
        class Categories {
            companion object {
                val bomberKey = "Bomber"
                val fighterKey = "Fighter"
                val groundAssetKey = "Ground Asset"
            }
        }

        /**
         * Upper-case names such as "SPECIAL" and "DMG" sit next to capitalized ones for ground
         * forces. specialKey "SPECIAL" and groundForcesSpecialNameKey "Special" differ only in
         * case, and String equality treats them as different, so each matches only its own
         * spelling.
         */
        class Characteristics {
            companion object {
                val ammoKey = "AMMO"
                val specialKey = "SPECIAL"
                val abilityKey = "Ability"
                val fireArcNameKey = "FIRE ARC"
                val FPRNameKey = "FPR"
                val damageNameKey = "DMG"
                val groundForcesDamageNameKey = "Damage"
                val groundForcesSpecialNameKey = "Special"
                val descriptionKey = "Description"
                val structureKey = "Structure"
                val transportKey = "Transport"
                val fuelKey = "Fuel"
                val throttleKey = "Throttle"
                val aceManeuversKey = "Ace Maneuvers"
                val handlingKey = "Handling"
                val minSpeedKey = "Min Speed"
                val maxSpeedKey = "Max Speed"
                val maxAltitudeKey = "Max Altitude"
            }
        }

        /**
         * weaponUpgradeKey holds plain "Weapon", not "Weapon Upgrade", so it equals the weapon
         * profile key of other groups. unitKey and groundAssetKey are separate profile names.
         */
        class Profiles {
            companion object {
                val unitKey = "Unit"
                val groundAssetKey = "Ground Asset"
                val abilitiesKey = "Abilities"
                val weaponUpgradeKey = "Weapon"
                val aircraftUpgradeKey = "Aircraft Upgrade"
                val aceAbilityKey = "Ace Ability"
            }
        }

        class Selections {
            companion object {
                val modelKey = "model"
                val unitKey = "unit"
                val upgradeKey = "upgrade"
            }
        }
    }

    class KillTeam2e {

        /**
         * The leader category is capitalized and matched whole.
         */
        class Categories {
            companion object {
                val leaderKey = "Leader"
            }
        }

        class Selections {
            companion object {
                val upgradeKey = "upgrade"
                val modelKey = "model"
                val unitKey = "unit"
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

        /**
         * The cost name begins with a space; " EP" and "EP" are different strings.
         */
        class Costs {
            companion object {
                val costsPointsNameKey = " EP"
            }
        }

        /**
         * criticalKitsKey is the single character "!". ballisticAndWeaponSkillKey is one key,
         * "WS/BS", not two, and it equals only the slash-joined text.
         */
        class Characteristics {
            companion object {
                val effectKey = "Effect"
                val abilityKey = "Ability"
                val uniqueActionKey = "Unique Action"
                val movementKey = "M"
                val actionPointLimitKey = "APL"
                val groupActivationKey = "GA"
                val defenceKey = "DF"
                val saveKey = "Save"
                val woundsKey = "W"
                val attacksKey = "A"
                val ballisticAndWeaponSkillKey = "WS/BS"
                val damageKey = "D"
                val specialRulesKey = "SR"
                val criticalKitsKey = "!"
            }
        }
    }

    // String key constants for the KillTeam 3e and Warhammer Age of Sigmar nested groups.
    class KillTeam3e {
        /**
         * The property names match the previous group, but several values differ: movement "Move",
         * wounds "Wounds", attacks "ATK", skill "HIT", damage "DMG". A reference gets whichever
         * text its class path selects.
         */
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
                /**
                 * rangeKey is declared var, so any code can assign a new string to it and every
                 * later reader of rangeKey sees that text; the other keys in this companion are
                 * read-only.
                 */
                var rangeKey = "WR"
                val  specialRulesKey = "SR"
                val criticalKitsKey ="!"
            }
        }
        /**
         * The same spaced " EP" cost name as the previous group, kept as a separate copy.
         */
        class Costs {
            companion object {
                val costsPointsNameKey = " EP"
            }
        }
        /**
         * The same profile names as the previous group; changing one copy does not affect the
         * other.
         */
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
                val upgradeKey = "upgrade"
                val modelKey = "model"
                val unitKey = "unit"
            }
        }
        class Categories {
            companion object {
                val leaderKey = "Leader"
            }
        }
    }
    class WarhammerAgeOfSigmar {
        /**
         * Capitalization is mixed: "ENDLESS SPELL" and "INCARNATE" are all upper case, while the
         * others start with one capital. Each matches only as written.
         */
        class Categories {
            companion object {
                val battlelineKey = "Battleline"
                val leaderKey = "Leader"
                val behemothKey = "Behemoth"
                val artilleryKey = "Artillery"
                val sceneryKey = "Scenery"
                val endlessSpellKey= "ENDLESS SPELL"
                val incarnateKey= "INCARNATE"
                val generalKey = "General"
            }
        }
        /**
         * Detail keys are whole phrases such as "Ability Details" and "Cast/Unbind"; the slash in
         * castsUnbindsKey has no spaces around it.
         */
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
        /**
         * incarnateKey here is "Incarnate", while Categories.incarnateKey above is "INCARNATE";
         * they differ only in case and are not equal. commandAbilityKey and battalionAbility hold
         * plural forms, "Command Abilities" and "Battalion Abilities".
         */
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
                val commandAbilityKey = "Command Abilities"
                val battalionOrganisationKey= "Battalion Organisation"
                val battalionAbility = "Battalion Abilities"
            }
        }
        /**
         * subfactionSelectionNames holds two entries, "Allegiance" and "Allegiance: The Ossiarch
         * Empire". Under equality the first does not match the second; only a prefix test would.
         */
        class Selections {
            companion object {
                val modelKey = "model"
                val unitKey = "unit"
                val upgradeKey = "upgrade"
                val spellLoreName = "Spell Lore"
                val prayerLoreName = "Prayer Lore"
                val manifestationLoreName = "Manifestation Lore"
                val subfactionSelectionNames = listOf<String>("Allegiance","Allegiance: The Ossiarch Empire")
            }
        }
    }

    class WarhammerAgeOfSigmar4e {
        /**
         * destinyPointsTypeId is a const val, so its text is inlined into each place that uses it
         * at compile time; changing it requires recompiling those users. It is an id compared as a
         * whole string.
         */
        class Costs {
            companion object {
                val pointsKey: String = "pts"
                const val destinyPointsTypeId: String = "bc33-05f5-8d3f-af43"
            }
        }

        /**
         * Combat codes are short mixed-case forms ("Atk", "Hit", "Wnd", "Rnd", "Dmg", "Rng"),
         * different from the full words of the previous group. healthKey replaces that group's
         * woundsKey.
         */
        class Characteristics {
            companion object {
                /**
                 * controlKey is declared var, so any code can reassign it and every later reader
                 * sees the new text; the other characteristic keys here are read-only.
                 */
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

        /**
         * spellAbility and abilitySpellKey hold the same text, "Ability (Spell)", so either
         * reference matches the same profile. commandAbility "Ability (Command)" and
         * commandAbilityKey "Command Abilities" are different strings despite similar names, and
         * weaponKey holds "Melee Weapon".
         */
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

        /**
         * Most category names are all upper case ("HERO", "MONSTER", "WIZARD"), while
         * battlelineKey, artilleryKey and generalKey start with one capital. "Hero" therefore does
         * not equal heroKey.
         */
        class Categories {
            companion object {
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

        /**
         * subfactionSelectionNames has the same two entries as the previous group; it is written
         * with named types and a multi-line listOf, but the contents and order are the same.
         */
        class Selections {
            companion object {
                val modelKey: String = "model"
                val unitKey: String = "unit"
                val upgradeKey: String = "upgrade"
                val battleFormationName: String = "Battle Formation"
                val spellLoreName: String = "Spell Lore"
                val prayerLoreName: String = "Prayer Lore"
                val manifestationLoreName: String = "Manifestation Lore"
                val subfactionSelectionNames: List<String> = listOf(
                    "Allegiance",
                    "Allegiance: The Ossiarch Empire"
                )
            }
        }
    }

    class Warhammer40k9e{

        /**
         * Profile names carry "TypeKey" or "Key" suffixes in code, but the values are plain names
         * such as "Unit" and "Wound Track".
         */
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

        /**
         * relicName and warlordTraitName are lower case like the selection keys.
         * subfactionSelectionNames has 18 entries. The asterisks in "**Chapter Selector**" are
         * part of the text, so "Chapter Selector" alone is not in the list.
         */
        class Selections{
            companion object {
                val modelKey = "model"
                val unitKey = "unit"
                val upgradeKey = "upgrade"
                val relicName = "relic"
                val warlordTraitName = "warlord trait"
                val subfactionSelectionNames = listOf("Subfaction", "Cult Creed", "Dynasty Choice",
                    "Regimental Doctrine", "Legion", "Cults of the Legion", "**Chapter Selector**",
                    "Craftworld Selection", "Saedath Characterisation", "Chaos Allegiance",
                    "Order Convictions", "Questor Allegiance", "Clan Kultur / Specialist Mobs",
                    "Sept Choice", "Hive Fleet", "Plague Company", "Forge World Choice", "League")
            }
        }

        /**
         * Leadership is "Ld" here, while the earlier group uses "LD"; case decides which one a
         * field equals.
         */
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

        /**
         * Category names are matched whole, including inner spaces and the lower-case "of" in
         * "Lord of War".
         */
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

        /**
         * commandPointsKey "CP" and pointsKey "pts" have no leading space, while powerKey " PL"
         * does, so each must be matched with its own spacing.
         */
        class Costs{
            companion object {
                val commandPointsKey = "CP"
                val pointsKey = "pts"
                val powerKey = " PL"
            }
        }
    }

    class Warhammer40k4e {

        class Profiles {

            companion object {

                /**
                 * unitProfileTypeKey is read by the list below, so it must stay declared above it;
                 * the companion initializes properties in declaration order.
                 */
                val unitProfileTypeKey = "Unit"

                /**
                 * statProfileTypeKeys holds seven names in this order: "Unit" (from
                 * unitProfileTypeKey), then vehicle, walker, flyer, super-heavy walker, building
                 * and "Fortification/Terrain". A List allows a walk in that order, and contains
                 * works on the exact text.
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

                val modelKey = "model"
                val unitKey = "unit"
                val upgradeKey = "upgrade"
                val relicName = "relic"
                val warlordTraitName = "warlord trait"

                /**
                 * The list is empty, so contains on it returns false for any name and a loop over
                 * it runs zero times.
                 */
                val subfactionSelectionNames = listOf<String>()

            }

        }

        class Characteristics {

            companion object {

                /**
                 * unitTypeKey "Unit Type" and vehicleTypeKey "Type" are different strings, so a
                 * field named "Type" matches vehicleTypeKey but not unitTypeKey.
                 */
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
                 * vehicleTypeKey has the same text as typeKey below; both equal "Type", so the
                 * text alone does not tell a vehicle type from any other type field.
                 */
                val vehicleTypeKey = "Type"

                val hullPointsKey = "HP"

                val rangeKey = "Range"

                /**
                 * weaponStrengthKey "Strength" and strengthKey "S" never collide; rangeKey and
                 * armourPenetrationKey sit beside it for weapon fields.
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

        /**
         * The same category names as the previous group, kept as a separate copy here.
         */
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

                val flyerKey = "Flyer"

                val fortificationCategoryKey = "Fortification"

            }

        }

        class Costs {

            companion object {

                /**
                 * pointsKey is "Points", capitalized and without a leading space, unlike the "pts"
                 * of other groups.
                 */
                val pointsKey = "Points"

                /**
                 * The underscores are part of the text, so "pl" or "PL" alone is not equal to
                 * powerKey; commandPointsKey below follows the same pattern.
                 */
                val powerKey = "__pl__"

                val commandPointsKey = "__cp__"

            }

        }

    }

    // <summary>
    // A simple static class containing common key field names
    // </summary>
    // Each value is the literal field text to match, so case, spaces and punctuation all count.
    class Warhammer40k10e
    {
        // rangedWeaponsKey and meleeWeaponsKey hold plural forms, which are not equal to the
        // singular "Ranged Weapon" and "Melee Weapon" keys of other groups.
        class Profiles
        {
            companion object
            {
                val unitProfileTypeKey = "Unit"
                val weaponProfileTypeKey = "Weapon"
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

                val modelKey = "model"
                val unitKey = "unit"
                val upgradeKey = "upgrade"
                val relicName = "relic"
                val warlordTraitName = "warlord trait"

                // battleSizeSelectionName "Battle Size" is capitalized, unlike the lower-case
                // selection keys above.
                val battleSizeSelectionName = "Battle Size"
                // The same 18 names, in the same order, as the earlier list of this name. The
                // trailing comma after the last entry is allowed by Kotlin and adds no element.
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
                // Save is "SV" here in upper case, and objectiveControlKey "OC" sits with the
                // other short codes.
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
                // mountedCategoryKey and mountedKey both hold "Mounted", so either reference
                // equals the same name. The property name batttlelineKey is spelled with three t's
                // and must be referenced exactly that way, while its value is "Battleline".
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
                // grenadesKey and smokeKey are declared var, so any code can reassign them and
                // every later reader sees the new text; the rest of this companion is read-only.
                var grenadesKey = "Grenades"
                val explosivesKey = "Explosives"
                var smokeKey = "Smoke"
                val characterKey = "Character"
                val batttlelineKey = "Battleline"
                val infantryKey = "Infantry"
                val vehicleKey = "Vehicle"
                val mountedKey = "Mounted"
                val monsterKey = "Monster"
                val beastKey = "Beast"
            }
        }

        class Costs
        {
            companion object
            {
                // The same cost names as the earlier group, including the leading space in
                // powerKey.
                val commandPointsKey = "CP"
                val pointsKey = "pts"
                val powerKey = " PL"
            }
        }
    }

    class Warhammer40k11e
    {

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

                // Save is "Sv" here, not the "SV" of the previous group; invulnerableSaveKey
                // "InSv" is a separate string that contains neither as a whole.
                val saveKey = "Sv"
                val invulnerableSaveKey = "InSv"
            }
        }
    }

    class WarhammerArmiesProject {
        class Profiles {
            companion object {
                /**
                 * unitKey "Unit" and modelKey "Model" are separate profile names; the capital
                 * letter keeps modelKey distinct from the lower-case selection key.
                 */
                val unitKey = "Unit"
                val modelKey = "Model"
                val weaponProfileTypeKey = "Weapon"
                val abilitiesTypeKey = "Abilities"
                val abilityKey = "Ability"
                val wizardKey = "Wizard"
                val spellKey = "Spell"
            }
        }

        class Selections {
            companion object {
                val modelKey = "model"
                val unitKey = "unit"
                val upgradeKey = "upgrade"

                /**
                 * generalKey "General" is capitalized, unlike the lower-case selection keys above
                 * it.
                 */
                val generalKey = "General"
            }
        }

        class Characteristics {
            companion object {
                // these are for profile characteristics
                val movementKey = "M"
                val weaponSkillKey = "WS"
                val ballisticSkillKey = "BS"
                val strengthKey = "S"
                val toughnessKey = "T"
                val woundsKey = "W"
                val attacksKey = "A"
                val leadershipKey = "LD"
                val rangeKey = "Range"
                val initiativeKey = "I"
                val typeKey = "Type"
                val specialRulesKey = "Special Rules"
                val castingValueKey = "Casting Value"
                val spellLevelKey = "Spell Level"
                val detailsKey = "Details"
                val wizardLevelKey = "Wizard Level"
            }
        }

        class Categories {
            companion object {
                // no shared category keys
            }
        }

        class Costs {
            companion object {
                /**
                 * powerKey keeps its leading space, while commandPointsKey and pointsKey do not.
                 */
                val commandPointsKey = "CP"
                val pointsKey = "pts"
                val powerKey = " PL"
            }
        }
    }

    class WarhammerTheHorusHeresy {
        class Profiles {
            companion object {
                /**
                 * vehicleProfileTypeKey "Vehicle" is a separate profile name from
                 * unitProfileTypeKey, and psychicWeaponKey is separate from psychicPowerKey.
                 */
                val unitProfileTypeKey = "Unit"
                val vehicleProfileTypeKey = "Vehicle"
                val weaponProfileTypeKey = "Weapon"
                val abilitiesTypeKey = "Abilities"
                val woundsTrackKey = "Wound Track"
                val abilityKey = "Ability"
                val transportTypeKey = "Transport"
                val psykerKey = "Psyker"
                val psychicPowerKey = "Psychic Power"
                val psychicWeaponKey = "Psychic Weapon"
            }
        }

        class Selections {
            companion object {
                /**
                 * warlordKey "Warlord" is capitalized, while relicKey and warlordTraitKey are
                 * lower case, so "warlord" matches none of them exactly.
                 */
                val warlordKey = "Warlord"
                val modelKey = "model"
                val unitKey = "unit"
                val upgradeKey = "upgrade"
                val relicKey = "relic"
                val warlordTraitKey = "warlord trait"
            }
        }

        class Characteristics {
            companion object {
                // these are for profile characteristics
                val movementKey = "Move"
                val weaponSkillKey = "WS"
                val ballisticSkillKey = "BS"
                val strengthKey = "S"
                val weaponStrengthKey = "Strength"
                val toughnessKey = "T"
                val woundsKey = "W"
                val attacksKey = "A"
                val initiativeKey = "I"
                val leadershipKey = "Ld"
                val saveKey = "Save"
                val rangeKey = "Range"
                val armourPenetrationKey = "AP"
                val typeKey = "Type"
                val abilitiesKey = "Abilities"
                /**
                 * Vehicle armour keys are single words ("Front", "Side", "Rear"), and
                 * hullPointsKey is "HP".
                 */
                val frontKey = "Front"
                val sideKey = "Side"
                val rearKey = "Rear"
                val hullPointsKey = "HP"
                val transportCapacityKey = "Transport Capacity"
            }
        }

        class Categories {
            companion object {
                val HQCategoryKey = "HQ"
                val elitesCategoryKey = "Elites"
                val fastAttackCategoryKey = "Fast Attack"
                val heavySupportCategoryKey = "Heavy Support"
                val lordOfWarCategoryKey = "Lord of War"
                val troopsCategoryKey = "Troops"
                val fortificationCategoryKey = "Fortification"
            }
        }

        class Costs {
            companion object {
                val commandPointsKey = "CP"
                /**
                 * pointsKey "Pts" starts with a capital letter, so it is not equal to the "pts"
                 * used by other groups.
                 */
                val pointsKey = "Pts"
            }
        }
    }

    class WarhammerTheHorusHeresy3rd {
        class Profiles {
            companion object {
                val profileTypeKey: String = "Profile"
                val traitsTypeKey: String = "Traits"
                val reactionTypeKey: String = "Reaction"
                /**
                 * The colon is part of gambitTypeKey's text, so "Gambit" without it is not equal.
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
                 * titanTypeKeys and ordinatusTypeKeys read the keys declared above them and must
                 * stay below those declarations. They hold four entries (head, carapace, arms,
                 * legs) and two entries (carriage, gun).
                 */
                val titanTypeKeys: List<String> = listOf(titanHeadTypeKey, titanCarapaceTypeKey, titanArmsTypeKey, titanLegsTypeKey)
                val ordinatusTypeKeys: List<String> = listOf(ordinatusCarriageTypeKey, ordinatusGunTypeKey)
            }
        }

        class Characteristics {
            companion object {
                val typeKey: String = "Type"
                val unitTypeKey: String = "Unit Type"
                /**
                 * Several property names share one value: movementKey and vehicleMovementKey are
                 * both "M", ballisticSkillKey and vehicleBallisticSkillKey are both "BS",
                 * rangedAPKey and meleeAPKey are both "AP", and damageKey and meleeDamageKey are
                 * both "D". The text alone does not tell these pairs apart.
                 */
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
                val traitsKey: String = "Traits"
                val initiativeModifierKey: String = "IM"
                val attackModifierKey: String = "AM"
                val strengthModifierKey: String = "SM"
                val meleeAPKey: String = "AP"
                val meleeDamageKey: String = "D"
                val vehicleMovementKey: String = "M"
                val vehicleBallisticSkillKey: String = "BS"
                val frontArmourKey: String = "Front Armour"
                val sideArmourKey: String = "Side Armour"
                val rearArmourKey: String = "Rear Armour"
                val hullPointsKey: String = "HP"
                val transportCapacityKey: String = "Transport Capacity"
										/**
										 * Knight armour keys are the short "Front" and "Rear",
										 * which differ from frontArmourKey "Front Armour" and
										 * rearArmourKey "Rear Armour".
										 */
										val knightFrontArmourKey: String = "Front"
										val knightRearArmourKey: String = "Rear"
										/**
										 * The two-entry lists accept a long and a short form;
										 * contains("Primary") and contains("Exposed Armour") are
										 * both true.
										 */
										val primaryArmourKeys: List<String> = listOf("Primary Armour", "Primary")
										val exposedArmourKeys: List<String> = listOf("Exposed Armour", "Exposed")
										/**
										 * sectionTransportKeys reads transportCapacityKey from
										 * above, so it holds "Transport Capacity" then
										 * "Transport"; that key must stay declared before it.
										 */
										val sectionTransportKeys: List<String> = listOf(transportCapacityKey, "Transport")
										val fortificationArmourKey: String = "Armour"
            }
        }

        class Categories {
            companion object {
                /**
                 * Category names are matched whole; "War-engine" keeps its hyphen and lower-case
                 * "e".
                 */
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
                /**
                 * The parentheses are part of the text, so "Point(s)" equals neither "Points" nor
                 * "Point".
                 */
                val pointsKey: String = "Point(s)"
            }
        }
				
    }

    class WarhammerLegionsImperialis
    {
        class Profiles
        {
            companion object{
                /**
                 * Three profile type names, each compared as a whole string.
                 */
                val detachmentProfileTypeKey = "Detachment"

                val weaponProfileTypeKey = "Weapon"

                val specialRulesTypeKey = "Special Rules"
            }
        }

        class Characteristics
        {
            companion object{
                /**
                 * Save is "Sv" and the combat value is "CAF"; each matches only with this case.
                 */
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
                 * The escaped code points before "points" are part of the value, so plain "points"
                 * does not equal pointsKey; a comparison needs the same leading characters in the
                 * same order.
                 */
                val pointsKey = "\u200F\u200F\u200E\u200Fpoints"

                /**
                 * breakPointKey is plain text with no leading characters, unlike the other two
                 * keys in this companion.
                 */
                val breakPointKey = "Break Point"

                /**
                 * This transportKey begins with escaped code points and is not equal to the plain
                 * "Transport" held by Categories.transportKey below; the two same-named keys
                 * cannot be swapped.
                 */
                val transportKey = "\u200F\u200F\u200ETransport"
            }
        }

        class Categories
        {
            companion object{
                /**
                 * Category names are matched whole with one leading capital; "Air Support" and
                 * "Battle Tank" keep their inner space.
                 */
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
                /**
                 * Lower-case selection keys, as in the other groups.
                 */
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
                /**
                 * powerKey holds "Magical Power", so the property name is shorter than the text it
                 * is compared against.
                 */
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
                 * warbandKey "Warband" is capitalized, unlike modelKey and upgradeKey.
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
                 * The value is spelled "Defense", while defenceKey in the next group holds
                 * "Defence"; each matches only its own spelling.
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
            companion object{

            }
        }

        class Costs
        {
            companion object{
                /**
                 * The value begins with a space; " Points" and "Points" are different strings.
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
                /**
                 * rangedWeaponKey and shootingWeaponKey are separate profile names, and
                 * modelCountsKey "Model Counts" is a whole phrase.
                 */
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
                /**
                 * Stat names carry the word "Value", such as "Move Value" and "Fight Value", so
                 * they are not equal to the single-word names of the previous group. attackKey
                 * holds the plural "Attacks".
                 */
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
                 * The value begins with a space, like the previous group's points key.
                 */
                val pointsKey = " Points"
            }
        }
    }

    // Nested key-name holders for the Warhammer: The Old World data: profiles, selections,
    // characteristics, categories and costs.
    class WarhammerTheOldWorld {

        /**
         * "Base" here is a profile name, while baseSizeKey in Characteristics holds "Base Size";
         * the two are not equal.
         */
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

            companion object {
                /**
                 * mountKey "mount" is lower case like the other selection keys here.
                 */
                val modelKey = "model"
                val unitKey = "unit"
                val upgradeKey = "upgrade"
                val mountKey = "mount"
            }
        }

        class Characteristics {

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
                /**
                 * rangeKey is the letter "R" for weapon fields, while spellRangeKey holds "Range";
                 * the two never collide.
                 */
                val rangeKey = "R"
                val armourPiercingKey = "AP"
                val specialRulesKey = "Special Rules"
                val notesKey = "Notes"
                val descriptionKey = "Description"
                val numberKey = "Number"
                val typeKey = "Type"
                val castingValueKey = "Casting Value"
                val spellRangeKey = "Range"
                val effectKey = "Effect"
            }
        }

        class Categories {

            companion object {
                /**
                 * bsbKey holds the full phrase "Battle Standard Bearer", not the short form of its
                 * name. Troop-type categories such as "Light Infantry" and "Heavy Infantry" share
                 * the word "Infantry", so only equality picks out exactly one.
                 */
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
                val bsbKey = "Battle Standard Bearer"
            }
        }

        class Costs {

            companion object {
                /**
                 * Points are keyed as "pts" with no leading space.
                 */
                val pointsKey = "pts"
            }
        }
    }
}
