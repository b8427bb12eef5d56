/*
 * Stores mission-related text for each game system as plain files in one directory under the
 * user's home folder, with one file per content kind and a separate timestamp file per system.
 * Each save writes its content file and then rewrites that system's timestamp, so the cache age
 * follows the latest save of any component. Reads return null when a file is missing, unreadable
 * or empty. getLastUpdateTime parses the timestamp file, and isCacheValid uses it, so a system
 * that was never saved is never valid.
 */
package com.selvivia.forcesmodels.cache

import com.selvivia.forcesmodels.GameSystem
import java.io.File
import kotlin.time.Clock
import kotlin.time.Duration.Companion.days
import kotlin.time.Instant

// Cache rules:
//  - Last update timestamp is tracked per game system
//  - Last update timestamp is also updated when any single component is saved.
//  - Cache is valid if timestamp is less than 7 days old.
class MissionsCacheImpl : MissionsCache {

    /**
     * Resolved on first use, and mkdirs creates any missing parents. Its result is not checked, so
     * if the directory cannot be made, later reads and writes go through their runCatching paths.
     */
    private val dir: File by lazy {
        val home = File(System.getProperty("user.home"), ".forces/missions")
        home.mkdirs()
        home
    }

    /**
     * The name becomes the file-name suffix, so two game systems with the same name would share
     * all five files.
     */
    private fun gameSystemKey(gameSystem: com.selvivia.forcesmodels.GameSystem): String = gameSystem.name

    private fun deploymentMapsFile(gameSystem: GameSystem) =
        File(dir, "deployment_maps_${gameSystemKey(gameSystem)}.txt")

    private fun primaryMissionsFile(gameSystem: GameSystem) =
        File(dir, "primary_missions_${gameSystemKey(gameSystem)}.txt")

    private fun secondaryMissionsFile(gameSystem: GameSystem) =
        File(dir, "secondary_missions_${gameSystemKey(gameSystem)}.txt")

    private fun aosBattlePackFile(gameSystem: GameSystem) =
        File(dir, "aos_battle_pack_${gameSystemKey(gameSystem)}.txt")

    private fun lastUpdateFile(gameSystem: GameSystem) =
        File(dir, "last_update_${gameSystemKey(gameSystem)}.txt")

    /**
     * Errors are swallowed, so callers cannot tell whether the content was written.
     */
    private fun write(file: File, content: String) {
        runCatching { file.writeText(content) }
    }

    /**
     * An empty file is treated like a missing one. For example, an empty timestamp file makes
     * getLastUpdateTime return null and isCacheValid return false.
     */
    private fun read(file: File): String? {
        if (!file.exists()) return null
        val content = runCatching { file.readText() }.getOrNull()
        return content?.takeIf { it.isNotEmpty() }
    }

    /**
     * Stores epoch milliseconds as decimal text, which getLastUpdateTime parses back with
     * toLongOrNull.
     */
    private fun touchLastUpdate(gameSystem: GameSystem) {
        val now = Clock.System.now().toEpochMilliseconds().toString()
        write(lastUpdateFile(gameSystem), now)
    }

    /**
     * The timestamp is refreshed even when the content write failed, because write reports no
     * error.
     */
    override suspend fun saveW40kDeploymentMaps(content: String, gameSystem: GameSystem) {
        write(deploymentMapsFile(gameSystem), content)
        touchLastUpdate(gameSystem)
    }

    override suspend fun saveW40kPrimaryMissions(content: String, gameSystem: GameSystem) {
        write(primaryMissionsFile(gameSystem), content)
        touchLastUpdate(gameSystem)
    }

    override suspend fun saveW40kSecondaryMissions(content: String, gameSystem: GameSystem) {
        write(secondaryMissionsFile(gameSystem), content)
        touchLastUpdate(gameSystem)
    }

    override suspend fun getW40kDeploymentMaps(gameSystem: GameSystem): String? =
        read(deploymentMapsFile(gameSystem))

    override suspend fun getW40kPrimaryMissions(gameSystem: GameSystem): String? =
        read(primaryMissionsFile(gameSystem))

    override suspend fun getW40kSecondaryMissions(gameSystem: GameSystem): String? =
        read(secondaryMissionsFile(gameSystem))

    // AoS Battle Pack methods
    override suspend fun saveAosBattlePack(content: String, gameSystem: GameSystem) {
        write(aosBattlePackFile(gameSystem), content)
        touchLastUpdate(gameSystem)
    }

    override suspend fun getAosBattlePack(gameSystem: GameSystem): String? =
        read(aosBattlePackFile(gameSystem))

    /**
     * Text that is not a number yields null rather than an exception.
     */
    override suspend fun getLastUpdateTime(gameSystem: GameSystem): Instant? {
        val str = read(lastUpdateFile(gameSystem)) ?: return null
        return str.toLongOrNull()?.let { Instant.fromEpochMilliseconds(it) }
    }

    /**
     * Deletes only this system's five known files. delete returns false for absent files, so
     * clearing a system that was never cached does nothing.
     */
    override suspend fun clearCache(gameSystem: GameSystem) {
        runCatching { deploymentMapsFile(gameSystem).delete() }
        runCatching { primaryMissionsFile(gameSystem).delete() }
        runCatching { secondaryMissionsFile(gameSystem).delete() }
        runCatching { aosBattlePackFile(gameSystem).delete() }
        runCatching { lastUpdateFile(gameSystem).delete() }
    }

    /**
     * Removes every entry in the directory, including files for all game systems. listFiles
     * returns null if the directory cannot be listed.
     */
    override suspend fun clearAllCache() {
        runCatching { dir.listFiles()?.forEach { it.delete() } }
    }

    /**
     * The comparison is strict. An update made 6 days 23 hours ago is valid, but one made exactly
     * 7 days ago is not.
     */
    override suspend fun isCacheValid(gameSystem: GameSystem): Boolean {
        val lastUpdate = getLastUpdateTime(gameSystem) ?: return false
        val now = Clock.System.now()
        return (now - lastUpdate) < 7.days
    }
}
