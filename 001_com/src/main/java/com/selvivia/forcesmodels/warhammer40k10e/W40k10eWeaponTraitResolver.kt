/*
 * Turns a weapon trait keyword into rule text, preferring a caller-supplied dictionary and
 * otherwise using built-in rule strings. resolve chains the lookups: resolveFromDictionary tries a
 * case-insensitive exact key, then a substring match in either direction, and only when that
 * yields nothing does hardcodedValue receive the lowercased keyword. hardcodedValue strips colon
 * suffixes, parenthesised text and a trailing number or dN count, then matches fixed trait names.
 * The object holds only constants, so its methods need no call order.
 */
package com.selvivia.forcesmodels.warhammer40k10e

/**
 * Stateless helper that resolves a weapon trait keyword to its full rule text.
 *
 * Resolution order:
 *   1. If [traitDictionary] contains an exact key match (case-insensitive) for [keyword], return its value.
 *   2. Otherwise, check if any dictionary key is contained within [keyword] or vice versa
 *      (handles variants like "SUSTAINED HITS 1" matching key "SUSTAINED HITS").
 *   3. Fall back to hardcoded Warhammer 40K 10e standard rules for this trait.
 *   4. If no rule is found, return null.
 */
object W40k10eWeaponTraitResolver {

    // ── Hardcoded rules (fallback) ──────────────────────────────────────────────

    private const val ANTI = "Weapons with [ANTI-KEYWORD X+] in their profile are known as Anti weapons. Each time an attack is made with such a weapon against a target with the keyword after the word 'Anti-', an unmodified Wound roll of 'x+' scores a Critical Wound."

    /**
     * Each constant is returned verbatim by hardcodedValue; embedded \n\n sequences separate
     * paragraphs, so any display must keep line breaks.
     */
    private const val ASSAULT = "Weapons with [ASSAULT] in their profile are known as Assault weapons. If a unit that Advanced this turn contains any models equipped with Assault weapons, it is still eligible to shoot in this turn's Shooting phase. When such a unit is selected to shoot, you can only resolve attacks using Assault weapons its models are equipped with."

    /**
     * Reached only when the normalised keyword is exactly "pistol".
     */
    private const val PISTOL = "Weapons with [PISTOL] in their profile are known as Pistols. If a unit contains any models equipped with Pistols, that unit is eligible to shoot in its controlling player's Shooting phase even while it is within Engagement Range of one or more enemy units. When such a unit is selected to shoot, it can only resolve attacks using its Pistols and can only target one of the enemy units it is within Engagement Range of. In such circumstances, a Pistol can target an enemy unit even if other friendly units are within Engagement Range of the same enemy unit.\n\nIf a model is equipped with one or more Pistols, unless it is a MONSTER or VEHICLE model, it can either shoot with its Pistols or with all of its other ranged weapons. Declare whether such a model will shoot with its Pistols or its other ranged weapons before selecting targets."

    /**
     * Returned for both the spaced and the hyphenated spelling, while PISTOL stays a separate
     * entry even though this text treats the two as identical.
     */
    private const val CLOSE_QUARTERS = "Weapons with [CLOSE-QUARTERS] in their profile are known as Close-quarters weapons. If a unit contains any models equipped with Close-quarters weapons, that unit is eligible to shoot in its controlling player's Shooting phase even while it is engaged, using Close-quarters shooting. When using another shooting type, for each model in that unit (excluding MONSTER and VEHICLE models), you can only select one of the following to make attacks with: one or more of its [CLOSE-QUARTERS] weapons, or one or more of its other ranged weapons.\n\n[PISTOL] and [CLOSE-QUARTERS] are identical for all rules purposes; [CLOSE-QUARTERS] supersedes [PISTOL] as this edition of Warhammer 40,000 progresses."

    /**
     * Reached for keywords such as "cleave 2", because normalisation removes the trailing count
     * first.
     */
    private const val CLEAVE = "Weapons with [CLEAVE X] in their profile are known as Cleave weapons. Each time you gather attack dice for a Cleave weapon, if you only selected one target for all of that weapon's attacks, add 'x' additional attack dice for every five models that were in the target unit in the Select Targets step (rounding down)."

    /**
     * "rapid fire 1" normalises to "rapid fire" and lands here.
     */
    private const val RAPID_FIRE = "Weapons with [RAPID FIRE X] in their profile are known as Rapid Fire weapons. Each time such a weapon targets a unit within half that weapon's range, the Attacks characteristic of that weapon is increased by the amount denoted by 'x'."

    private const val HEAVY = "Weapons with [HEAVY] in their profile are known as Heavy weapons. Each time an attack is made with such a weapon, if the attacking model's unit Remained Stationary this turn, add 1 to that attack's Hit roll."

    private const val LETHAL_HITS = "Weapons with [LETHAL HITS] in their profile are known as Lethal Hits weapons. Each time an attack is made with such a weapon, a Critical Hit automatically wounds the target."

