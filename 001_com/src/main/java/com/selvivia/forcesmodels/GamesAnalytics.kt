/*
 * Collects the string identifiers used for games analytics: event names, the parameter keys sent
 * with them, and two helpers that turn optional values into parameter strings. scoringModeParam
 * returns "ruleset" for any non-null ruleset id, even an empty one, and "manual" only for null.
 * gameSystemParam maps null or blank input, such as "  ", to "unknown", and otherwise passes the
 * text through unchanged, including any surrounding whitespace.
 */
package com.selvivia.forcesmodels

/**
 * As an object, this is one shared instance for every caller, and each property is a val without a
 * custom getter, so each value is fixed once it is initialized.
 */
object GamesAnalytics {

    // Event names --------------------------------------------------------------
    val tabViewed = "games_tab_viewed"
    val viewModeChanged = "games_view_mode_changed"
    val created = "game_created"
    val updated = "game_updated"
    val deleted = "game_deleted"
    val detailsViewed = "game_details_viewed"
    val tabSelected = "game_tab_selected"
    val started = "game_started"
    val finished = "game_finished"
    val rematchCreated = "game_rematch_created"
    val calendarEventCreated = "game_calendar_event_created"
    val calendarDaySelected = "game_calendar_day_selected"
    val notesSaved = "game_notes_saved"
    val emojiTagSet = "game_emoji_tag_set"
    val rosterLinked = "game_roster_linked"
    val opponentDiscordOpened = "game_opponent_discord_opened"
    val addressOpened = "game_address_opened"
    val photoAdded = "game_photo_added"
    val photoViewed = "game_photo_viewed"
    val photoTagsSet = "game_photo_tags_set"
    val photoSaved = "game_photo_saved"
    val scoringStarted = "game_scoring_started"
    val scoringReset = "game_scoring_reset"
    val scoreRecorded = "game_score_recorded"
    val scoringCompleted = "game_scoring_completed"
    val scoreTrackerOpened = "game_score_tracker_opened"
    val planViewed = "game_plan_viewed"
    val planGenerateTapped = "game_plan_generate_tapped"

    // Parameter keys -----------------------------------------------------------
    val paramGameSystem = "game_system"
    val paramStatus = "status"
    val paramOutcome = "outcome"
    val paramTab = "tab"
    val paramMode = "mode"
    val paramSource = "source"
    val paramDestination = "destination"
    val paramEntry = "entry"
    val paramTag = "tag"
    val paramTagCount = "tag_count"
    val paramHasTags = "has_tags"
    val paramGameCount = "game_count"
    val paramRoundsScored = "rounds_scored"
    val paramPro = "pro"

    // Convenience helpers ------------------------------------------------------

    fun scoringModeParam(rulesetId: String?): String =
        if (rulesetId != null) "ruleset" else "manual"

    /** GameSystem param — falls back to "unknown" when null or blank. */
    fun gameSystemParam(gameSystem: String?): String =
        gameSystem?.takeIf { it.isNotBlank() } ?: "unknown"
}
