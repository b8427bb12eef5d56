package com.selvivia.forcescore.appdatabase.stratagems

/**
 * Utility object for mapping between faction prefixes, names, and IDs
 * Handles the fact that multiple CSV prefixes can represent the same faction
 */
object FactionMapping {

    // Comprehensive faction ID to name mapping
    val knownFactions = mapOf(
        "AoI" to "Imperial Agents",
        "AM" to "Astra Militarum",
        "GC" to "Genestealer Cults",
        "NEC" to "Necrons",
        "AE" to "Aeldari",
        "TL" to "Adeptus Titanicus",
        "ORK" to "Orks",
        "UN" to "Unaligned Forces",
        "GK" to "Grey Knights",
        "TAU" to "T'au Empire",
        "LoV" to "Leagues of Votann",
        "AdM" to "Adeptus Mechanicus",
        "TS" to "Thousand Sons",
        "DG" to "Death Guard",
        "EC" to "Emperor's Children",
        "WE" to "World Eaters",
        "QT" to "Chaos Knights",
        "CD" to "Chaos Daemons",
        "QI" to "Imperial Knights",
        "SM" to "Space Marines",
        "TYR" to "Tyranids",
        "AC" to "Adeptus Custodes",
        "AS" to "Adepta Sororitas",
        "CSM" to "Chaos Space Marines",
        "DRU" to "Drukhari"
    )

    /**
     * Map from CSV file prefixes to faction IDs.
     * Several prefixes (SM for Space Marines, BT for Black Templars, etc.)
     * map to the single "SM" faction ID.
     */
    val prefixToFactionId = mapOf(
        // Canonical faction IDs map to themselves
        "AC" to "AC",
        "AdM" to "AdM",
        "AM" to "AM",
        "GC" to "GC",
        "NEC" to "NEC",
        "AE" to "AE",
        "AEL" to "AE",
        "TL" to "TL",
        "ORK" to "ORK",
        "UN" to "UN",
        "GK" to "GK",
        "TAU" to "TAU",
        "LoV" to "LoV",
        "LOV" to "LoV",     // Upper-case variant → Leagues of Votann
        "TS" to "TS",
        "DG" to "DG",
        "EC" to "EC",
        "WE" to "WE",
        "QT" to "QT",
        "CK" to "QT",       // Variant prefix → Chaos Knights
        "CD" to "CD",
        "QI" to "QI",
        "IK" to "QI",       // Variant prefix → Imperial Knights
        "SM" to "SM",
        "TYR" to "TYR",
        "AS" to "AS",
        "SoB" to "AS",      // Sisters of Battle variant → Adepta Sororitas
        "CSM" to "CSM",
        "DRU" to "DRU",
        "DE" to "DRU",      // Dark Eldar variant → Drukhari
        "AoI" to "AoI",
        // Prefixes mapped to SM
        "BA" to "SM",
        "DA" to "SM",
        "DW" to "SM",
        "IF" to "SM",
        "IH" to "SM",
        "RG" to "SM",
        "SAL" to "SM",
        "SW" to "SM",
        "UM" to "SM",
        "WS" to "SM",
        "BT" to "SM",
        "CF" to "SM",
        "FL" to "SM",
        // Prefixes mapped to CSM
        "AL" to "CSM",
        "BL" to "CSM",
        "EC" to "EC",
        "IW" to "CSM",
        "NL" to "CSM",
        "WB" to "CSM",
    )