    private const val EXTRA_ATTACKS = "Weapons with [EXTRA ATTACKS] in their profile are known as Extra Attacks weapons. Each time the bearer of such a weapon fights, it can make attacks with that weapon in addition to the one it chooses to fight with. The number of attacks made with an Extra Attacks weapon cannot be modified by other rules."

    private const val DEVASTATING_WOUNDS = "Weapons with [DEVASTATING WOUNDS] in their profile are known as Devastating Wounds weapons. Each time an attack is made with such a weapon, if that attack scores a Critical Wound, no saving throw of any kind can be made against that attack (including invulnerable saving throws). Such attacks are only allocated to models after all other attacks made by the attacking unit have been allocated and resolved."

    private const val IGNORES_COVER = "Weapons with [IGNORES COVER] in their profile are known as Ignores Cover weapons. Each time an attack is made with such a weapon, the target cannot have the Benefit of Cover against that attack."

    private const val INDIRECT_FIRE = "Weapons with [INDIRECT FIRE] in their profile are known as Indirect Fire weapons, and attacks can be made with them even if the target is not visible to the attacking model. These attacks can destroy enemy models in a target unit even though none may have been visible to the attacking unit when you selected that target.\n\nIf no models in a target unit are visible to the attacking unit when you select that target, then each time a model in the attacking unit makes an attack against that target using an Indirect Fire weapon, subtract 1 from that attack's Hit roll and the target has the Benefit of Cover against that attack."

    private const val TORRENT = "Weapons with [TORRENT] in their profile are known as Torrent weapons. Each time an attack is made with such a weapon, that attack automatically hits the target."

    private const val LANCE = "Weapons with [LANCE] in their profile are known as Lance weapons. Each time an attack is made with such a weapon, if the bearer made a Charge move this turn, add 1 to that attack's Wound roll."

    private const val BLAST = "Weapons with [BLAST] in their profile are known as Blast weapons, and they make a random number of attacks. Each time you determine how many attacks are made with a Blast weapon, add 1 to the result for every five models that were in the target unit when you selected it as the target (rounding down). Blast weapons can never be used to make attacks against a unit that is within Engagement Range of one or more units from the attacking model's army (including its own unit)."

    /**
     * "melta 2" reaches this text once the trailing number is stripped.
     */
    private const val MELTA = "Weapons with [MELTA X] in their profile are known as Melta weapons. Each time an attack made with such a weapon targets a unit within half that weapon's range, that attack's Damage characteristic is increased by the amount denoted by 'x'."

    private const val TWIN_LINKED = "Weapons with [TWIN-LINKED] in their profile are known as Twin-linked weapons. Each time an attack is made with such a weapon, you can re-roll that attack's Wound roll."

    /**
     * Trace: "sustained hits d3" loses " d3" to the trailing-number regex, leaving "sustained
     * hits", which selects this text.
     */
    private const val SUSTAINED_HITS = "Weapons with [SUSTAINED HITS X] in their profile are known as Sustained Hits weapons. Each time an attack is made with such a weapon, if a Critical Hit is rolled, that attack scores a number of additional hits on the target as denoted by 'x'."

    /**
     * Matched only by "one shot" with a space; a hyphenated form gets no built-in text.
     */
    private const val ONE_SHOT = "The bearer can only shoot with this weapon once per battle."

    private const val PRECISION = "Weapons with [PRECISION] in their profile are known as Precision weapons. Each time an attack made with such a weapon successfully wounds an Attached unit (see Leader ability), if a CHARACTER model in that unit is visible to the attacking model, the attacking model's player can choose to have that attack allocated to that CHARACTER model instead of following the normal attack sequence."

    private const val PSYCHIC = "Some weapons and abilities can only be used by PSYKERS. Such weapons and abilities are tagged with the word 'Psychic'. If a Psychic weapon or ability causes any unit to suffer one or more wounds, each of those wounds is considered to have been inflicted by a Psychic Attack."

    /**
     * Holds ■ bullet characters and blank-line paragraph breaks, so the display must render
     * non-ASCII text and newlines.
     */
    private const val HAZARDOUS = "Weapons with [HAZARDOUS] in their profile are known as Hazardous weapons. Each time a unit is selected to shoot or fight, after that unit has resolved all of its attacks, for each Hazardous weapon that targets were selected for when resolving those attacks, that unit must take one Hazardous test. To do so, roll one D6: on a 1, that test is failed. For each failed test you must resolve the following sequence (resolve each failed test one at a time):\n\n■ If possible, select one model in that unit that has lost one or more wounds and is equipped with one or more Hazardous weapons.\n■ Otherwise, if possible, select one model in that unit (excluding Character models) equipped with one or more Hazardous weapons.\n■ Otherwise, select one Character model in that unit equipped with one or more Hazardous weapons.\n\nIf a model was selected, that unit suffers 3 mortal wounds and when allocating those mortal wounds, they must be allocated to the selected model.\n\nIf a unit from a player's army is selected as the target of the Fire Overwatch Stratagem in their opponent's Charge phase, any mortal wounds inflicted by Hazardous tests are allocated after the charging unit has ended its Charge move."

