/*
 * Keeps a last-update timestamp and several display preferences in a java.util.prefs node under
 * the user root. updateLastUpdateTime records the current time, and isCacheValid compares it with
 * now using a 7-day window. The preference getters return fixed defaults until a value has been
 * saved.
 */
package com.selvivia.forcesmodels.cache

import java.util.prefs.Preferences
import kotlin.time.Clock
import kotlin.time.Duration.Companion.days
import kotlin.time.Instant

// Cache rules:
//  - Last update timestamp is tracked
//  - Cache is valid if timestamp is less than 7 days old.
class StratagemsCacheImpl : StrategemsCache {

    /**
     * One node holds both the timestamp and the display preferences, and the platform's
     * preferences store keeps them across runs.
     */
    private val prefs = Preferences.userRoot().node("forces/stratagems")

    override suspend fun saveFactionsCsv(content: String) {

    }

    override suspend fun saveStratagemsCsv(content: String) {

    }

    override suspend fun saveDetachmentsCsv(content: String) {

    }

    override suspend fun getFactionsCsv(): String? = null

    override suspend fun getStratagemsCsv(): String? = null

    override suspend fun getDetachmentsCsv(): String? = null

    /**
     * This is the only place that writes the timestamp, so callers must invoke it after refreshing
     * data.
     */
    override suspend fun updateLastUpdateTime() {
        prefs.putLong(KEY_LAST_UPDATE, Clock.System.now().toEpochMilliseconds())
    }

    /**
     * A default of 0 marks an absent key. Any stored value of zero or below is also treated as
     * absent.
     */
    override suspend fun getLastUpdateTime(): Instant? {
        val timestamp = prefs.getLong(KEY_LAST_UPDATE, 0L)
        return if (timestamp > 0) Instant.fromEpochMilliseconds(timestamp) else null
    }

    /**
     * Removes only the timestamp, leaving the sort and toggle preferences in place.
     */
    override suspend fun clearCache() {
        prefs.remove(KEY_LAST_UPDATE)
    }

    override suspend fun isCacheValid(): Boolean {
        val lastUpdate = getLastUpdateTime() ?: return false
        val now = Clock.System.now()
        return (now - lastUpdate) < 7.days
    }

    override fun saveSortPreference(sortOption: String) {
        prefs.put(KEY_SORT_PREFERENCE, sortOption)
    }

    /**
     * Returns NAME_ASC when no sort option has been saved.
     */
    override fun getSortPreference(): String = prefs.get(KEY_SORT_PREFERENCE, "NAME_ASC")

    /**
     * The toggle keys are inline literals. Their unset defaults are false for boarding actions,
     * true for core and false for challenger.
     */
    override fun saveBoardingActionsPreference(show: Boolean) {
        prefs.putBoolean("boarding_actions_enabled", show)
    }

    override fun getBoardingActionsPreference(): Boolean = prefs.getBoolean("boarding_actions_enabled", false)

    override fun saveShowCorePreference(show: Boolean) {
        prefs.putBoolean("show_core_enabled", show)
    }

    override fun getShowCorePreference(): Boolean = prefs.getBoolean("show_core_enabled", true)

    override fun saveShowChallengerPreference(show: Boolean) {
        prefs.putBoolean("show_challenger_enabled", show)
    }

    override fun getShowChallengerPreference(): Boolean = prefs.getBoolean("show_challenger_enabled", false)

    companion object {
        private const val KEY_LAST_UPDATE = "last_update_timestamp"
        private const val KEY_SORT_PREFERENCE = "sort_preference"
    }
}