    /**
     * Build exact-match lookup from common faction name variations (case-insensitive).
     * Used by [findBestMatch] for O(1) lookup before falling back to fuzzy matching.
     */
    val nameToFactionId: Map<String, String> by lazy {
        // mutableMapOf keeps insertion order and toMap() preserves it, which findBestMatch relies
        // on when it scans for substring hits. Re-assigning an existing key replaces the ID but
        // keeps the key's first position.
        val mappings = mutableMapOf<String, String>()

        // Add exact matches from knownFactions
        knownFactions.forEach { (id, name) ->
            mappings[name.lowercase()] = id
        }

        // Common name variations and aliases
        mappings["space marines"] = "SM"
        mappings["adeptus astartes"] = "SM"
        mappings["heretic astartes"] = "CSM"
        mappings["astartes"] = "SM"
        mappings["blood angels"] = "SM"
        mappings["dark angels"] = "SM"
        mappings["ultramarines"] = "SM"
        mappings["imperial fists"] = "SM"
        mappings["space wolves"] = "SM"
        mappings["deathwatch"] = "SM"

        mappings["astra militarum"] = "AM"
        mappings["imperial guard"] = "AM"
        mappings["ig"] = "AM"

        mappings["adeptus mechanicus"] = "AdM"
        mappings["admech"] = "AdM"
        mappings["mechanicus"] = "AdM"
        mappings["mechanicum"] = "AdM"

        mappings["chaos space marines"] = "CSM"
        mappings["heretic astartes"] = "CSM"
        mappings["traitor marines"] = "CSM"
        mappings["death guard"] = "DG"
        mappings["thousand sons"] = "TS"
        mappings["world eaters"] = "WE"
        mappings["emperor's children"] = "EC"

        mappings["chaos daemons"] = "CD"
        mappings["daemons"] = "CD"
        mappings["chaos demons"] = "CD"
        mappings["demons"] = "CD"

        mappings["aeldari"] = "AE"
        mappings["craftworlds"] = "AE"
        mappings["craftworld aeldari"] = "AE"
        mappings["eldar"] = "AE"
        mappings["drukhari"] = "DRU"
        mappings["dark eldar"] = "DRU"

        mappings["necrons"] = "NEC"
        mappings["necron"] = "NEC"

        mappings["orks"] = "ORK"
        mappings["ork"] = "ORK"

        mappings["tyranids"] = "TYR"
        mappings["tyranid"] = "TYR"

        mappings["t'au empire"] = "TAU"
        mappings["tau empire"] = "TAU"
        mappings["tau"] = "TAU"
        mappings["t'au"] = "TAU"

        mappings["genestealer cults"] = "GC"
        mappings["genestealer cult"] = "GC"
        mappings["gsc"] = "GC"

        mappings["imperial knights"] = "QI"
        mappings["knights"] = "QI"
        mappings["questor imperialis"] = "QI"

        mappings["chaos knights"] = "QT"
        mappings["questor traitoris"] = "QT"

        mappings["adeptus custodes"] = "AC"
        mappings["custodes"] = "AC"
        mappings["talons of the emperor"] = "AC"

        mappings["adepta sororitas"] = "AS"
        mappings["sisters of battle"] = "AS"
        mappings["sob"] = "AS"

        mappings["grey knights"] = "GK"

        mappings["leagues of votann"] = "LoV"
        mappings["votann"] = "LoV"
        mappings["squats"] = "LoV"

        mappings["imperial agents"] = "AoI"
        mappings["agents of the imperium"] = "AoI"
        mappings["inquisition"] = "AoI"

        mappings["adeptus titanicus"] = "TL"
        mappings["titans"] = "TL"
        mappings["titan legions"] = "TL"

        // Keys are all lower case because every lookup lowercases its input first; a new alias
        // with capitals would never match.
        mappings.toMap()
    }

    /**
     * Get the prefix portion of a faction ID.
     *
     * Faction IDs starting with a digit (legacy content) are reported as "UN".
     *
     * @return The leading alphabetic part of the ID, or "UN" for numeric/legacy
     *         faction IDs and IDs without an alphabetic prefix.
     */
    fun extractPrefix(factionId: String): String {
        // Check if faction ID is numeric (legacy content)
        if (factionId.firstOrNull()?.isDigit() == true) {
            // Legacy faction - treat as unaligned
            return "UN"
        }

        // Keeps only the leading letters, e.g. "SM123" → "SM" and "AdM_7" → "AdM". An ID that is
        // empty or starts with a non-letter, such as "_x1", gives an empty prefix and is reported
        // as "UN".
        val prefix = factionId.takeWhile { it.isLetter() }
        return if (prefix.isEmpty()) "UN" else prefix
    }