    /**
     * Resolves [keyword] to its rule text, or returns null if unknown.
     *
     * @param keyword       Weapon trait keyword extracted from data (e.g. "SUSTAINED HITS", "TWIN-LINKED")
     * @param traitDictionary  Mapping of trait keywords to descriptions (may be empty)
     */
    fun resolve(keyword: String, traitDictionary: Map<String, String> = emptyMap()): String? {
        // 3. Hardcoded fallback
        return resolveFromDictionary(keyword, traitDictionary) ?: hardcodedValue(keyword.lowercase())
    }

    /**
     * Returns null rather than a blank string whenever the chosen entry's value is blank, which
     * lets resolve fall through to the built-in text. Keys and keyword are lowercased on every
     * comparison, so dictionary casing does not matter. When several keys match, the map's
     * iteration order decides which one wins.
     */
    internal fun resolveFromDictionary(keyword: String, traitDictionary: Map<String, String>): String? {
        // 1. Exact match in dictionary
        val dictMatch = traitDictionary.entries.firstOrNull { (key, _) ->
            key.lowercase() == keyword.lowercase()
        }
        // A blank exact match is not returned; the search moves on to the substring pass instead.
        if (dictMatch != null && dictMatch.value.isNotBlank()) {
            return dictMatch.value
        }

        // 2. Partial key match in dictionary (e.g. "SUSTAINED HITS" matches "SUSTAINED HITS 1")
        val dictContainsMatch = traitDictionary.entries.firstOrNull { (key, _) ->
            key.lowercase().contains(keyword.lowercase()) || keyword.lowercase().contains(key.lowercase())
        }
        // Only the first entry passing the substring test is checked for a non-blank value.
        // Example: keyword "Sustained Hits 2" against key "SUSTAINED HITS" matches because the
        // lowercased keyword contains the lowercased key.
        if (dictContainsMatch != null && dictContainsMatch.value.isNotBlank()) {
            return dictContainsMatch.value
        }

        // Null here means neither pass found an entry with non-blank text.
        return null
    }

    /**
     * Expects an already lowercased keyword, as resolve passes it; every name check and the
     * "anti-" test compare against lowercase literals only. Trace: "anti-infantry:4+" has ":4+"
     * cut by the colon regex, but the raw keyword still contains "anti-", so ANTI is returned.
     */
    internal fun hardcodedValue(keyword: String): String? {
        // Normalize: strip suffixes like ":4+", parenthesised text and trailing numbers like "1" or "d3"
        val normalized = keyword
            .replace(Regex(":.*$"), "")      // strip everything after a colon: "anti-infantry:4+" → "anti-infantry"
            .trim()
            .replace(Regex("\\s*\\(.*?\\)"), "")  // strip content in parens
            .replace(Regex("\\s+d?\\d+$"), "") // strip trailing numbers like "1" or "d3"

        // Branches are tried top to bottom and the first true one wins.
        return when {
            // Tested on the raw keyword, not the normalised one, so a keyword such as
            // "anti-vehicle 4+" still returns ANTI. The trailing-number regex would not strip
            // "4+", and any keyword containing "anti-" is caught here before the name checks.
            keyword.contains("anti-") -> ANTI
            normalized == "assault" -> ASSAULT
            normalized == "pistol" -> PISTOL
            // Both the spaced and hyphenated spellings map to the same text.
            normalized == "close quarters" || normalized == "close-quarters" -> CLOSE_QUARTERS
            normalized == "cleave" -> CLEAVE
            normalized == "rapid fire" -> RAPID_FIRE
            normalized == "heavy" -> HEAVY
            normalized == "lethal hits" -> LETHAL_HITS
            normalized == "extra attacks" -> EXTRA_ATTACKS
            normalized == "devastating wounds" -> DEVASTATING_WOUNDS
            normalized == "ignores cover" -> IGNORES_COVER
            normalized == "indirect fire" -> INDIRECT_FIRE
            normalized == "torrent" -> TORRENT
            normalized == "lance" -> LANCE
            normalized == "blast" -> BLAST
            normalized == "melta" -> MELTA
            // Accepts the hyphenated and spaced spellings alike.
            normalized == "twin-linked" || normalized == "twin linked" -> TWIN_LINKED
            normalized == "sustained hits" -> SUSTAINED_HITS
            normalized == "one shot" -> ONE_SHOT
            normalized == "precision" -> PRECISION
            normalized == "psychic" -> PSYCHIC
            // Any other normalised name gives null, which resolve passes on to its caller.
            normalized == "hazardous" -> HAZARDOUS
            else -> null
        }
    }
}
