package com.selvivia.forcescore.tournaments.models

/**
 * Maps a meta faction name onto an exact BCP faction name from the given list.
 * An exact match is tried first; otherwise the part after the last " - " segment
 * is matched case-insensitively, ignoring any parenthesised suffix on either side.
 */
object BCPFactionNameMatcher {
    fun resolve(metaFactionName: String, bcpFactionNames: List<String>): String? {
        bcpFactionNames.firstOrNull { it == metaFactionName }?.let { return it }
        // e.g. "Imperium - Space Marines (Codex)" gives "space marines"; names without " - " are
        // used whole.
        val target = normalize(metaFactionName.substringAfterLast(" - "))
        // Otherwise an empty target would match any name that is blank or starts with '('.
        if (target.isEmpty()) return null
        return bcpFactionNames.firstOrNull { normalize(it) == target }
    }

    // Drops everything from the first '(' on, then trims and lowercases.
    private fun normalize(name: String): String =
        name.substringBefore('(').trim().lowercase()
}
