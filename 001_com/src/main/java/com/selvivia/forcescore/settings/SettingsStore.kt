/*
 * Reads and writes typed settings in the per-user java.util.prefs node "forces/settings". It
 * returns the caller's default when a key is absent or, for booleans and ints, when the stored
 * text doesn't parse.
 */
package com.selvivia.forcescore.settings

import java.util.prefs.Preferences

class SettingsStore {
    private val prefs = Preferences.userRoot().node("forces/settings")

    fun getString(key: String, default: String): String {
        // For the thumbnail-shape key the caller's default is ignored, so an unset shape always
        // reads back as "Square".
        val platformDefault = if (key == SettingsKeys.THUMBNAIL_SHAPE) "Square" else default
        return prefs.get(key, platformDefault)
    }

    fun setString(key: String, value: String) {
        prefs.put(key, value)
    }

    fun getBool(key: String, default: Boolean): Boolean =
        prefs.getBoolean(key, default)

    fun setBool(key: String, value: Boolean) {
        prefs.putBoolean(key, value)
    }

    fun getInt(key: String, default: Int): Int =
        prefs.getInt(key, default)

    fun setInt(key: String, value: Int) {
        prefs.putInt(key, value)
    }
}
