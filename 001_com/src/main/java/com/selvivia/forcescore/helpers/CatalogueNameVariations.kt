package com.selvivia.forcescore.helpers

object CatalogueNameVariations {

    /**
     * List of special characters that might prefix catalogue names
     */
    private val SPECIAL_PREFIX_CHARS = listOf(
        "þ", "✦", "★", "☆", "●", "○", "◆", "◇", "▶", "►", "❖"
    )

    /**
     * Generate various possible names for a catalogue to help with matching.
     * This handles common variations in spacing, capitalization, special characters, etc.
     *
     * @param catalogueName The original catalogue name
     * @return A list of possible name variations to try when searching for a catalogue
     */
    fun getCatalogueNameVariations(catalogueName: String): List<String> {
        // Order matters: the trimmed name goes in first, and the final distinct() keeps the first
        // occurrence of each entry, so it stays at the head of the result.
        val variations = mutableListOf<String>()

        // Trim the name to remove any leading/trailing whitespace
        val trimmedName = catalogueName.trim()

        // Add the trimmed name as the first variation
        variations.add(trimmedName)

        // Try without any special prefix characters
        var nameWithoutPrefix = trimmedName
        // Only the first matching prefix is stripped because of the break. For example, "★ ☆ Orks"
        // becomes "☆ Orks", not "Orks".
        for (prefix in SPECIAL_PREFIX_CHARS) {
            if (nameWithoutPrefix.startsWith(prefix)) {
                nameWithoutPrefix = nameWithoutPrefix.removePrefix(prefix).trim()
                break
            }
        }

        // The prefix-free form is added only when a prefix was actually removed, so that later
        // checks can compare it against trimmedName.
        if (nameWithoutPrefix != trimmedName) {
            variations.add(nameWithoutPrefix)
        }

        // Handle HTML entities
        val htmlDecodedName = trimmedName.replace("&apos;", "'")
            .replace("&quot;", "\"")
            .replace("&amp;", "&")
            .replace("&lt;", "<")
            .replace("&gt;", ">")

        if (htmlDecodedName != trimmedName) {
            variations.add(htmlDecodedName)
        }

        // Handle the apostrophe in T'au specifically
        if (trimmedName.contains("T'au") || trimmedName.contains("T&apos;au")) {
            // Both the literal and the entity-encoded apostrophe forms collapse to "Tau". For
            // example, "T'au Empire" gives "Tau Empire" and "Tau_Empire".
            val tauVariant = trimmedName.replace("T'au", "Tau").replace("T&apos;au", "Tau")
            variations.add(tauVariant)
            variations.add(tauVariant.replace(" ", "_"))
        }

        // "T'au" does not contain the substring "Tau", so this branch handles names spelled
        // without the apostrophe. A name holding both spellings is skipped here.
        if (trimmedName.contains("Tau") && !trimmedName.contains("T'au")) {
            val tauWithApostrophe = trimmedName.replace("Tau", "T'au")
            variations.add(tauWithApostrophe)
            variations.add(tauWithApostrophe.replace(" ", "_"))
        }

        // Try variations on the version without special prefix
        val namesToTryVarations = if (nameWithoutPrefix != trimmedName) {
            listOf(trimmedName, nameWithoutPrefix)
        } else {
            listOf(trimmedName)
        }

        for (nameVariant in namesToTryVarations) {
            // Original with different separators
            if (nameVariant.contains(" ")) {
                variations.add(nameVariant.replace(" ", "_"))
                variations.add(nameVariant.replace(" ", "-"))
            }

            if (nameVariant.contains("_")) {
                variations.add(nameVariant.replace("_", " "))
                variations.add(nameVariant.replace("_", "-"))
            }

            if (nameVariant.contains("-")) {
                variations.add(nameVariant.replace("-", " "))
                variations.add(nameVariant.replace("-", "_"))
            }

            // Special handling for "faction - subfaction" format
            if (nameVariant.contains(" - ")) {
                variations.add(nameVariant.replace(" - ", "-"))
                variations.add(nameVariant.replace(" - ", "_"))

                // Join faction and subfaction with a hyphen, dropping spaces from the subfaction
                val parts = nameVariant.split(" - ", limit = 2)
                // With limit = 2 everything after the first " - " stays in parts[1]. For example,
                // "Imperium - Blood Angels" gives "Imperium-BloodAngels".
                if (parts.size == 2) {
                    val factionPart = parts[0]
                    val subfactionPart = parts[1].replace(" ", "")
                    variations.add("$factionPart-$subfactionPart")
                }
            }

            // Try with spaces around bare dashes
            if (nameVariant.contains("-") && !nameVariant.contains(" - ")) {
                // This is the reverse of the " - " handling. For example, "Chaos-Daemons" gives
                // "Chaos - Daemons".
                variations.add(nameVariant.replace("-", " - "))
            }
        }

        // Capitalization variations (using lowercase for case-insensitive comparison)
        variations.add(trimmedName.lowercase())
        if (nameWithoutPrefix != trimmedName) {
            variations.add(nameWithoutPrefix.lowercase())
        }

        // Singular/plural variations for common game terms
        if (trimmedName.endsWith("s") && !trimmedName.endsWith("ss")) {
            // For example, "Necrons" gives "Necron" and "Chaos Daemons" gives "Chaos Daemon".
            val singular = trimmedName.dropLast(1)
            variations.add(singular)
            variations.add(singular.replace(" ", "_"))
        } else if (!trimmedName.endsWith("s")) {
            val plural = "${trimmedName}s"
            variations.add(plural)
            variations.add(plural.replace(" ", "_"))
        }

        // Game system specific variations
        variations.addAll(getGameSystemSpecificVariations(trimmedName))

        // Distinct the list to remove duplicates
        return variations.distinct()
    }