    /**
     * Get the primary faction ID for a given prefix
     * Returns the canonical faction ID to use
     */
    fun getFactionIdForPrefix(prefix: String): String? {
        // Exact case is tried first so mixed-case IDs like "LoV" and "AdM" match as written. The
        // upper-case retry lets "sm" → "SM" and "lov" → "LOV" → "LoV". "adm" still fails, since
        // "ADM" is not a key.
        return prefixToFactionId[prefix] ?: prefixToFactionId[prefix.uppercase()]
    }

    /**
     * Get faction ID by name (case-insensitive)
     */
    fun getFactionIdForName(name: String): String? {
        // Lowercases and trims but does no substring matching, so " Orks " → "ORK" while "Orks
        // army" → null. Empty input gives null because no key is empty.
        val normalizedName = name.lowercase().trim()
        return nameToFactionId[normalizedName]
    }

    /**
     * Get faction name by ID
     */
    fun getFactionName(id: String): String? {
        // The upper-case retry only helps all-caps IDs: "sm" finds "SM", but "lov" becomes "LOV",
        // which knownFactions does not contain.
        return knownFactions[id] ?: knownFactions[id.uppercase()]
    }

    /**
     * Check whether a prefix maps to a known faction ID.
     */
    fun isKnownPrefix(prefix: String): Boolean {
        // Uses the same two-step case check as getFactionIdForPrefix, so a prefix is known exactly
        // when that lookup returns non-null.
        return prefixToFactionId.containsKey(prefix) || prefixToFactionId.containsKey(prefix.uppercase())
    }

    /**
     * Find best matching faction ID for a given name
     * Uses fuzzy matching for robustness
     */
    fun findBestMatch(name: String): String? {
        // Unlike prefixForName, curly apostrophes are not normalized here, so "T’au" only matches
        // through the substring passes.
        val normalizedName = name.lowercase().trim()

        // Try exact match first (this is O(1))
        nameToFactionId[normalizedName]?.let { return it }

        // Try contains match against the name variations
        for ((key, id) in nameToFactionId) {
            // Checks both directions and returns the first hit in insertion order, so the order of
            // entries in nameToFactionId decides ties. A blank or empty input matches the first
            // key ("imperial agents" → "AoI") because every string contains the empty string.
            if (normalizedName.contains(key) || key.contains(normalizedName)) {
                return id
            }
        }

        // Try matching against faction display names
        for ((factionId, factionName) in knownFactions) {
            val lowerName = factionName.lowercase()
            // Compares against lowercased display names with the same two-way containment rule as
            // the alias pass above.
            if (normalizedName.contains(lowerName) || lowerName.contains(normalizedName)) {
                return factionId
            }
        }

        return null
    }

