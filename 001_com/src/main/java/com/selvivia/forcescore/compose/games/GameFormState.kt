/*
 * Keeps the editable fields of one game form as Compose snapshot state, seeded from a GameVO row,
 * and turns them back into a GameVO with buildGame. The roster and game-system methods share the
 * private roster short name. With it, picking a system can drop a roster that doesn't fit, and
 * syncRosterMeta can fill it in later for a roster that came from the stored row. Text fields such
 * as scores and points limit stay as strings while editing and are only parsed when the game is
 * built. The savers flatten the form state and the row into positional lists for saved instance
 * state, so each restore must read the indices in the same order its save wrote them.
 */
package com.selvivia.forcescore.compose.games

import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.selvivia.forcescore.appdatabase.RosterMetaVO
import com.selvivia.forcescore.appdatabase.games.GameOutcome
import com.selvivia.forcescore.appdatabase.games.GameStatus
import com.selvivia.forcescore.appdatabase.games.GameVO
import com.selvivia.forcescore.utils.RosterPaths
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.games.GameWizard

import kotlin.time.Clock

/**
 * Editable state of a game form.
 *
 * Holds the form fields as [androidx.compose.runtime.mutableStateOf]s so Compose tracks
 * them directly. [saver] saves and restores them.
 */
@Stable
class GameFormState(
    private val game: GameVO,
    /** Prefilled own name when creating a new game. */
    seedMyName: String = "",
) {
    /**
     * The status is parsed from the stored string here, and buildGame writes it back with
     * status.name.
     */
    var status by mutableStateOf(GameStatus.fromDb(game.status))
    var playedAt by mutableStateOf<Long?>(game.playedAt)
    var opponentName by mutableStateOf(game.opponentName ?: "")
    var opponentFaction by mutableStateOf(game.opponentFaction ?: "")
    var opponentForceDisposition by mutableStateOf(game.opponentForceDisposition ?: "")
    var myForceDisposition by mutableStateOf(game.myForceDisposition ?: "")
    /** The user's own name. */
    var myName by mutableStateOf(game.myName ?: if (game.id == 0L) seedMyName else "")
    var opponentContactId by mutableStateOf(game.opponentContactId)
    var opponentDiscordId by mutableStateOf(game.opponentDiscordId ?: "")
    var rosterFilePath by mutableStateOf(game.rosterFilePath)
    var rosterFileName by mutableStateOf(game.rosterFileName)
    var gameSystem by mutableStateOf(GameWizard.resolveGameSystem(game.gameSystem))
    var outcome by mutableStateOf(GameOutcome.fromDb(game.outcome))
    /**
     * Scores are held as text so a field can hold partial input; buildGame parses them with
     * toIntOrNull, so "" or "7a" becomes null.
     */
    var myScore by mutableStateOf(game.myScore?.toString() ?: "")
    var opponentScore by mutableStateOf(game.opponentScore?.toString() ?: "")
    var missionName by mutableStateOf(game.missionName ?: "")
    var pointsLimit by mutableStateOf(game.pointsLimit?.toString() ?: "")
    var address by mutableStateOf(game.address ?: "")

    /** Photos selected but not yet linked to a saved game. */
    val pendingPhotos = mutableStateListOf<ByteArray>()
    /** Attached photo ids marked for deletion. */
    val deletePhotoIds = mutableStateListOf<Long>()

    /** Wizard short name of the roster — used for the compatibility check. */
    private var rosterMetaShortName by mutableStateOf<String?>(null)

    /** True once a roster was explicitly picked in this form session (vs. an existing game). */
    var rosterPickedInForm: Boolean = false
        /**
         * Only selectRoster sets this. The saver doesn't store it, so after a restore it is false
         * again, as are pendingPhotos and the roster short name.
         */
        private set

    /**
     * An id of 0 marks a row that has not been saved yet, the same test used to seed myName.
     */
    val isNew: Boolean get() = game.id == 0L

    val isPlayed: Boolean get() = status == GameStatus.PLAYED
    /**
     * This is true for every status except PLANNED, the same cases in which changeStatus fills in
     * a date.
     */
    val hasFixedDate: Boolean get() = status != GameStatus.PLANNED

    /** Takes a known roster disposition when a roster was picked here or `myForceDisposition` is still blank. */
    fun applyRosterForceDisposition(disposition: String?, knownDispositions: List<String>) {
        // A null value or one outside knownDispositions returns without changes; for example,
        // "Alpha" with the list ["Beta"] leaves the field as it is.
        val clean = disposition?.takeIf { it in knownDispositions } ?: return
        // An explicit pick in this form may overwrite a typed value, while a roster from an
        // existing game only fills a blank field.
        if (rosterPickedInForm || myForceDisposition.isBlank()) {
            myForceDisposition = clean
        }
    }

    fun selectGameSystem(system: GameSystem) {
        gameSystem = system
        // Changing the system drops a roster that doesn't match it.
        val roster = rosterMetaShortName
        // While the roster's short name is unknown (null), the roster is kept for any system;
        // syncRosterMeta may fill the name in later.
        if (roster != null && !GameWizard.rosterMatches(system, roster)) clearRoster()
    }

    fun selectRoster(meta: RosterMetaVO) {
        // This flag lets applyRosterForceDisposition replace a disposition that is already filled
        // in.
        rosterPickedInForm = true
        rosterFilePath = meta.filePath
        rosterFileName = RosterPaths.leafName(meta.filePath)
        rosterMetaShortName = meta.gameSystemName
        // The system is only inferred when none is chosen. An existing choice is kept even if it
        // doesn't match the roster.
        if (gameSystem == null) gameSystem = GameWizard.gameSystemForShortName(meta.gameSystemName)
    }

    /**
     * rosterPickedInForm is left unchanged, so a later roster pick still counts as picked in this
     * form.
     */
    fun clearRoster() {
        rosterFilePath = null
        rosterFileName = null
        rosterMetaShortName = null
    }

    /** Looks up the roster's wizard name by its file name if it isn't known yet. */
    fun syncRosterMeta(metas: List<RosterMetaVO>) {
        // A known name is never replaced here, so a roster picked with selectRoster keeps its
        // meta.
        if (rosterMetaShortName != null) return
        val leaf = rosterFileName ?: return
        // The first meta whose file leaf name matches wins. With no match the name stays null, and
        // selectGameSystem will then keep the roster.
        rosterMetaShortName = metas.firstOrNull { RosterPaths.leafName(it.filePath) == leaf }?.gameSystemName
    }

    /** Sets the status and, for any status but PLANNED, fills in the current time if no date is set. */
    fun changeStatus(newStatus: GameStatus) {
        status = newStatus
        // Going PLANNED→PLAYED with no date stamps the current time. Going back to PLANNED keeps
        // the date; only clearScheduledDate removes it.
        if (newStatus != GameStatus.PLANNED && playedAt == null) playedAt = now()
    }

    /** Clears the game date. */
    fun clearScheduledDate() {
        // Status is untouched, so a later change to any status but PLANNED stamps a new current
        // time.
        playedAt = null
    }

    /** The date persisted on the game row. */
    val effectiveDate: Long? get() = playedAt

    /** Build the [GameVO] to persist: original identity/notes plus the edited fields. */
    fun buildGame(): GameVO = game.copy(
        rosterFilePath = rosterFilePath,
        rosterFileName = rosterFileName,
        gameSystem = gameSystem?.name,
        playedAt = effectiveDate,
        status = status.name,
        played = isPlayed,
        outcome = if (isPlayed) outcome.name else "UNFINISHED",
        myScore = if (isPlayed) myScore.toIntOrNull() else game.myScore,
        opponentScore = if (isPlayed) opponentScore.toIntOrNull() else game.opponentScore,
        opponentName = opponentName.ifBlank { null },
        opponentFaction = opponentFaction.ifBlank { null },
        opponentForceDisposition = opponentForceDisposition.ifBlank { null },
        myForceDisposition = myForceDisposition.ifBlank { null },
        myName = myName.trim().ifBlank { null },
        opponentContactId = opponentContactId,
        opponentDiscordId = opponentDiscordId.ifBlank { null },
        missionName = missionName.ifBlank { null },
        pointsLimit = pointsLimit.toIntOrNull(),
        address = address.ifBlank { null },
    )

    companion object {
        // The same original game must be passed in, because restore rebuilds the form from it and
        // then overwrites the edited fields. Identity and notes therefore come from that row. The
        // list holds 19 entries at indices 0–18, and the restore indices must match.
        fun saver(game: GameVO): Saver<GameFormState, Any> = listSaver(
            save = { s ->
                listOf(
                    s.status.name, s.playedAt,
                    s.opponentName, s.opponentFaction, s.opponentForceDisposition,
                    s.opponentContactId, s.opponentDiscordId,
                    s.rosterFilePath, s.rosterFileName, s.gameSystem?.name,
                    s.outcome.name,
                    s.myScore, s.opponentScore,
                    s.missionName, s.pointsLimit, s.address,
                    ArrayList(s.deletePhotoIds),
                    s.myForceDisposition, s.myName,
                )
            },
            restore = { list ->
                GameFormState(game).apply {
                    // The form is built with the default seed name, but myName is replaced from
                    // index 18 below anyway.
                    status = GameStatus.fromDb(list[0] as String)
                    playedAt = list[1] as Long?
                    opponentName = list[2] as String
                    opponentFaction = list[3] as String
                    opponentForceDisposition = list[4] as String
                    // The contact id is stored as it is, nullable, unlike the other opponent
                    // fields, which are strings that default to "".
                    opponentContactId = list[5] as String?
                    opponentDiscordId = list[6] as String
                    rosterFilePath = list[7] as String?
                    rosterFileName = list[8] as String?
                    gameSystem = (list[9] as String?)?.let { name -> GameSystem.entries.find { it.name == name } }
                    // The outcome is saved with outcome.name and read back through fromDb, the
                    // same parser the constructor uses.
                    outcome = GameOutcome.fromDb(list[10] as String)
                    myScore = list[11] as String
                    opponentScore = list[12] as String
                    missionName = list[13] as String
                    pointsLimit = list[14] as String
                    address = list[15] as String
                    // The ids were saved as an ArrayList copy of the snapshot list. They are
                    // appended here to the fresh state's empty list.
                    @Suppress("UNCHECKED_CAST")
                    deletePhotoIds.addAll(list[16] as List<Long>)
                    myForceDisposition = list[17] as String
                    // myForceDisposition and myName sit at the end of the list, so their indices
                    // 17 and 18 follow the photo ids.
                    myName = list[18] as String
                }
            },
        )

    }

    /** Current wall-clock time in epoch millis, from the KMP clock. */
    private fun now(): Long = Clock.System.now().toEpochMilliseconds()
}

