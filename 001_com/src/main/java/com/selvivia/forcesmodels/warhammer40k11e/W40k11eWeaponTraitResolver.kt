/*
 * Maps a weapon trait keyword to its rules text by trying three sources in a fixed order and
 * returning the first non-null answer. A per-list dictionary is consulted first through the 10e
 * resolver, then this object's own table, then the 10e resolver's hardcoded table, so an 11e entry
 * here wins over 10e text for the same keyword. The local table lowercases the keyword, treats any
 * keyword containing "anti-" as the parametric anti rule, and strips parameters, brackets and
 * trailing numbers or dice so that variants such as "Sustained Hits 2" share one entry. The
 * descriptions are constant strings with double-asterisk bold markers around trait names, and the
 * object holds no mutable state.
 */
package com.selvivia.forcesmodels.warhammer40k11e

import com.selvivia.forcesmodels.warhammer40k10e.W40k10eWeaponTraitResolver

/**
 * Resolves Warhammer 40,000 11th Edition weapon trait descriptions.
 * Falls back to [W40k10eWeaponTraitResolver] for keywords without an 11th edition description.
 */
object W40k11eWeaponTraitResolver {

    /**
     * Returns a description for a weapon trait keyword.
     * Checks a per-list dictionary first, then 11e hardcoded values, then delegates to 10e.
     */
    fun resolve(keyword: String, traitDictionary: Map<String, String> = emptyMap()): String? {
        // A dictionary match takes priority over both hardcoded tables, and this lookup receives
        // the keyword in its original casing, before the lowercasing below.
        W40k10eWeaponTraitResolver.resolveFromDictionary(keyword, traitDictionary)?.let { return it }
        // Lowercasing makes the table matching case-insensitive: "Lethal Hits", "LETHAL HITS" and
        // "lethal hits" all reach the same branch of hardcodedValue.
        val normalized = keyword.lowercase()
        // The 11e table runs before the 10e one, so a keyword known to both gets the 11e text;
        // null here only means no 11e entry matched, and resolution continues.
        hardcodedValue(normalized)?.let { return it }
        // The fallback receives the lowercased keyword but not the stripping done in
        // hardcodedValue, so the 10e table sees values such as "melta 2" still attached. A null
        // from this call is the final result of resolve, meaning no source knew the keyword.
        return W40k10eWeaponTraitResolver.hardcodedValue(normalized)
    }

    /**
     * Expects an already lowercased keyword. The anti test runs before any stripping and matches
     * "anti-" anywhere in the string, so "anti-vehicle 4+" returns ANTI even though the
     * trailing-number pattern would not remove "4+". Returns null when nothing matches, which lets
     * resolve fall through to 10e.
     */
    private fun hardcodedValue(normalized: String): String? {
        // Parametric: ANTI-X Y+
        if (normalized.contains("anti-")) return ANTI

        // Strip parameter, parenthetical and trailing value or dice notation
        val base = normalized
            .replace(Regex(":.*$"), "").trim()
            .replace(Regex("\\s*\\(.*?\\)"), "")
            .replace(Regex("\\s+d?\\d+$"), "")

        // Matching is on the stripped base, cut in this order: colon suffix, then bracketed text,
        // then a trailing number or dice value. Examples: "rapid fire 2" loses " 2" and becomes
        // "rapid fire"; "sustained hits d3" loses " d3"; "extra attacks: x" is cut at the colon;
        // "heavy (x)" loses " (x)". Space and hyphen spellings of close quarters and twin linked
        // map to the same text.
        return when (base) {
            "assault"              -> ASSAULT
            "blast"                -> BLAST
            "cleave"               -> CLEAVE
            "close quarters"       -> CLOSE_QUARTERS
            "close-quarters"       -> CLOSE_QUARTERS
            "devastating wounds"   -> DEVASTATING_WOUNDS
            "extra attacks"        -> EXTRA_ATTACKS
            "hazardous"            -> HAZARDOUS
            "heavy"                -> HEAVY
            "ignores cover"        -> IGNORES_COVER
            "indirect fire"        -> INDIRECT_FIRE
            "lance"                -> LANCE
            "lethal hits"          -> LETHAL_HITS
            "melta"                -> MELTA
            "one shot"             -> ONE_SHOT
            "pistol"               -> PISTOL
            "precision"            -> PRECISION
            "psychic"              -> PSYCHIC
            "rapid fire"           -> RAPID_FIRE
            "sustained hits"       -> SUSTAINED_HITS
            "torrent"              -> TORRENT
            "twin linked"          -> TWIN_LINKED
            "twin-linked"          -> TWIN_LINKED
            else                   -> null
        }
    }

