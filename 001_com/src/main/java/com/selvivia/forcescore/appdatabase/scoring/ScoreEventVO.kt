package com.selvivia.forcescore.appdatabase.scoring

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

import com.selvivia.forcescore.appdatabase.games.GameVO
import com.selvivia.forcesmodels.scoring.ScoreEvent

/**
 * The score ledger. One row per [ScoreEvent]; an undone record is a tombstone — [deletedAt] set,
 * with [redoable] flagging whether it can be restored.
 *
 * Every row carries the audit columns [updatedAt] + [deletedAt] and a stable [id] (the event's own
 * id, reused here as the conflict key): that pair is what reconciling concurrent versions of a row
 * relies on (newest [updatedAt] wins, tombstones included) — see [ScoreLedgerMerge].
 *
 * [round]/[turn]/[phase] are nullable because a captured event is not always in context.
 */
@Entity(
    tableName = "game_score_events",
    indices = [Index("gameId"), Index(value = ["gameId", "playerId"])],
    foreignKeys = [
        ForeignKey(
            entity = GameVO::class,
            parentColumns = ["id"],
            childColumns = ["gameId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
)
/**
 * Deleting the parent game row removes all its events through the CASCADE key. The id is the
 * primary key, so a second write with the same id replaces the row instead of adding one.
 * Per-player lookups within a game use the (gameId, playerId) index.
 */
data class ScoreEventVO(
    @PrimaryKey
    @ColumnInfo(name = "id")
    val id: String,
    @ColumnInfo(name = "gameId")
    val gameId: Long,
    @ColumnInfo(name = "playerId")
    val playerId: String,
    @ColumnInfo(name = "categoryId")
    val categoryId: String,
    @ColumnInfo(name = "points")
    val points: Int,
    @ColumnInfo(name = "timestamp")
    val timestamp: Long,
    @ColumnInfo(name = "sourceId")
    val sourceId: String? = null,
    @ColumnInfo(name = "conditionId")
    val conditionId: String? = null,
    @ColumnInfo(name = "round")
    val round: Int? = null,
    @ColumnInfo(name = "turn")
    val turn: Int? = null,
    @ColumnInfo(name = "phase")
    val phase: String? = null,
    @ColumnInfo(name = "description")
    val description: String? = null,
    @ColumnInfo(name = "updatedAt")
    val updatedAt: Long,
    @ColumnInfo(name = "deletedAt")
    val deletedAt: Long? = null,
    @ColumnInfo(name = "redoable", defaultValue = "0")
    val redoable: Boolean = false,
) {
    /** True when this row is a live ledger entry (not tombstoned). */
    val isLive: Boolean get() = deletedAt == null

    /**
     * Drops gameId and the audit columns (updatedAt, deletedAt, redoable); to rebuild the row from
     * the event, pass them back through of().
     */
    fun toEvent(): ScoreEvent = ScoreEvent(
        id = id,
        playerId = playerId,
        categoryId = categoryId,
        points = points,
        timestamp = timestamp,
        sourceId = sourceId,
        conditionId = conditionId,
        round = round,
        turn = turn,
        phase = phase,
        description = description,
    )

    companion object {
        // With the defaults the row is live and not redoable; pass deletedAt to write a tombstone
        // for the same event id.
        fun of(event: ScoreEvent, gameId: Long, updatedAt: Long, deletedAt: Long? = null, redoable: Boolean = false): ScoreEventVO = ScoreEventVO(
            id = event.id,
            gameId = gameId,
            playerId = event.playerId,
            categoryId = event.categoryId,
            points = event.points,
            timestamp = event.timestamp,
            sourceId = event.sourceId,
            conditionId = event.conditionId,
            round = event.round,
            turn = event.turn,
            phase = event.phase,
            description = event.description,
            updatedAt = updatedAt,
            deletedAt = deletedAt,
            redoable = redoable,
        )
    }
}
