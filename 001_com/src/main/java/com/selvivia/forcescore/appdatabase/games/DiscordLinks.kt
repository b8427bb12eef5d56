package com.selvivia.forcescore.appdatabase.games

import kotlin.text.Regex

/**
 * Builds Discord profile deep links from a stored Discord user ID.
 *
 * Anything that isn't a plausible snowflake (15–21 digits) yields no link.
 */
object DiscordLinks {

    private val snowflake = Regex("^[0-9]{15,21}$")

    /** https profile link. */
    fun userProfileUrlOrNull(discordId: String?): String? =
        snowflakeOrNull(discordId)?.let { "https://discord.com/users/$it" }

    /** discord:// link that launches the app directly. */
    fun appUrlOrNull(discordId: String?): String? =
        snowflakeOrNull(discordId)?.let { "discord://-/users/$it" }

    private fun snowflakeOrNull(discordId: String?): String? {
        // Null falls through to the pattern and fails it. Surrounding spaces are trimmed, but
        // inner spaces or signs still reject the ID.
        val trimmed = discordId?.trim().orEmpty()
        return trimmed.takeIf { it.matches(snowflake) }
    }
}