    /**
     * One text serves every anti keyword whatever X and Y are, because hardcodedValue matches the
     * "anti-" substring rather than an exact word.
     */
    private const val ANTI =
        "Certain weapons are the bane of particular foes. This ability always takes the form " +
        "**[ANTI-X Y+]**. Each time an attack is made with an **[ANTI]** weapon, if the target " +
        "unit has the keyword denoted by X, an unmodified wound roll of Y+ is a critical wound. " +
        "Example: An attack made with an **[ANTI-VEHICLE 4+]** weapon against a VEHICLE unit " +
        "will result in a critical wound on an unmodified wound roll of 4+, while an attack made " +
        "with an **[ANTI-PSYKER 2+]** weapon against a PSYKER unit will result in a critical " +
        "wound on an unmodified wound roll of 2+."

    /**
     * Returned for "assault"; section references such as 10.05 are kept as plain text inside the
     * string.
     */
    private const val ASSAULT =
        "Folding stocks, shortened barrels or lightweight construction enable some weapons to be " +
        "easily fired on the move. Units containing one or more models with an **[ASSAULT]** " +
        "weapon can shoot using assault shooting (10.05)."

    /**
     * Serves both "blast" and "blast 2" style keywords, since the trailing number is stripped
     * first. The example in the text: 12 models / 5 = 2 (rounded down), times X = 2 gives 4 extra
     * dice, plus A 3 makes 7.
     */
    private const val BLAST =
        "High-explosive rounds can fell several warriors in a single blast, but firing them too " +
        "close to comrades is unwise. Each time you gather attack dice for a **[BLAST]** " +
        "weapon, add one additional attack dice for every five models that were in the target " +
        "unit in the Select Targets step (rounding down). If this ability takes the form " +
        "**[BLAST X]**, each time you gather attack dice for such a weapon, add X additional " +
        "attack dice for every five models that were in the target unit in the Select Targets " +
        "step (rounding down) instead. Example: If a **[BLAST 2]** weapon with an A " +
        "characteristic of 3 targets a unit containing 12 models, you would gather four " +
        "additional attack dice for that weapon (for a total of seven for that weapon)."

    /**
     * Same arithmetic as BLAST, with a single-target condition: 16 models / 5 = 3 rounded down,
     * times X = 1 gives 3 extra dice, plus A 3 makes 6.
     */
    private const val CLEAVE =
        "With sufficient might or skill, warriors may sweep blades or talons through their foes " +
        "in long lethal arcs. This ability always takes the form **[CLEAVE X]**. Each time you " +
        "gather attack dice for a **[CLEAVE]** weapon, if you only selected one target for all " +
        "of that weapon's attacks, add X additional attack dice for every five models that were " +
        "in the target unit in the Select Targets step (rounding down). Example: If a " +
        "**[CLEAVE 1]** weapon with an A characteristic of 3 targets one unit containing 16 " +
        "models, you would gather three additional attack dice for that weapon (for a total of " +
        "six for that weapon)."

    /**
     * Reached from both the "close quarters" and "close-quarters" spellings in hardcodedValue.
     */
    private const val CLOSE_QUARTERS =
        "Weapons designed for close-quarters fighting can be wielded effectively even in the " +
        "press of melee combat. Units containing one or more models with a **[CLOSE-QUARTERS]** " +
        "weapon can shoot using close-quarters shooting (10.06). When using another shooting " +
        "type, for each model in that unit (excluding MONSTER / VEHICLE models), you can only " +
        "select one of the following to make attacks with: One or more of its " +
        "**[CLOSE-QUARTERS]** weapons. One or more of its other ranged weapons."

    /**
     * Matched only on the base "devastating wounds"; the LETHAL_HITS and PRECISION texts refer to
     * this trait by name.
     */
    private const val DEVASTATING_WOUNDS =
        "The most potent weapons strike with such power that they make a mockery of armour and " +
        "can cleave through several foes. Each time an attack made with a **[DEVASTATING WOUNDS]** " +
        "weapon results in a critical wound, the attack sequence for that attack ends and the " +
        "target unit suffers a number of mortal wounds equal to the D characteristic of that " +
        "weapon. These are inflicted after resolving any normal damage inflicted by those " +
        "attacks. Mortal wounds inflicted by **[DEVASTATING WOUNDS]** weapons can damage a " +
        "maximum of one model for each critical wound; any remaining mortal wounds inflicted by " +
        "that attack are lost. Example: An attack made with a **[DEVASTATING WOUNDS]** weapon " +
        "with a D characteristic of 3 results in a critical wound against an Intercessor Squad, " +
        "so inflicts 3 mortal wounds. The first 2 mortal wounds are sufficient to destroy 1 " +
        "Intercessor model, so the remaining mortal wound is lost."

