/*
 * Defines the stored game row and small helpers over it. Status is kept as text, and the
 * extensions parse it through GameStatus.fromDb, so an unknown value reads as PLANNED: neither
 * played nor playing. The played flag is a separate column. Its default follows the status
 * argument only when a GameVO is built without it, so a later copy() that changes status leaves
 * played as it was. The labels map enum values to fixed English text.
 */
package com.selvivia.forcescore.appdatabase.games

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import kotlin.time.Clock
import kotlin.time.ExperimentalTime

/**
 * Indexes rosterFileName so lookups by that column need not scan the whole table.
 */
@Entity(
    tableName = "games",
    indices = [
        Index(value = ["rosterFileName"])
    ]
)
/**
 * An id of 0 lets Room assign the next key on insert. createdAt defaults to the current epoch
 * milliseconds when the constructor runs. The ColumnInfo defaultValues set only the SQL schema
 * defaults, not these Kotlin defaults.
 */
data class GameVO @OptIn(ExperimentalTime::class) constructor(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo("id") val id: Long = 0,

    @ColumnInfo("rosterFilePath") val rosterFilePath: String? = null,
    @ColumnInfo("rosterFileName") val rosterFileName: String? = null,
    @ColumnInfo("gameSystem") val gameSystem: String? = null,

    @ColumnInfo("createdAt") val createdAt: Long = Clock.System.now().toEpochMilliseconds(),
    @ColumnInfo("playedAt") val playedAt: Long? = null,

    @ColumnInfo("status", defaultValue = "PLANNED") val status: String = "PLANNED",
    @ColumnInfo("played", defaultValue = "0") val played: Boolean = status == "PLAYED",

    @ColumnInfo("outcome") val outcome: String = "UNFINISHED",

    @ColumnInfo("myScore") val myScore: Int? = null,
    @ColumnInfo("opponentScore") val opponentScore: Int? = null,

    @ColumnInfo("opponentName") val opponentName: String? = null,
    @ColumnInfo("opponentFaction") val opponentFaction: String? = null,
    @ColumnInfo("opponentForceDisposition") val opponentForceDisposition: String? = null,
    @ColumnInfo("myForceDisposition") val myForceDisposition: String? = null,

    @ColumnInfo("myName") val myName: String? = null,
    @ColumnInfo("opponentContactId") val opponentContactId: String? = null,
    @ColumnInfo("opponentDiscordId") val opponentDiscordId: String? = null,

    @ColumnInfo("missionName") val missionName: String? = null,
    @ColumnInfo("pointsLimit") val pointsLimit: Int? = null,

    @ColumnInfo("address") val address: String? = null,

    @ColumnInfo("notes") val notes: String? = null,

    @ColumnInfo("detailsJson") val detailsJson: String? = null,
    @ColumnInfo("detailsSchemaVersion", defaultValue = "1") val detailsSchemaVersion: Int = 1,

    @ColumnInfo("reportId") val reportId: String? = null,
    @ColumnInfo("reportedAt") val reportedAt: Long? = null,
    @ColumnInfo("reportStatus", defaultValue = "NONE") val reportStatus: String = "NONE",

    @ColumnInfo("mySecondaryMode") val mySecondaryMode: String? = null,
    @ColumnInfo("opponentSecondaryMode") val opponentSecondaryMode: String? = null,
)


/**
 * Reads the status text, not the played column, so the two can disagree.
 */
val GameVO.isPlayed: Boolean get() = GameStatus.fromDb(status) == GameStatus.PLAYED
val GameVO.isPlaying: Boolean get() = GameStatus.fromDb(status) == GameStatus.PLAYING
fun GameVO.withNotes(notes: String?): GameVO = copy(notes = notes)

/** Short, user-facing label for a game status. */
val GameStatus.displayLabel: String
    get() = when (this) {
        // The when has no else branch, so adding a GameStatus entry fails compilation until it
        // gets a label.
        GameStatus.PLANNED -> "Not played yet"
        GameStatus.PLAYING -> "Playing"
        GameStatus.PLAYED -> "Played"
    }

val GameOutcome.displayLabel: String
    get() = when (this) {
        GameOutcome.WIN -> "Win"
        GameOutcome.LOSS -> "Loss"
        GameOutcome.DRAW -> "Draw"
        GameOutcome.UNFINISHED -> "Unfinished"
    }
