/*
 * Stores the three mission CSV texts, an update time and two user choices in one java.util.prefs
 * user node. cacheData writes all three texts and stamps the time. getCachedData returns them only
 * when all three are present, and clearCache removes them and the stamp. The primary missions text
 * goes through putChunked and getChunked, which split it into numbered parts when it is longer
 * than the per-value limit.
 */
package com.selvivia.forcesmodels.missions

import java.util.prefs.Preferences

/**
 * Simple cache manager for mission data using user preferences.
 */
class MissionsCacheManager {

    private val prefs: Preferences = Preferences.userRoot().node("forces/missions_manager")

    companion object {
        private const val KEY_DEPLOYMENT_MAPS = "deployment_maps_csv"
        private const val KEY_PRIMARY_MISSIONS = "primary_missions_csv"
        private const val KEY_SECONDARY_MISSIONS = "secondary_missions_csv"
        private const val KEY_LAST_UPDATE = "last_update_time"
        private const val KEY_MISSION_PACK = "mission_pack"
        private const val KEY_PREFERRED_MAP = "preferred_deployment_map"
    }

    fun hasCachedData(): Boolean {
        // True when any one of the three texts is stored, so this can be true while getCachedData
        // still returns null.
        return prefs.get(KEY_DEPLOYMENT_MAPS, null) != null ||
               getChunked(KEY_PRIMARY_MISSIONS) != null ||
               prefs.get(KEY_SECONDARY_MISSIONS, null) != null
    }

    suspend fun getCachedData(): Triple<String, String, String>? {
        val deploymentMaps = prefs.get(KEY_DEPLOYMENT_MAPS, null)
        val primaryMissions = getChunked(KEY_PRIMARY_MISSIONS)
        val secondaryMissions = prefs.get(KEY_SECONDARY_MISSIONS, null)

        return if (deploymentMaps != null && primaryMissions != null && secondaryMissions != null) {
            Triple(deploymentMaps, primaryMissions, secondaryMissions)
        } else null
    }

    suspend fun cacheData(deploymentMapsCsv: String, primaryMissionsCsv: String, secondaryMissionsCsv: String) {
        prefs.put(KEY_DEPLOYMENT_MAPS, deploymentMapsCsv)
        putChunked(KEY_PRIMARY_MISSIONS, primaryMissionsCsv)
        prefs.put(KEY_SECONDARY_MISSIONS, secondaryMissionsCsv)
        prefs.putLong(KEY_LAST_UPDATE, System.currentTimeMillis())
    }

    /**
     * Values that fit are stored under the key itself; longer ones are split into numbered parts.
     */
    private fun putChunked(key: String, value: String) {
        // Clearing first matters: an old short value left under the plain key would shadow new
        // numbered parts, because getChunked reads the plain key first.
        removeChunked(key)
        if (value.length <= Preferences.MAX_VALUE_LENGTH) {
            prefs.put(key, value)
            return
        }
        var start = 0
        var index = 0
        while (start < value.length) {
            // With the 8192-character limit, a 20000-character value becomes parts 0, 1 and 2 of
            // 8192, 8192 and 3616 characters.
            var end = minOf(start + Preferences.MAX_VALUE_LENGTH, value.length)
            // Ending a part one character early keeps a surrogate pair from being split across two
            // parts.
            if (end < value.length && Character.isHighSurrogate(value[end - 1])) end--
            prefs.put("${key}_$index", value.substring(start, end))
            start = end
            index++
        }
        // The count is written last, and getChunked needs it to find the parts.
        prefs.putInt("${key}_count", index)
    }

    private fun getChunked(key: String): String? {
        // A value stored whole takes precedence over any numbered parts.
        prefs.get(key, null)?.let { return it }
        val count = prefs.getInt("${key}_count", 0)
        if (count == 0) return null
        val builder = StringBuilder()
        for (i in 0 until count) {
            // If any part is missing, the result is null rather than a partial text.
            builder.append(prefs.get("${key}_$i", null) ?: return null)
        }
        return builder.toString()
    }

    private fun removeChunked(key: String) {
        val count = prefs.getInt("${key}_count", 0)
        for (i in 0 until count) prefs.remove("${key}_$i")
        prefs.remove("${key}_count")
        prefs.remove(key)
    }

    suspend fun clearCache() {
        prefs.remove(KEY_DEPLOYMENT_MAPS)
        removeChunked(KEY_PRIMARY_MISSIONS)
        prefs.remove(KEY_SECONDARY_MISSIONS)
        // The mission pack and preferred map settings are kept.
        prefs.remove(KEY_LAST_UPDATE)
    }

    fun getTimeSinceLastUpdate(): String {
        val lastUpdate = prefs.getLong(KEY_LAST_UPDATE, 0L)
        // A stored time of 0 means cacheData has never run.
        if (lastUpdate == 0L) return "Never"

        val timeDiff = System.currentTimeMillis() - lastUpdate
        // Integer division rounds down: a 90-minute gap gives minutes 90 and hours 1, so the
        // result is "1 hours ago".
        val minutes = timeDiff / (1000 * 60)
        val hours = minutes / 60
        val days = hours / 24

        return when {
            days > 0 -> "$days days ago"
            hours > 0 -> "$hours hours ago"
            minutes > 0 -> "$minutes minutes ago"
            else -> "Just now"
        }
    }

    fun getMissionPackPreference(): String {
        // This pack applies until saveMissionPackPreference stores another.
        return prefs.get(KEY_MISSION_PACK, "CHAPTER_APPROVED_2025_26")
    }

    fun saveMissionPackPreference(missionPack: String) {
        prefs.put(KEY_MISSION_PACK, missionPack)
    }

    fun getPreferredDeploymentMap(): String? {
        return prefs.get(KEY_PREFERRED_MAP, null)
    }

    fun savePreferredDeploymentMap(mapId: String?) {
        if (mapId != null) {
            prefs.put(KEY_PREFERRED_MAP, mapId)
        } else {
            // Passing null removes the key, so getPreferredDeploymentMap returns null again.
            prefs.remove(KEY_PREFERRED_MAP)
        }
    }
}