    /**
     * Keywords with a colon-suffixed detail, such as "extra attacks: x", still reach this text
     * because everything from the colon onward is dropped before matching.
     */
    private const val EXTRA_ATTACKS =
        "Some warriors ride to battle atop trusty mounts that gore and trample nearby foes. " +
        "Others wield combat weapons that deliver a frenzy of additional blows. Each time a unit " +
        "containing one or more models with an **[EXTRA ATTACKS]** weapon fights, those models " +
        "will make attacks with those weapons in addition to any others. In the Select Weapons " +
        "step (04.01), for each of those models, you must select: All of that model's " +
        "**[EXTRA ATTACKS]** weapons. One of that model's other melee weapons, if possible."

    /**
     * A bare keyword; "hazardous" followed by a trailing number would still match after stripping.
     */
    private const val HAZARDOUS =
        "Weapons powered by unstable and dangerous energy sources pose a substantial risk to the " +
        "wielder and those that stand beside them. Each time a unit is selected to shoot or " +
        "selected to fight, after that unit has resolved all of its attacks, make a number of " +
        "hazard rolls (06.03) for that unit equal to the number of **[HAZARDOUS]** weapons you " +
        "selected in the Select Weapons step."

    /**
     * The escaped quote produces an inch mark in the returned text, giving 3" for the movement
     * limit.
     */
    private const val HEAVY =
        "Heavy weapons are amongst the biggest guns on the battlefield, but require bracing to " +
        "fire at full effect. In your Shooting phase, each time an attack is made with a " +
        "**[HEAVY]** weapon, add 1 to the hit roll if all of the following apply to the " +
        "attacking unit: That unit is unengaged. That unit was not set up on the battlefield " +
        "this turn. No model in that unit has moved more than 3\" this turn."

    /**
     * Matched on "ignores cover" with a space; section 13.08 is cited inline as plain text.
     */
    private const val IGNORES_COVER =
        "Some weapons are designed to root enemy formations out of entrenched positions. Each " +
        "time an attack is made with an **[IGNORES COVER]** weapon, the target cannot have the " +
        "benefit of cover against that attack (13.08), including from rules that give a model " +
        "or unit the benefit of cover (e.g. Stealth)."

    /**
     * TORRENT's text names this trait as one that torrent weapons cannot have.
     */
    private const val INDIRECT_FIRE =
        "Indirect fire weapons launch munitions over or around intervening obstacles - nowhere " +
        "is safe from their fury. Units containing one or more models with an " +
        "**[INDIRECT FIRE]** weapon can shoot using indirect shooting (10.07)."

    /**
     * Matched on the base "lance"; any trailing number is removed before comparison.
     */
    private const val LANCE =
        "With the momentum of a warrior at full-tilt, lance weapons are deadly on the charge. " +
        "Each time an attack is made with a **[LANCE]** weapon, if the attacking model's unit " +
        "made a charge move this turn, add 1 to the wound roll."

    /**
     * The designer's note is part of the same string, so callers get rules text and note together.
     */
    private const val LETHAL_HITS =
        "Many deadly weapons can inflict fatal injuries on any foe, no matter their resilience. " +
        "Each time an attack made with a **[LETHAL HITS]** weapon results in a critical hit, you " +
        "can choose for that attack to automatically wound the target. Designer's Note: Choosing " +
        "to automatically wound the target means that no wound roll is made for that attack. You " +
        "may decide against this, as it means that attack cannot result in a critical wound and " +
        "so cannot trigger other abilities such as **[DEVASTATING WOUNDS]**."

    /**
     * "melta 2" and similar keywords match after the trailing value is removed, so X stays generic
     * in the returned text. In the example, D6 with X = 2 becomes D6+2.
     */
    private const val MELTA =
        "Melta weapons are powerful heat rays whose fury is magnified at close range. This " +
        "ability always takes the form **[MELTA X]**. Each time a model makes an attack with a " +
        "**[MELTA]** weapon, if the target unit was within half range of that weapon in the " +
        "Select Targets step, until the attacking unit's attacks have been resolved, add X to " +
        "that weapon's D characteristic. Example: A model targets a unit that is within half " +
        "range of a **[MELTA 2]** weapon with a D characteristic of D6. While resolving those " +
        "attacks, that weapon has a D characteristic of D6+2."

    /**
     * Only the spaced spelling "one shot" is matched here; any other spelling falls through to the
     * 10e table.
     */
    private const val ONE_SHOT =
        "Some weapons are so rare, or so complex and slow to reload, that they can only be used " +
        "once. Each weapon with this ability can only be selected to make attacks with once per " +
        "battle. If a destroyed model is returned to a unit, all of its **[ONE SHOT]** weapons " +
        "that have already been selected to make attacks with during the battle cannot be " +
        "selected to make attacks with again. If a new unit is added to an army, all " +
        "**[ONE SHOT]** weapons in that unit can be selected to make attacks with once per " +
        "battle."

