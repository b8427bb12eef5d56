package com.selvivia.forcescore.appdatabase.gameplans

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import com.selvivia.forcescore.appdatabase.games.GameVO
import kotlin.time.Clock

/**
 * A single persisted game plan. The plan itself is stored as JSON in [planJson], next to the raw
 * model response.
 *
 * @param id Local database identifier (auto-generated).
 * @param rosterFilePath Roster file path.
 * @param rosterFileName Roster file name.
 * @param createdAt Generation time, epoch milliseconds.
 * @param gameSystem Game system of the plan.
 * @param armyFaction Army faction of the plan.
 * @param detachment Detachment, or null.
 * @param missionName Mission name.
 * @param deploymentMapName Deployment map name, or null.
 * @param enemyArmy Opponent army.
 * @param pointsLimit Points limit for the game.
 * @param model Model used for the run, or null.
 * @param planJson JSON-encoded plan.
 * @param rawResponse Raw model response text.
 * @param planSchemaVersion Version of the [planJson] encoding; defaults to 1.
 * @param rosterFingerprint SHA-256 of the roster file at generation time. Null yields an UNKNOWN
 *   [GamePlanStaleness].
 * @param rosterLastModified Roster file last-modified time (ms) at generation time; compared before
 *   the fingerprint.
 * @param gameId Foreign [GameVO] this plan belongs to (CASCADE on delete).
 */
@Entity(
    tableName = "game_plan_records",
    indices = [
        Index(value = ["rosterFileName"]),
        Index(value = ["createdAt"]),
        Index(value = ["gameId"]),
    ],
    foreignKeys = [
        ForeignKey(
            entity = GameVO::class,
            parentColumns = ["id"],
            childColumns = ["gameId"],
            onDelete = ForeignKey.CASCADE
        )
    ]
)
/**
 * id 0 lets Room assign the key on insert, and createdAt is read from the clock each time an
 * instance is built without one, so copies keep the original time. The column default of 1 for
 * planSchemaVersion fills rows that lack the column at the SQL level; new objects get 1 from the
 * Kotlin default. gameId must name an existing game, and deleting that game deletes its plans; the
 * gameId index keeps that cascade lookup off a full table scan.
 */
data class GamePlanRecordVO(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    val id: Long = 0,

    @ColumnInfo(name = "rosterFilePath")
    val rosterFilePath: String,

    @ColumnInfo(name = "rosterFileName")
    val rosterFileName: String,

    @ColumnInfo(name = "createdAt")
    val createdAt: Long = Clock.System.now().toEpochMilliseconds(),

    @ColumnInfo(name = "gameSystem")
    val gameSystem: String,

    @ColumnInfo(name = "armyFaction")
    val armyFaction: String,

    @ColumnInfo(name = "detachment")
    val detachment: String? = null,

    @ColumnInfo(name = "missionName")
    val missionName: String,

    @ColumnInfo(name = "deploymentMapName")
    val deploymentMapName: String? = null,

    @ColumnInfo(name = "enemyArmy")
    val enemyArmy: String,

    @ColumnInfo(name = "pointsLimit")
    val pointsLimit: Int,

    @ColumnInfo(name = "model")
    val model: String? = null,

    @ColumnInfo(name = "planJson")
    val planJson: String,

    @ColumnInfo(name = "rawResponse")
    val rawResponse: String,

    @ColumnInfo(name = "planSchemaVersion", defaultValue = "1")
    val planSchemaVersion: Int = 1,

    @ColumnInfo(name = "rosterFingerprint")
    val rosterFingerprint: String? = null,

    @ColumnInfo(name = "rosterLastModified")
    val rosterLastModified: Long? = null,

    @ColumnInfo(name = "gameId")
    val gameId: Long
)