/**
 * A null game is saved as an empty list. A real game always saves 27 values, so an empty list can
 * only mean null. Saving goes through GameVOSaver within the same SaverScope.
 */
val NullableGameVOSaver: Saver<GameVO?, Any> = Saver(
    save = { g -> if (g == null) emptyList<Any?>() else GameVOSaver.run { save(g) } },
    restore = { saved ->
        val list = saved as List<*>
        if (list.isEmpty()) null else GameVOSaver.restore(list)
    }
)

/**
 * This stores all 27 GameVO values by position, from id at 0 to myName at 26. The restore passes
 * named arguments out of index order, for example myForceDisposition at 22 and myName at 26, so
 * each index must match its place in the save list.
 */
val GameVOSaver: Saver<GameVO, Any> = listSaver(
    save = { g ->
        listOf<Any?>(
            g.id, g.rosterFilePath, g.rosterFileName, g.gameSystem, g.createdAt, g.playedAt,
            g.status, g.played, g.outcome, g.myScore, g.opponentScore, g.opponentName,
            g.opponentFaction, g.opponentForceDisposition, g.opponentContactId, g.opponentDiscordId,
            g.missionName, g.pointsLimit, g.address, g.notes,
            g.detailsJson, g.detailsSchemaVersion, g.myForceDisposition,
            g.reportId, g.reportedAt, g.reportStatus, g.myName
        )
    },
    restore = { v ->
        GameVO(
            id = v[0] as Long, rosterFilePath = v[1] as String?, rosterFileName = v[2] as String?,
            gameSystem = v[3] as String?, createdAt = v[4] as Long, playedAt = v[5] as Long?,
            status = v[6] as String, played = v[7] as Boolean, outcome = v[8] as String,
            myScore = v[9] as Int?, opponentScore = v[10] as Int?, opponentName = v[11] as String?,
            opponentFaction = v[12] as String?, opponentForceDisposition = v[13] as String?,
            myForceDisposition = v[22] as String?, myName = v[26] as String?,
            opponentContactId = v[14] as String?, opponentDiscordId = v[15] as String?,
            missionName = v[16] as String?, pointsLimit = v[17] as Int?,
            address = v[18] as String?, notes = v[19] as String?,
            detailsJson = v[20] as String?, detailsSchemaVersion = v[21] as Int,
            reportId = v[23] as String?, reportedAt = v[24] as Long?, reportStatus = v[25] as String
        )
    }
)