    /**
     * Handle specific variations for different Warhammer game systems
     */
    private fun getGameSystemSpecificVariations(catalogueName: String): List<String> {
        // Each if/else-if chain adds at most one group, but separate chains can all fire for one
        // name. These checks see the prefixed name only, not the one with the special character
        // removed.
        val variations = mutableListOf<String>()

        // Imperial Navy / Aeronautica Imperialis variations
        if (catalogueName.contains("Imperial Navy")) {
            variations.add("Aeronautica Imperialis - Imperial Navy")
            variations.add("Aeronautica_Imperialis_-_Imperial_Navy")
            variations.add("Imperial Navy")
            variations.add("Imperial_Navy")
        }

        // Astra Militarum variations
        else if (catalogueName.contains("Astra Militarum")) {
            variations.add("Aeronautica Imperialis - Astra Militarum")
            variations.add("Aeronautica_Imperialis_-_Astra_Militarum")
            variations.add("Astra Militarum")
            variations.add("Astra_Militarum")
        }

        // Ork Air Waaagh variations
        else if (catalogueName.contains("Ork Air Waaagh")) {
            variations.add("Aeronautica Imperialis - Ork Air Waaagh")
            variations.add("Aeronautica_Imperialis_-_Ork_Air_Waaagh")
            variations.add("Ork Air Waaagh")
            variations.add("Ork_Air_Waaagh")
        }

        // T'au Air Caste variations
        else if (catalogueName.contains("T'au Air Caste") ||
            catalogueName.contains("T&apos;au Air Caste") ||
            catalogueName.contains("Tau Air Caste")) {

            variations.add("Aeronautica Imperialis - T'au Air Caste")
            variations.add("Aeronautica Imperialis - Tau Air Caste")
            variations.add("Aeronautica_Imperialis_-_Tau_Air_Caste")
            variations.add("T'au Air Caste")
            variations.add("Tau Air Caste")
            variations.add("Tau_Air_Caste")
        }

        // Necrons variations
        else if (catalogueName == "Necrons" || catalogueName == "Necron") {
            variations.add("Necrons")
            variations.add("Necron")
            variations.add("Aeronautica Imperialis - Necrons")
            variations.add("Aeronautica Imperialis - Necron")
            variations.add("Aeronautica_Imperialis_-_Necron")
        }

        // Space Marines / Adeptus Astartes variations
        if (catalogueName.contains("Space Marines")) {
            variations.add("Imperium - Space Marines")
            variations.add("Imperium_-_Space_Marines")
            variations.add("Space Marines")
            variations.add("Space_Marines")
            variations.add("Adeptus Astartes")
            variations.add("Adeptus_Astartes")
        }

        // Adeptus Astartes specific chapters
        else if (catalogueName.contains("Adeptus Astartes")) {
            variations.add("Space Marines")
            variations.add("Space_Marines")
            variations.add("Imperium - Adeptus Astartes")
            variations.add("Imperium_-_Adeptus_Astartes")

            // Handle specific chapter names
            if (catalogueName.startsWith("Imperium - Adeptus Astartes - ")) {
                // For example, "Imperium - Adeptus Astartes - Ultramarines" gives "Ultramarines"
                // and "Imperium - Ultramarines".
                val chapterName = catalogueName.removePrefix("Imperium - Adeptus Astartes - ")
                variations.add("Imperium - $chapterName")
                variations.add("Imperium_-_$chapterName")
                variations.add(chapterName)
                variations.add(chapterName.replace(" ", "_"))
            }
        }

        // Imperial Guard / Astra Militarum
        else if (catalogueName.contains("Imperial Guard")) {
            variations.add("Astra Militarum")
            variations.add("Astra_Militarum")
            variations.add("Imperium - Astra Militarum")
            variations.add("Imperium_-_Astra_Militarum")
        }

        // Age of Sigmar factions
        if (catalogueName.contains("Stormcast Eternals")) {
            variations.add("Order - Stormcast Eternals")
            variations.add("Order_-_Stormcast_Eternals")
            variations.add("Stormcast Eternals")
            variations.add("Stormcast_Eternals")
        }

        // Nighthaunt specific variations
        else if (catalogueName.contains("Nighthaunt")) {
            variations.add("Death - Nighthaunt")
            variations.add("Death_-_Nighthaunt")
            variations.add("Nighthaunt")
        }

        // Kill Team specific variations
        if (catalogueName.contains("Kill Team")) {
            // Strip any prefix if present
            val strippedName = catalogueName.replace("Kill Team - ", "")
                .replace("Kill Team ", "")

            // If the name holds "Kill Team" with neither prefix form, strippedName equals the
            // input unchanged.
            variations.add(strippedName)
            variations.add("Kill Team - $strippedName")
            variations.add("Kill_Team_-_$strippedName")
        }

        // Try without any leading faction prefix (Imperium, Chaos, etc)
        val factionPrefixes = listOf(
            "Imperium", "Chaos", "Xenos", "Order",
            "Death", "Destruction", "Aeldari"
        )

        // No break is needed: the prefixes differ before the " - " separator, so at most one
        // branch matches per name.
        for (prefix in factionPrefixes) {
            if (catalogueName.startsWith("$prefix - ")) {
                val withoutPrefix = catalogueName.removePrefix("$prefix - ")
                variations.add(withoutPrefix)
                variations.add(withoutPrefix.replace(" ", "_"))
            } else if (catalogueName.startsWith("${prefix}_-_")) {
                // The underscore form is turned back into spaces as an extra candidate. For
                // example, "Chaos_-_Death_Guard" gives "Death_Guard" and "Death Guard".
                val withoutPrefix = catalogueName.removePrefix("${prefix}_-_")
                variations.add(withoutPrefix)
                variations.add(withoutPrefix.replace("_", " "))
            }
        }

        return variations
    }

    /**
     * Helper method to check if two names are equivalent considering all variations
     */
    fun areNamesLikelyEqual(name1: String, name2: String): Boolean {
        // Trimming here makes the quick checks below ignore surrounding whitespace, just as the
        // variation lists do.
        val trimmed1 = name1.trim()
        val trimmed2 = name2.trim()

        // Direct equality check first (most efficient)
        if (trimmed1 == trimmed2) return true

        // Case-insensitive check
        if (trimmed1.equals(trimmed2, ignoreCase = true)) return true

        // Check all variations
        val variations1 = getCatalogueNameVariations(trimmed1)
        // Every pair is compared without regard to case, so the cost is the product of the two
        // list sizes. The result does not depend on argument order.
        val variations2 = getCatalogueNameVariations(trimmed2)

        // Check if any variation matches
        return variations1.any { v1 ->
            variations2.any { v2 ->
                v1.equals(v2, ignoreCase = true)
            }
        }
    }
}
