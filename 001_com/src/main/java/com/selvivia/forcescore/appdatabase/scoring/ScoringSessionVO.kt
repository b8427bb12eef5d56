package com.selvivia.forcescore.appdatabase.scoring

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey

import com.selvivia.forcescore.appdatabase.games.GameVO

/**
 * One session per game: gameId is both the primary key and the foreign key, and deleting the game
 * deletes its session.
 */
@Entity(
    tableName = "game_scoring_sessions",
    foreignKeys = [
        ForeignKey(
            entity = GameVO::class,
            parentColumns = ["id"],
            childColumns = ["gameId"],
            onDelete = ForeignKey.CASCADE
        )
    ]
)
data class ScoringSessionVO(
    @PrimaryKey
    @ColumnInfo(name = "gameId")
    val gameId: Long,
    @ColumnInfo(name = "configJson")
    val configJson: String,
    @ColumnInfo(name = "playersJson")
    val playersJson: String,
    @ColumnInfo(name = "playerStatesJson")
    val playerStatesJson: String,
    @ColumnInfo(name = "currentRound")
    val currentRound: Int,
    @ColumnInfo(name = "currentTurn")
    val currentTurn: Int? = null,
    @ColumnInfo(name = "currentPhase")
    val currentPhase: String? = null,
    @ColumnInfo(name = "status")
    val status: String,
    @ColumnInfo(name = "schemaVersion", defaultValue = "1")
    val schemaVersion: Int = 1,
    // Time of the last update to this session.
    @ColumnInfo(name = "updatedAt")
    val updatedAt: Long,
    // Hand changes stored as a JSON array; the column default is an empty array.
    @ColumnInfo(name = "handChangesJson", defaultValue = "'[]'")
    val handChangesJson: String = "[]",
    // Redo order stored as a JSON array; the column default is an empty array.
    @ColumnInfo(name = "redoOrderJson", defaultValue = "'[]'")
    val redoOrderJson: String = "[]"
) {
    /**
     * Matches the schemaVersion field and column default of 1, so these values must change
     * together.
     */
    companion object { const val SCHEMA_VERSION = 1 }
}