    /**
     * Maps a faction display name to the corresponding CSV prefix.
     *
     * Returns null if the faction name isn't recognized.
     */
    fun prefixForName(rawName: String): String? {
        // Normalize Unicode curly quotes/apostrophes to ASCII equivalents
        // U+2019 (RIGHT SINGLE QUOTATION MARK) → ASCII apostrophe
        // U+2018 (LEFT SINGLE QUOTATION MARK) → ASCII apostrophe
        // U+02BC (MODIFIER LETTER APOSTROPHE) → ASCII apostrophe
        val name = rawName
            .replace('\u2019', '\'')
            .replace('\u2018', '\'')
            .replace('\u02BC', '\'')

        // Exact matches for known faction names
        val exactMatches = mapOf(
            "T'au Empire" to "TAU",
            "Tyranids" to "TYR",
            "Necrons" to "NEC",
            "Orks" to "ORK",
            "Genestealer Cults" to "GC",
            "Leagues of Votann" to "LoV",
            "Aeldari - Craftworlds" to "AE",
            "Aeldari - Drukhari" to "DRU",
            "Aeldari - Ynnari" to "AE",
            "Aeldari - Aeldari Library" to "AE",
            "Chaos - Chaos Space Marines" to "CSM",
            "Chaos - Death Guard" to "DG",
            "Chaos - Thousand Sons" to "TS",
            "Chaos - World Eaters" to "WE",
            "Chaos - Emperor's Children" to "EC",
            "Chaos - Chaos Daemons" to "CD",
            "Chaos - Chaos Knights" to "QT",
            "Chaos - Chaos Daemons Library" to "CD",
            "Chaos - Chaos Knights Library" to "QT",
            "Chaos - Titanicus Traitoris" to "QT",
            "Imperium - Space Marines" to "SM",
            "Imperium - Blood Angels" to "SM",
            "Imperium - Dark Angels" to "SM",
            "Imperium - Space Wolves" to "SM",
            "Imperium - Black Templars" to "SM",
            "Imperium - Deathwatch" to "SM",
            "Imperium - Imperial Fists" to "SM",
            "Imperium - Iron Hands" to "SM",
            "Imperium - Raven Guard" to "SM",
            "Imperium - Salamanders" to "SM",
            "Imperium - Ultramarines" to "SM",
            "Imperium - White Scars" to "SM",
            "Imperium - Astra Militarum" to "AM",
            "Imperium - Astra Militarum - Library" to "AM",
            "Imperium - Adeptus Custodes" to "AC",
            "Imperium - Adeptus Mechanicus" to "AdM",
            "Imperium - Grey Knights" to "GK",
            "Imperium - Adepta Sororitas" to "AS",
            "Imperium - Imperial Knights" to "QI",
            "Imperium - Imperial Knights - Library" to "QI",
            "Imperium - Agents of the Imperium" to "AoI",
            "Imperium - Adeptus Titanicus" to "QI",
            "Library - Astartes Heresy Legends" to "SM",
            "Library - Titans" to "QI",
            "Legiones Daemonica" to "CD",
            "Heretic Astartes" to "CSM",
            "Asuryani" to "AE",
            "Adeptus Astartes" to "SM",
            "Adeptus Titanicus" to "QI"
        )
        // The quote normalization above must run first, because keys such as "T'au Empire" and
        // "Chaos - Emperor's Children" use the ASCII apostrophe and a curly one would miss the
        // exact match.
        exactMatches[name]?.let { return it }

        // Fallback: check if the name contains a known faction
        return when {
            // Branches run top to bottom and the first hit wins, so a full name must stay above
            // any shorter name it contains, e.g. "T'au Empire" above "Tau" and "Adeptus Custodes"
            // above "Custodes".
            name.contains("T'au Empire", ignoreCase = true) -> "TAU"
            name.contains("Tau Empire", ignoreCase = true) -> "TAU"
            name.contains("T'au", ignoreCase = true) -> "TAU"
            name.contains("Tau", ignoreCase = true) -> "TAU"
            name.contains("Space Marines", ignoreCase = true) -> "SM"
            name.contains("Blood Angels", ignoreCase = true) -> "SM"
            name.contains("Dark Angels", ignoreCase = true) -> "SM"
            name.contains("Space Wolves", ignoreCase = true) -> "SM"
            name.contains("Black Templars", ignoreCase = true) -> "SM"
            name.contains("Deathwatch", ignoreCase = true) -> "SM"
            name.contains("Imperial Fists", ignoreCase = true) -> "SM"
            name.contains("Iron Hands", ignoreCase = true) -> "SM"
            name.contains("Raven Guard", ignoreCase = true) -> "SM"
            name.contains("Salamanders", ignoreCase = true) -> "SM"
            name.contains("Ultramarines", ignoreCase = true) -> "SM"
            name.contains("White Scars", ignoreCase = true) -> "SM"
            name.contains("Craftworlds", ignoreCase = true) -> "AE"
            name.contains("Drukhari", ignoreCase = true) -> "DRU"
            name.contains("Ynnari", ignoreCase = true) -> "AE"
            name.contains("Aeldari", ignoreCase = true) && !name.contains("Drukhari", ignoreCase = true) -> "AE"
            name.contains("Astra Militarum", ignoreCase = true) -> "AM"
            name.contains("Adeptus Custodes", ignoreCase = true) -> "AC"
            name.contains("Custodes", ignoreCase = true) -> "AC"
            name.contains("Adeptus Mechanicus", ignoreCase = true) -> "AdM"
            name.contains("Mechanicus", ignoreCase = true) -> "AdM"
            name.contains("Grey Knights", ignoreCase = true) -> "GK"
            name.contains("Adepta Sororitas", ignoreCase = true) -> "AS"
            name.contains("Sisters of Battle", ignoreCase = true) -> "AS"
            name.contains("Imperial Knights", ignoreCase = true) -> "QI"
            name.contains("Agents of the Imperium", ignoreCase = true) -> "AoI"
            name.contains("Chaos Space Marines", ignoreCase = true) -> "CSM"
            name.contains("Death Guard", ignoreCase = true) -> "DG"
            name.contains("Thousand Sons", ignoreCase = true) -> "TS"
            name.contains("World Eaters", ignoreCase = true) -> "WE"
            name.contains("Emperor's Children", ignoreCase = true) -> "EC"
            name.contains("Chaos Daemons", ignoreCase = true) -> "CD"
            name.contains("Legiones Daemonica", ignoreCase = true) -> "CD"
            name.contains("Heretic Astartes", ignoreCase = true) -> "CSM"
            name.contains("Asuryani", ignoreCase = true) -> "AE"
            name.contains("Adeptus Astartes", ignoreCase = true) -> "SM"
            name.contains("Chaos Knights", ignoreCase = true) -> "QT"
            name.contains("Necrons", ignoreCase = true) -> "NEC"
            name.contains("Orks", ignoreCase = true) -> "ORK"
            name.contains("Tyranids", ignoreCase = true) -> "TYR"
            name.contains("Genestealer Cults", ignoreCase = true) -> "GC"
            name.contains("Genestealer", ignoreCase = true) -> "GC"
            name.contains("Leagues of Votann", ignoreCase = true) -> "LoV"
            name.contains("Votann", ignoreCase = true) -> "LoV"
            else -> null
        }
    }

