/*
 * Declares the queries over roster_metas, the table of saved roster metadata. filePath identifies
 * a roster for lookups, per-field updates and deletes, and a separate synced id links a roster to
 * its synced copy. Lists come back most recently opened first, either as a Flow for observers or
 * as a one-shot suspend read.
 */
package com.selvivia.forcescore.appdatabase

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface RosterMetaDAO {
    /**
     * The Flow emits again whenever Room sees roster_metas change; getAllRosters runs the same
     * query once.
     */
    @Query("SELECT * FROM roster_metas ORDER by lastOpened DESC")
    fun getAll(): Flow<List<RosterMetaVO>>

    @Query("SELECT * FROM roster_metas ORDER by lastOpened DESC")
    suspend fun getAllRosters(): List<RosterMetaVO>

    /**
     * Exact path match. The filename-suffix queries below instead match a path equal to the name
     * or ending in "/" or "\" plus the name: for "a.ros" (length 5), substr(filePath, -6) must
     * equal "/a.ros" or "\a.ros", so "dir/a.ros" matches and "dir/xa.ros" does not.
     */
    @Query("SELECT * FROM roster_metas WHERE filePath = :path LIMIT 1")
    suspend fun findByPath(path: String): RosterMetaVO?

    @Query("SELECT * FROM roster_metas WHERE filePath = :filename OR substr(filePath, -length(:filename) - 1) IN ('/' || :filename, '\\' || :filename) ORDER BY lastOpened DESC LIMIT 1")
    suspend fun findByFilenameSuffix(filename: String): RosterMetaVO?

    @Query("SELECT * FROM roster_metas WHERE syncedRosterId = :syncedRosterId LIMIT 1")
    suspend fun findBySyncedRosterId(syncedRosterId: String): RosterMetaVO?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(rosterMeta: RosterMetaVO): Long

    /**
     * REPLACE deletes any row that conflicts with a new one before inserting it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(vararg rosterMetas: RosterMetaVO)

    /**
     * Room matches the row to delete by the entity's primary key.
     */
    @Delete
    suspend fun delete(rosterMeta: RosterMetaVO)

    /**
     * The update methods change only the named column on rows whose filePath equals path, and do
     * nothing if no row matches.
     */
    @Query("UPDATE roster_metas SET notes = :notes WHERE filePath = :path")
    suspend fun updateNotes(path: String, notes: String?)

    @Query("UPDATE roster_metas SET syncedRosterId = :syncedRosterId WHERE filePath = :path")
    suspend fun updateSyncedRosterId(path: String, syncedRosterId: String?)

    @Query("UPDATE roster_metas SET syncPushFailed = :failed WHERE filePath = :path")
    suspend fun updateSyncPushFailed(path: String, failed: Boolean)

    @Query("UPDATE roster_metas SET syncedUpdatedAt = :updatedAt WHERE filePath = :path")
    suspend fun updateSyncedUpdatedAt(path: String, updatedAt: String?)

    @Query("UPDATE roster_metas SET name = :name WHERE filePath = :path")
    suspend fun updateName(path: String, name: String?)

    /**
     * In SQLite == means the same as =.
     */
    @Query("DELETE FROM roster_metas WHERE filePath == :path")
    suspend fun deleteAt(path: String)

    // Match a path equal to the filename or ending with a separator ('/' or '\') followed by the filename
    @Query("DELETE FROM roster_metas WHERE filePath = :filename OR substr(filePath, -length(:filename) - 1) IN ('/' || :filename, '\\' || :filename)")
    suspend fun deleteByFilenameSuffix(filename: String)

    @Query("DELETE FROM roster_metas")
    suspend fun deleteAll()

    /**
     * Rows whose syncedRosterId is NULL are kept by this delete.
     */
    @Query("DELETE FROM roster_metas WHERE syncedRosterId IS NOT NULL")
    suspend fun deleteAllSynced()
}
