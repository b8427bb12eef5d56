package com.selvivia.forcescore.appdatabase

import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.ForceInterface
import com.selvivia.forcesmodels.RosterForceFactory
import com.rickclephas.kmp.nativecoroutines.NativeCoroutines
import kotlinx.coroutines.flow.Flow

class RosterMetaRepository(
    private val rosterMetaDAO: RosterMetaDAO
) {

    /**
     * Emits the full list of [RosterMetaVO] records.
     */
    @NativeCoroutines
    fun observeAll(): Flow<List<RosterMetaVO>> = rosterMetaDAO.getAll()

    /** One-shot read of all roster metas. */
    suspend fun getAllOnce(): List<RosterMetaVO> = rosterMetaDAO.getAllRosters()

    /** Writes [meta] through the DAO's insert. */
    suspend fun upsert(meta: RosterMetaVO): Long = rosterMetaDAO.insert(meta)

    /** Returns the record for [path], or null if not found. */
    suspend fun findByPath(path: String): RosterMetaVO? = rosterMetaDAO.findByPath(path)

    /**
     * Records [force] at [path], creating or updating the record.
     *
     * Falls back to a filename-suffix lookup when nothing is stored at [path]; a record found that way
     * is moved to [path], keeping its sync fields and name.
     */
    suspend fun record(force: ForceInterface, path: String): Long {
        // For example, "rosters/army.ros" gives "army.ros". A path ending in '/' gives no file
        // name, so the suffix lookup is skipped.
        val fileName = path.substringAfterLast('/')
        val existing = rosterMetaDAO.findByPath(path)
            ?: if (fileName.isNotEmpty()) rosterMetaDAO.findByFilenameSuffix(fileName) else null

        // The record is keyed by filePath, so a record found by filename under another path is
        // deleted first; otherwise the old path's record would stay alongside the new one.
        if (existing != null && existing.filePath != path) {
            rosterMetaDAO.deleteAt(existing.filePath)
        }

        // lastOpened is not passed, so every call stamps the current time. Sync fields come from
        // the earlier record, and syncPushFailed is false when there was none. A blank roster name
        // keeps the earlier name.
        return rosterMetaDAO.insert(
            RosterMetaVO(
                filePath         = path,
                gameSystemName   = force.gameSystem.shortName(),
                catalogueNames   = force.subdivisions.joinToString(", ") { it.force.catalogueName },
                cost             = force.primaryCost.toString(),
                notes            = force.roster.customNotes,
                syncedRosterId   = existing?.syncedRosterId,
                syncPushFailed   = existing?.syncPushFailed ?: false,
                syncedUpdatedAt  = existing?.syncedUpdatedAt,
                name             = force.roster.name.ifBlank { existing?.name }
            )
        )
    }

    /**
     * Wraps [roster] in a force from RosterForceFactory so the path-move and field-carryover rules
     * of [record] apply.
     */
    suspend fun recordRoster(roster: RosterVO, path: String): Long =
        record(RosterForceFactory.createOrGeneric(roster), path)

    suspend fun findByFilenameSuffix(filename: String): RosterMetaVO? =
        rosterMetaDAO.findByFilenameSuffix(filename)

    suspend fun updateNotes(path: String, notes: String?) =
        rosterMetaDAO.updateNotes(path, notes)

    suspend fun updateSyncedRosterId(path: String, syncedRosterId: String?) =
        rosterMetaDAO.updateSyncedRosterId(path, syncedRosterId)

    suspend fun findBySyncedRosterId(syncedRosterId: String): RosterMetaVO? =
        rosterMetaDAO.findBySyncedRosterId(syncedRosterId)

    suspend fun updateSyncPushFailed(path: String, failed: Boolean) =
        rosterMetaDAO.updateSyncPushFailed(path, failed)

    suspend fun updateSyncedUpdatedAt(path: String, updatedAt: String?) =
        rosterMetaDAO.updateSyncedUpdatedAt(path, updatedAt)

    suspend fun updateName(path: String, name: String?) =
        rosterMetaDAO.updateName(path, name)

    /** Removes the record stored at [path]. */
    suspend fun deleteAt(path: String) = rosterMetaDAO.deleteAt(path)

    suspend fun deleteByFilenameSuffix(filename: String) =
        rosterMetaDAO.deleteByFilenameSuffix(filename)

    suspend fun deleteAllRosterMetas() = rosterMetaDAO.deleteAll()

    suspend fun deleteAllSynced() = rosterMetaDAO.deleteAllSynced()
}
