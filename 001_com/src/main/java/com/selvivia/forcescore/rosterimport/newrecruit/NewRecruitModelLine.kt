package com.selvivia.forcescore.rosterimport.newrecruit

/** One model line of a New Recruit roster: count, name, variant, and raw wargear. */
data class NewRecruitModelLine(
    val count: Int,
    val name: String,
    val variant: String?,
    val rawWargear: String?,
) {
    /**
     * Recomputed on every access. "2 with Bolt rifle, , Knife" gives ["Bolt rifle", "Knife"]: the
     * count prefix is dropped and blank entries are skipped.
     */
    val wargear: List<String>
        get() = rawWargear
            ?.replace(leadingCountWith, "")
            ?.split(",")
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            ?: emptyList()

    companion object {
        // Strips a leading "<n> with " from the wargear text.
        private val leadingCountWith = Regex("^\\d+\\s+with\\s+")
        private val countPrefix = Regex("^(\\d+)x\\s+(.+)$")

        // "Name (variant): wargear", with variant and wargear optional.
        private val modelLine = Regex("^(.+?)(?:\\s*\\(([^()]*)\\))?\\s*(?::\\s*(.*))?$")
        // "-" is also a bullet, so a name cannot begin with it.
        private val bulletMarkers = listOf("\u2022", "\u25e6", "-")

        /** True when the line, ignoring leading whitespace, starts with a bullet marker. */
        fun isBullet(line: String): Boolean =
            bulletMarkers.any { line.trimStart().startsWith(it) }

        /**
         * Parse a "Name (variant): wargear" line. Returns null when the line
         * does not match or yields no name.
         */
        fun parse(line: String): NewRecruitModelLine? {
            val cleaned = line.trim()
            // Each marker is removed at most once, in list order, with no trim in between. So "- •
            // Name" keeps "• Name".
            val withoutBullet = bulletMarkers.fold(cleaned) { acc, marker ->
                acc.removePrefix(marker)
            }.trim()

            // An empty line after bullet removal cannot match, since the name needs at least one
            // character.
            val match = modelLine
                .find(withoutBullet)
                ?: return null

            // A count with too many digits for Int makes toIntOrNull return null, so count falls
            // back to 1 below.
            val (rawCount, bareName) = splitCountPrefix(match.groupValues[1].trim())
            if (bareName.isBlank()) return null

            return NewRecruitModelLine(
                count = rawCount ?: 1,
                name = bareName,
                variant = match.groupValues[2].trim().ifEmpty { null },
                rawWargear = match.groupValues[3].trim().ifEmpty { null },
            )
        }

        /** "3x Warrior" -> 3 to "Warrior"; anything else -> null count, untouched name. */
        fun splitCountPrefix(text: String): Pair<Int?, String> {
            val match = countPrefix.find(text) ?: return null to text
            return match.groupValues[1].toIntOrNull() to match.groupValues[2].trim()
        }
    }
}