    /**
     * Get all prefixes that map to a given faction ID
     */
    fun getPrefixes(factionId: String): List<String> {
        // Linear scan over every prefix. The result follows map order and includes the faction's
        // own ID when it maps to itself, e.g. "QI" → ["QI", "IK"].
        return prefixToFactionId.filterValues { it == factionId }.keys.toList()
    }

    /**
     * Check if a faction ID is valid
     */
    fun isValidFactionId(id: String): Boolean {
        // Same case rule as getFactionName: "csm" is valid, "adm" is not.
        return knownFactions.containsKey(id) || knownFactions.containsKey(id.uppercase())
    }

    /**
     * Get all unmapped prefixes from a list of faction IDs
     */
    fun getUnmappedPrefixes(factionIds: List<String>): Set<String> {
        // Numeric and letterless IDs become "UN", which is a known prefix, so they never appear in
        // the result. Duplicates collapse in the set.
        return factionIds
            .map { extractPrefix(it) }
            .filter { !isKnownPrefix(it) }
            .toSet()
    }

    /**
     * Generate a mapping report for debugging
     */
    fun generateMappingReport(): String {
        val report = StringBuilder()
        report.appendLine("Faction Mapping Report")
        report.appendLine("=====================")
        report.appendLine()
        report.appendLine("Known Factions: ${knownFactions.size}")
        report.appendLine("Mapped Prefixes: ${prefixToFactionId.size}")
        // Reading nameToFactionId here forces the lazy map to be built if nothing has used it yet.
        report.appendLine("Name Variations: ${nameToFactionId.size}")
        report.appendLine()

        // Factions with multiple prefixes
        report.appendLine("Factions with Multiple Prefixes:")
        knownFactions.keys.forEach { factionId ->
            val prefixes = getPrefixes(factionId)
            // A faction whose only prefix is its own ID is left out, so the list shows just the
            // factions that have alias prefixes.
            if (prefixes.size > 1) {
                report.appendLine("  $factionId (${knownFactions[factionId]}): ${prefixes.joinToString(", ")}")
            }
        }

        return report.toString()
    }

    /**
     * Create Faction entities for database insertion
     */
    fun createFactionEntities(): List<Faction> {
        // One entity per knownFactions entry, 25 in all, in map order.
        return knownFactions.map { (id, name) ->
            Faction(
                id = id,
                name = name,
                link = "https://wahapedia.ru/wh40k10ed/factions/${name.lowercase().replace(" ", "-")}",
                // Factions without a mapped prefix use their own ID
                stratagemPrefixes = getPrefixes(id).ifEmpty { listOf(id) }
            )
        }
    }
}
