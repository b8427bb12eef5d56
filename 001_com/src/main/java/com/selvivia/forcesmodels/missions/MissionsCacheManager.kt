package com.selvivia.forcesmodels.missions

import java.util.prefs.Preferences

/**
 * Simple cache manager for mission data using user preferences.
 */
class MissionsCacheManager {

    /**
     * Every instance shares this user-level node, so values persist across runs and instances.
     */
    private val prefs: Preferences = Preferences.userRoot().node("forces/missions_manager")

    companion object {
        private const val KEY_DEPLOYMENT_MAPS = "deployment_maps_csv"
        private const val KEY_PRIMARY_MISSIONS = "primary_missions_csv"
        private const val KEY_SECONDARY_MISSIONS = "secondary_missions_csv"
        private const val KEY_LAST_UPDATE = "last_update_time"
        private const val KEY_MISSION_PACK = "mission_pack"
        private const val KEY_PREFERRED_MAP = "preferred_deployment_map"
    }

    /**
     * True if any one CSV is stored, even when getCachedData would still return null.
     */
    fun hasCachedData(): Boolean {
        return prefs.get(KEY_DEPLOYMENT_MAPS, null) != null ||
               prefs.get(KEY_PRIMARY_MISSIONS, null) != null ||
               prefs.get(KEY_SECONDARY_MISSIONS, null) != null
    }

    /**
     * Returns null unless all three CSVs are present; the order is maps, primary, secondary.
     */
    suspend fun getCachedData(): Triple<String, String, String>? {
        val deploymentMaps = prefs.get(KEY_DEPLOYMENT_MAPS, null)
        val primaryMissions = prefs.get(KEY_PRIMARY_MISSIONS, null)
        val secondaryMissions = prefs.get(KEY_SECONDARY_MISSIONS, null)

        return if (deploymentMaps != null && primaryMissions != null && secondaryMissions != null) {
            Triple(deploymentMaps, primaryMissions, secondaryMissions)
        } else null
    }

    suspend fun cacheData(deploymentMapsCsv: String, primaryMissionsCsv: String, secondaryMissionsCsv: String) {
        prefs.put(KEY_DEPLOYMENT_MAPS, deploymentMapsCsv)
        prefs.put(KEY_PRIMARY_MISSIONS, primaryMissionsCsv)
        prefs.put(KEY_SECONDARY_MISSIONS, secondaryMissionsCsv)
        prefs.putLong(KEY_LAST_UPDATE, System.currentTimeMillis())
    }

    /**
     * Leaves the mission pack and preferred map preferences in place.
     */
    suspend fun clearCache() {
        prefs.remove(KEY_DEPLOYMENT_MAPS)
        prefs.remove(KEY_PRIMARY_MISSIONS)
        prefs.remove(KEY_SECONDARY_MISSIONS)
        prefs.remove(KEY_LAST_UPDATE)
    }

    fun getTimeSinceLastUpdate(): String {
        // Zero means no timestamp was ever stored.
        val lastUpdate = prefs.getLong(KEY_LAST_UPDATE, 0L)
        if (lastUpdate == 0L) return "Never"

        // Integer division truncates at each step: 150 minutes gives "2 hours ago", and under a
        // minute or a negative difference gives "Just now".
        val timeDiff = System.currentTimeMillis() - lastUpdate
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
        val pack: String = prefs.get(KEY_MISSION_PACK, "CHAPTER_APPROVED_2025_26")
        return pack
    }

    fun saveMissionPackPreference(missionPack: String) {
        prefs.put(KEY_MISSION_PACK, missionPack)
    }

    fun getPreferredDeploymentMap(): String? {
        return prefs.get(KEY_PREFERRED_MAP, null)
    }

    /**
     * Null removes the key, so getPreferredDeploymentMap then returns null.
     */
    fun savePreferredDeploymentMap(mapId: String?) {
        if (mapId != null) {
            prefs.put(KEY_PREFERRED_MAP, mapId)
        } else {
            prefs.remove(KEY_PREFERRED_MAP)
        }
    }
}