    /**
     * Kept separate from CLOSE_QUARTERS, so "pistol" gets this shorter text, which points to
     * close-quarters rather than repeating its rules.
     */
    private const val PISTOL =
        "Pistols can be wielded even at point-blank range. **[PISTOL]** and **[CLOSE-QUARTERS]** " +
        "are identical for all rules purposes. See **[CLOSE-QUARTERS]**. Designer's Note: " +
        "**[PISTOL]** is a pre-existing ability that will be superseded by **[CLOSE-QUARTERS]** " +
        "as this edition of Warhammer 40,000 progresses. Both are functionally the same, but the " +
        "latter is a more suitable term for weapons that function in this way."

    /**
     * The embedded "\n\n" splits the returned text into two paragraphs, the second covering how
     * this trait combines with devastating wounds.
     */
    private const val PRECISION =
        "Precision attacks can pick high-value targets out in a crowd. While resolving attacks " +
        "made with one or more **[PRECISION]** weapons, at the start of the Allocation Order " +
        "step (05.03), if the target unit contains one or more CHARACTER models visible to one " +
        "or more of the attacking models, the active player can select one allocation group that " +
        "contains one of those visible CHARACTER models. If they do, until those attacks are " +
        "resolved, or until that CHARACTER group is destroyed (whichever happens first), that " +
        "CHARACTER group is the current allocation group.\n\n" +
        "Precision and Devastating Wounds: mortal wounds inflicted by a **[PRECISION]** attack " +
        "with the **[DEVASTATING WOUNDS]** ability are first applied to the CHARACTER group " +
        "that was selected for those **[PRECISION]** attacks (if that group is not already " +
        "destroyed)."

    /**
     * Matched on the base "psychic"; the text returned is the same for every caller and dictionary
     * state that reaches the 11e table.
     */
    private const val PSYCHIC =
        "Some weapons can channel the bearer's psychic might to empower their blows. Each time " +
        "an attack is made with a **[PSYCHIC]** weapon, you can ignore any or all modifiers to " +
        "that attack's BS or WS characteristic and any or all modifiers to the hit roll. Attacks " +
        "made with **[PSYCHIC]** weapons are known as psychic attacks (this can be important for " +
        "the triggering of other rules)."

    /**
     * Example from the text: X = 1 and A 1 against a target within half range gives 1 + 1 = 2
     * attack dice.
     */
    private const val RAPID_FIRE =
        "Rapid fire weapons are capable of long-ranged precision shots or controlled bursts at " +
        "nearby targets. This ability always takes the form **[RAPID FIRE X]**. Each time you " +
        "gather attack dice for a **[RAPID FIRE]** weapon, add X additional attack dice if the " +
        "target unit was within half range of that weapon in the Select Targets step. Example: " +
        "If a **[RAPID FIRE 1]** weapon with an A characteristic of 1 targets a unit that is " +
        "within half range, you would gather one additional attack dice for that weapon (for a " +
        "total of two for that weapon)."

    /**
     * Example from the text: a critical hit with X = 2 counts as 1 + 2 = 3 hits. "sustained hits
     * d3" also lands here once " d3" is stripped.
     */
    private const val SUSTAINED_HITS =
        "Some weapons possess a punishing rate of fire, or can land devastating flurries of " +
        "blows, tearing the foe apart with relentless ferocity. This ability always takes the " +
        "form **[SUSTAINED HITS X]**. Each time an attack made with a **[SUSTAINED HITS]** " +
        "weapon results in a critical hit, that attack results in a number of additional hits on " +
        "the target as denoted by X. Example: An attack made with a **[SUSTAINED HITS 2]** " +
        "weapon results in a critical hit. That attack therefore hits the target three times " +
        "(once from the critical hit, and twice more from the **[SUSTAINED HITS 2]** ability)."

    /**
     * Returned for "torrent"; its text refers to the INDIRECT_FIRE and PRECISION traits, which
     * have their own entries.
     */
    private const val TORRENT =
        "Torrent weapons project clouds of fire, gas or other lethal substances that few foes " +
        "can hope to evade. Each time an attack is made with a **[TORRENT]** weapon, that " +
        "attack automatically hits the target. **[TORRENT]** weapons cannot have " +
        "**[INDIRECT FIRE]** or **[PRECISION]**."

    /**
     * Shared by the "twin linked" and "twin-linked" keywords; the text itself uses the hyphenated
     * bracket form.
     */
    private const val TWIN_LINKED =
        "Dual weapons are often grafted to the same targeting system for greater lethality. Each " +
        "time an attack is made with a **[TWIN-LINKED]** weapon, you can re-roll the wound roll."
}
