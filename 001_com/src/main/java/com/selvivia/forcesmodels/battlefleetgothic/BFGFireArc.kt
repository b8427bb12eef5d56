/*
 * Turns a free-text fire-arc description into a set of arc values.
 */
package com.selvivia.forcesmodels.battlefleetgothic

enum class BFGFireArc {
    FRONT,
    LEFT,
    RIGHT,
    REAR,
    ALL_ROUND;

    companion object {
        fun parse(fireArc: String): Set<BFGFireArc> {
            val text = fireArc.trim()
            // Blank or "-" means the weapon has no arc.
            if (text.isEmpty() || text == "-") return emptySet()
            val lower = text.lowercase()
            // These are substring checks, so any text containing "all" or "quadrant" returns
            // ALL_ROUND alone.
            if ("all" in lower || "quadrant" in lower || lower == "360") return setOf(ALL_ROUND)
            // Splits on slash, comma, ampersand and space and drops unknown tokens: "Port &
            // Starboard" gives {LEFT, RIGHT}, and repeats collapse in the set.
            return lower.split('/', ',', '&', ' ')
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .mapNotNull {
                    when (it) {
                        "f", "front", "fwd", "forward", "prow" -> FRONT
                        "l", "left", "port"                    -> LEFT
                        "r", "right", "starboard", "fight"     -> RIGHT
                        "rear", "aft", "back"                  -> REAR
                        else                                   -> null
                    }
                }
                .toSet()
        }
    }
}
