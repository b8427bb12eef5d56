/*
 * Stores a game's scoring state in SQLite through Room. Each game has one row in
 * game_scoring_sessions and any number of rows in game_score_events, and both tables are keyed by
 * gameId. The constructor builds two upsert adapters, one per table, and each pairs an INSERT with
 * an UPDATE on that table's primary key; upsertSession and upsertEvents pass rows to them inside a
 * write transaction. Reads come in pairs that share the same SQL and row mapping: a one-shot
 * suspend read and a Flow that runs the query again whenever Room reports that table as changed.
 * Each query method here prepares, binds, steps and closes its statement inside one connection
 * lambda, so no statement stays open between calls.
 */
package com.selvivia.forcescore.appdatabase.scoring

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * These suppressions only silence compiler and lint warnings for this class; they change nothing
 * at runtime.
 */
@Suppress(
    "ArrayInDataClass",
    "EnumEntryName",
    "RemoveRedundantQualifierName",
    "UNCHECKED_CAST",
)
/**
 * Implements ScoringSessionDAO against the RoomDatabase passed in. Every method borrows its
 * connection from that database through performSuspending or createFlow, so callers never handle
 * connections or statements themselves.
 */
public class ScoringSessionDAO_Impl(
    __db: RoomDatabase,
) : ScoringSessionDAO {
    /**
     * This is the single database every read, write and observed Flow in this class runs against,
     * and it is also the source of the table-change signals that createFlow listens to.
     */
    private val __db: RoomDatabase

    /**
     * Upserts session rows. The INSERT is tried first, and when it conflicts on the gameId key
     * Room's upsert adapter runs the UPDATE, which matches the same gameId, so each game keeps
     * exactly one session row.
     */
    private val __upsertAdapterOfScoringSessionVO: EntityUpsertAdapter<ScoringSessionVO>

    /**
     * Upserts event rows in the same way as the session adapter, but conflicts are resolved on the
     * text id, so an event sent again with an existing id replaces the stored row instead of
     * adding a duplicate.
     */
    private val __upsertAdapterOfScoreEventVO: EntityUpsertAdapter<ScoreEventVO>
    /**
     * Both adapters are built once here and reused by every upsert call. Each one holds the INSERT
     * and UPDATE SQL that it prepares on whatever connection upsert is given.
     */
    init {
        this.__db = __db
        this.__upsertAdapterOfScoringSessionVO = EntityUpsertAdapter<ScoringSessionVO>(object : EntityInsertAdapter<ScoringSessionVO>() {
            // There are twelve placeholders in this column order, and bind indices 1 to 12 below
            // must follow it exactly. Adding or reordering a column means changing both this SQL
            // and the bind calls, or the values land in the wrong columns.
            protected override fun createQuery(): String = "INSERT INTO `game_scoring_sessions` (`gameId`,`configJson`,`playersJson`,`playerStatesJson`,`currentRound`,`currentTurn`,`currentPhase`,`status`,`schemaVersion`,`updatedAt`,`handChangesJson`,`redoOrderJson`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

            protected override fun bind(statement: SQLiteStatement, entity: ScoringSessionVO) {
                // The entity's gameId is written as given, so the caller chooses the key and
                // nothing is generated by SQLite here.
                statement.bindLong(1, entity.gameId)
                statement.bindText(2, entity.configJson)
                statement.bindText(3, entity.playersJson)
                statement.bindText(4, entity.playerStatesJson)
                statement.bindLong(5, entity.currentRound.toLong())
                // A null turn is bound as SQL NULL rather than 0, so a session without a turn
                // reads back as null and not as turn 0.
                val _tmpCurrentTurn: Int? = entity.currentTurn
                if (_tmpCurrentTurn == null) {
                    statement.bindNull(6)
                } else {
                    statement.bindLong(6, _tmpCurrentTurn.toLong())
                }
                // currentPhase follows the same rule: null stays NULL in the table, and any
                // string, including an empty one, is stored as text.
                val _tmpCurrentPhase: String? = entity.currentPhase
                if (_tmpCurrentPhase == null) {
                    statement.bindNull(7)
                } else {
                    statement.bindText(7, _tmpCurrentPhase)
                }
                // status is stored as plain text with no conversion, so any value the entity
                // carries is written unchecked.
                statement.bindText(8, entity.status)
                statement.bindLong(9, entity.schemaVersion.toLong())
                statement.bindLong(10, entity.updatedAt)
                statement.bindText(11, entity.handChangesJson)
                statement.bindText(12, entity.redoOrderJson)
            }
        }, object : EntityDeleteOrUpdateAdapter<ScoringSessionVO>() {
            // There are thirteen placeholders: the twelve SET values plus the WHERE key. Because
            // gameId is both set and matched, the update rewrites the row in place and keeps its
            // key.
            protected override fun createQuery(): String = "UPDATE `game_scoring_sessions` SET `gameId` = ?,`configJson` = ?,`playersJson` = ?,`playerStatesJson` = ?,`currentRound` = ?,`currentTurn` = ?,`currentPhase` = ?,`status` = ?,`schemaVersion` = ?,`updatedAt` = ?,`handChangesJson` = ?,`redoOrderJson` = ? WHERE `gameId` = ?"

            protected override fun bind(statement: SQLiteStatement, entity: ScoringSessionVO) {
                statement.bindLong(1, entity.gameId)
                statement.bindText(2, entity.configJson)
                statement.bindText(3, entity.playersJson)
                statement.bindText(4, entity.playerStatesJson)
                statement.bindLong(5, entity.currentRound.toLong())
                val _tmpCurrentTurn: Int? = entity.currentTurn
                if (_tmpCurrentTurn == null) {
                    statement.bindNull(6)
                } else {
                    statement.bindLong(6, _tmpCurrentTurn.toLong())
                }
                val _tmpCurrentPhase: String? = entity.currentPhase
                if (_tmpCurrentPhase == null) {
                    statement.bindNull(7)
                } else {
                    statement.bindText(7, _tmpCurrentPhase)
                }
                statement.bindText(8, entity.status)
                statement.bindLong(9, entity.schemaVersion.toLong())
                statement.bindLong(10, entity.updatedAt)
                statement.bindText(11, entity.handChangesJson)
                statement.bindText(12, entity.redoOrderJson)
                // Index 13 fills the WHERE clause with the same gameId, so the update targets
                // exactly the row that the failed insert collided with.
                statement.bindLong(13, entity.gameId)
            }
        }, )
        this.__upsertAdapterOfScoreEventVO = EntityUpsertAdapter<ScoreEventVO>(object : EntityInsertAdapter<ScoreEventVO>() {
            // There are fifteen placeholders in the column order below. Every nullable field is
            // bound as NULL when absent, so each index is filled on every call.
            protected override fun createQuery(): String = "INSERT INTO `game_score_events` (`id`,`gameId`,`playerId`,`categoryId`,`points`,`timestamp`,`sourceId`,`conditionId`,`round`,`turn`,`phase`,`description`,`updatedAt`,`deletedAt`,`redoable`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

            protected override fun bind(statement: SQLiteStatement, entity: ScoreEventVO) {
                // id is the text key that the UPDATE's WHERE clause matches, so two events with
                // the same id can never coexist in the table.
                statement.bindText(1, entity.id)
                statement.bindLong(2, entity.gameId)
                statement.bindText(3, entity.playerId)
                statement.bindText(4, entity.categoryId)
                // points is widened from Int to Long. The readers narrow it back with toInt, so
                // any value written through this adapter round-trips exactly, negative scores
                // included.
                statement.bindLong(5, entity.points.toLong())
                statement.bindLong(6, entity.timestamp)
                val _tmpSourceId: String? = entity.sourceId
                if (_tmpSourceId == null) {
                    statement.bindNull(7)
                } else {
                    statement.bindText(7, _tmpSourceId)
                }
                val _tmpConditionId: String? = entity.conditionId
                if (_tmpConditionId == null) {
                    statement.bindNull(8)
                } else {
                    statement.bindText(8, _tmpConditionId)
                }
                // round and turn are nullable here, unlike the session's currentRound, so an event
                // can be stored without being tied to a round or a turn.
                val _tmpRound: Int? = entity.round
                if (_tmpRound == null) {
                    statement.bindNull(9)
                } else {
                    statement.bindLong(9, _tmpRound.toLong())
                }
                val _tmpTurn: Int? = entity.turn
                if (_tmpTurn == null) {
                    statement.bindNull(10)
                } else {
                    statement.bindLong(10, _tmpTurn.toLong())
                }
                val _tmpPhase: String? = entity.phase
                if (_tmpPhase == null) {
                    statement.bindNull(11)
                } else {
                    statement.bindText(11, _tmpPhase)
                }
                val _tmpDescription: String? = entity.description
                if (_tmpDescription == null) {
                    statement.bindNull(12)
                } else {
                    statement.bindText(12, _tmpDescription)
                }
                statement.bindLong(13, entity.updatedAt)
                // A null deletedAt is stored as NULL. The SELECT queries in this class do not
                // filter on this column, so rows with a deletedAt value are still returned to
                // callers.
                val _tmpDeletedAt: Long? = entity.deletedAt
                if (_tmpDeletedAt == null) {
                    statement.bindNull(14)
                } else {
                    statement.bindLong(14, _tmpDeletedAt)
                }
                // SQLite has no boolean type, so redoable is written as 1 for true and 0 for
                // false. The readers below treat any nonzero value as true.
                val _tmp: Int = if (entity.redoable) 1 else 0
                statement.bindLong(15, _tmp.toLong())
            }
        }, object : EntityDeleteOrUpdateAdapter<ScoreEventVO>() {
            // There are sixteen placeholders: fifteen SET values plus the id in the WHERE clause
            // at index 16.
            protected override fun createQuery(): String = "UPDATE `game_score_events` SET `id` = ?,`gameId` = ?,`playerId` = ?,`categoryId` = ?,`points` = ?,`timestamp` = ?,`sourceId` = ?,`conditionId` = ?,`round` = ?,`turn` = ?,`phase` = ?,`description` = ?,`updatedAt` = ?,`deletedAt` = ?,`redoable` = ? WHERE `id` = ?"

            protected override fun bind(statement: SQLiteStatement, entity: ScoreEventVO) {
                statement.bindText(1, entity.id)
                statement.bindLong(2, entity.gameId)
                statement.bindText(3, entity.playerId)
                statement.bindText(4, entity.categoryId)
                statement.bindLong(5, entity.points.toLong())
                statement.bindLong(6, entity.timestamp)
                val _tmpSourceId: String? = entity.sourceId
                if (_tmpSourceId == null) {
                    statement.bindNull(7)
                } else {
                    statement.bindText(7, _tmpSourceId)
                }
                val _tmpConditionId: String? = entity.conditionId
                if (_tmpConditionId == null) {
                    statement.bindNull(8)
                } else {
                    statement.bindText(8, _tmpConditionId)
                }
                val _tmpRound: Int? = entity.round
                if (_tmpRound == null) {
                    statement.bindNull(9)
                } else {
                    statement.bindLong(9, _tmpRound.toLong())
                }
                val _tmpTurn: Int? = entity.turn
                if (_tmpTurn == null) {
                    statement.bindNull(10)
                } else {
                    statement.bindLong(10, _tmpTurn.toLong())
                }
                val _tmpPhase: String? = entity.phase
                if (_tmpPhase == null) {
                    statement.bindNull(11)
                } else {
                    statement.bindText(11, _tmpPhase)
                }
                val _tmpDescription: String? = entity.description
                if (_tmpDescription == null) {
                    statement.bindNull(12)
                } else {
                    statement.bindText(12, _tmpDescription)
                }
                statement.bindLong(13, entity.updatedAt)
                val _tmpDeletedAt: Long? = entity.deletedAt
                if (_tmpDeletedAt == null) {
                    statement.bindNull(14)
                } else {
                    statement.bindLong(14, _tmpDeletedAt)
                }
                val _tmp: Int = if (entity.redoable) 1 else 0
                statement.bindLong(15, _tmp.toLong())
                // Index 16 repeats the id so that only the row with that key is rewritten.
                statement.bindText(16, entity.id)
            }
        }, )
    }

    /**
     * Writes one session row inside a write transaction (read-only false, transaction true). A
     * second call with the same gameId updates that row instead of adding another, and Flows
     * observing game_scoring_sessions run their query again after the commit.
     */
    public override suspend fun upsertSession(session: ScoringSessionVO): Unit = performSuspending(__db, false, true) { _connection ->
        __upsertAdapterOfScoringSessionVO.upsert(_connection, session)
    }

    /**
     * Upserts all events in one transaction, so if any row throws, the whole batch rolls back.
     * Events with a stored id are updated and the rest are inserted; an empty list writes nothing.
     */
    public override suspend fun upsertEvents(events: List<ScoreEventVO>): Unit = performSuspending(__db, false, true) { _connection ->
        __upsertAdapterOfScoreEventVO.upsert(_connection, events)
    }

    /**
     * Emits the session for gameId, or null while none exists, and runs the query again whenever
     * game_scoring_sessions changes. Tracking is per table, so a write to another game's row also
     * triggers a query. For example, if game 7 is observed before any upsert, the first value is
     * null; once upsertSession for game 7 commits, the flow emits the stored row.
     */
    public override fun observeSession(gameId: Long): Flow<ScoringSessionVO?> {
        val _sql: String = "SELECT * FROM game_scoring_sessions WHERE gameId = ?"
        // The false argument runs the query outside an explicit transaction. The array names the
        // only table whose changes make this Flow run its query again.
        return createFlow(__db, false, arrayOf("game_scoring_sessions")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, gameId)
                // Columns are looked up by name because the query uses SELECT *.
                // getColumnIndexOrThrow throws when a column is missing, so a renamed column fails
                // at read time instead of mapping the wrong data.
                val _columnIndexOfGameId: Int = getColumnIndexOrThrow(_stmt, "gameId")
                val _columnIndexOfConfigJson: Int = getColumnIndexOrThrow(_stmt, "configJson")
                val _columnIndexOfPlayersJson: Int = getColumnIndexOrThrow(_stmt, "playersJson")
                val _columnIndexOfPlayerStatesJson: Int = getColumnIndexOrThrow(_stmt, "playerStatesJson")
                val _columnIndexOfCurrentRound: Int = getColumnIndexOrThrow(_stmt, "currentRound")
                val _columnIndexOfCurrentTurn: Int = getColumnIndexOrThrow(_stmt, "currentTurn")
                val _columnIndexOfCurrentPhase: Int = getColumnIndexOrThrow(_stmt, "currentPhase")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfSchemaVersion: Int = getColumnIndexOrThrow(_stmt, "schemaVersion")
                val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
                val _columnIndexOfHandChangesJson: Int = getColumnIndexOrThrow(_stmt, "handChangesJson")
                val _columnIndexOfRedoOrderJson: Int = getColumnIndexOrThrow(_stmt, "redoOrderJson")
                val _result: ScoringSessionVO?
                if (_stmt.step()) {
                    val _tmpGameId: Long
                    _tmpGameId = _stmt.getLong(_columnIndexOfGameId)
                    val _tmpConfigJson: String
                    _tmpConfigJson = _stmt.getText(_columnIndexOfConfigJson)
                    val _tmpPlayersJson: String
                    _tmpPlayersJson = _stmt.getText(_columnIndexOfPlayersJson)
                    val _tmpPlayerStatesJson: String
                    _tmpPlayerStatesJson = _stmt.getText(_columnIndexOfPlayerStatesJson)
                    val _tmpCurrentRound: Int
                    // The column is read as a 64-bit integer and narrowed with toInt. Values
                    // written by this class came from an Int and fit, but a larger value written
                    // by other means would be truncated.
                    _tmpCurrentRound = _stmt.getLong(_columnIndexOfCurrentRound).toInt()
                    val _tmpCurrentTurn: Int?
                    if (_stmt.isNull(_columnIndexOfCurrentTurn)) {
                        _tmpCurrentTurn = null
                    } else {
                        _tmpCurrentTurn = _stmt.getLong(_columnIndexOfCurrentTurn).toInt()
                    }
                    val _tmpCurrentPhase: String?
                    if (_stmt.isNull(_columnIndexOfCurrentPhase)) {
                        _tmpCurrentPhase = null
                    } else {
                        _tmpCurrentPhase = _stmt.getText(_columnIndexOfCurrentPhase)
                    }
                    val _tmpStatus: String
                    _tmpStatus = _stmt.getText(_columnIndexOfStatus)
                    val _tmpSchemaVersion: Int
                    _tmpSchemaVersion = _stmt.getLong(_columnIndexOfSchemaVersion).toInt()
                    val _tmpUpdatedAt: Long
                    _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
                    val _tmpHandChangesJson: String
                    _tmpHandChangesJson = _stmt.getText(_columnIndexOfHandChangesJson)
                    val _tmpRedoOrderJson: String
                    _tmpRedoOrderJson = _stmt.getText(_columnIndexOfRedoOrderJson)
                    // The arguments are positional and must follow ScoringSessionVO's constructor
                    // order. Swapping two String fields would compile but put JSON in the wrong
                    // properties.
                    _result = ScoringSessionVO(_tmpGameId,_tmpConfigJson,_tmpPlayersJson,_tmpPlayerStatesJson,_tmpCurrentRound,_tmpCurrentTurn,_tmpCurrentPhase,_tmpStatus,_tmpSchemaVersion,_tmpUpdatedAt,_tmpHandChangesJson,_tmpRedoOrderJson)
                } else {
                    _result = null
                }
                return@createFlow _result
            } finally {
                // The statement is closed in finally, so it is released even when a column lookup
                // or the constructor throws.
                _stmt.close()
            }
        }
    }

    /**
     * Performs a one-shot read of the same row that observeSession emits. It runs read-only (true)
     * and without a transaction (false), and returns null when gameId has no session.
     */
    public override suspend fun session(gameId: Long): ScoringSessionVO? {
        val _sql: String = "SELECT * FROM game_scoring_sessions WHERE gameId = ?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, gameId)
                val _columnIndexOfGameId: Int = getColumnIndexOrThrow(_stmt, "gameId")
                val _columnIndexOfConfigJson: Int = getColumnIndexOrThrow(_stmt, "configJson")
                val _columnIndexOfPlayersJson: Int = getColumnIndexOrThrow(_stmt, "playersJson")
                val _columnIndexOfPlayerStatesJson: Int = getColumnIndexOrThrow(_stmt, "playerStatesJson")
                val _columnIndexOfCurrentRound: Int = getColumnIndexOrThrow(_stmt, "currentRound")
                val _columnIndexOfCurrentTurn: Int = getColumnIndexOrThrow(_stmt, "currentTurn")
                val _columnIndexOfCurrentPhase: Int = getColumnIndexOrThrow(_stmt, "currentPhase")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfSchemaVersion: Int = getColumnIndexOrThrow(_stmt, "schemaVersion")
                val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
                val _columnIndexOfHandChangesJson: Int = getColumnIndexOrThrow(_stmt, "handChangesJson")
                val _columnIndexOfRedoOrderJson: Int = getColumnIndexOrThrow(_stmt, "redoOrderJson")
                val _result: ScoringSessionVO?
                if (_stmt.step()) {
                    val _tmpGameId: Long
                    _tmpGameId = _stmt.getLong(_columnIndexOfGameId)
                    val _tmpConfigJson: String
                    _tmpConfigJson = _stmt.getText(_columnIndexOfConfigJson)
                    val _tmpPlayersJson: String
                    _tmpPlayersJson = _stmt.getText(_columnIndexOfPlayersJson)
                    val _tmpPlayerStatesJson: String
                    _tmpPlayerStatesJson = _stmt.getText(_columnIndexOfPlayerStatesJson)
                    val _tmpCurrentRound: Int
                    _tmpCurrentRound = _stmt.getLong(_columnIndexOfCurrentRound).toInt()
                    val _tmpCurrentTurn: Int?
                    if (_stmt.isNull(_columnIndexOfCurrentTurn)) {
                        _tmpCurrentTurn = null
                    } else {
                        _tmpCurrentTurn = _stmt.getLong(_columnIndexOfCurrentTurn).toInt()
                    }
                    val _tmpCurrentPhase: String?
                    if (_stmt.isNull(_columnIndexOfCurrentPhase)) {
                        _tmpCurrentPhase = null
                    } else {
                        _tmpCurrentPhase = _stmt.getText(_columnIndexOfCurrentPhase)
                    }
                    val _tmpStatus: String
                    _tmpStatus = _stmt.getText(_columnIndexOfStatus)
                    val _tmpSchemaVersion: Int
                    _tmpSchemaVersion = _stmt.getLong(_columnIndexOfSchemaVersion).toInt()
                    val _tmpUpdatedAt: Long
                    _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
                    val _tmpHandChangesJson: String
                    _tmpHandChangesJson = _stmt.getText(_columnIndexOfHandChangesJson)
                    val _tmpRedoOrderJson: String
                    _tmpRedoOrderJson = _stmt.getText(_columnIndexOfRedoOrderJson)
                    _result = ScoringSessionVO(_tmpGameId,_tmpConfigJson,_tmpPlayersJson,_tmpPlayerStatesJson,_tmpCurrentRound,_tmpCurrentTurn,_tmpCurrentPhase,_tmpStatus,_tmpSchemaVersion,_tmpUpdatedAt,_tmpHandChangesJson,_tmpRedoOrderJson)
                } else {
                    _result = null
                }
                return@performSuspending _result
            } finally {
                _stmt.close()
            }
        }
    }

    public override fun observeEvents(gameId: Long): Flow<List<ScoreEventVO>> {
        // Ordering by timestamp and then by id gives rows that share a time a fixed order. For
        // example, events a2 and a1 both stamped 1000 always come back as a1 and then a2.
        val _sql: String = "SELECT * FROM game_score_events WHERE gameId = ? ORDER BY timestamp ASC, id ASC"
        // Emits every event for gameId and runs the query again on any change to
        // game_score_events, including writes for other games. It emits an empty list when none
        // exist.
        return createFlow(__db, false, arrayOf("game_score_events")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, gameId)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfGameId: Int = getColumnIndexOrThrow(_stmt, "gameId")
                val _columnIndexOfPlayerId: Int = getColumnIndexOrThrow(_stmt, "playerId")
                val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
                val _columnIndexOfPoints: Int = getColumnIndexOrThrow(_stmt, "points")
                val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
                val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
                val _columnIndexOfConditionId: Int = getColumnIndexOrThrow(_stmt, "conditionId")
                val _columnIndexOfRound: Int = getColumnIndexOrThrow(_stmt, "round")
                val _columnIndexOfTurn: Int = getColumnIndexOrThrow(_stmt, "turn")
                val _columnIndexOfPhase: Int = getColumnIndexOrThrow(_stmt, "phase")
                val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
                val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
                val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
                val _columnIndexOfRedoable: Int = getColumnIndexOrThrow(_stmt, "redoable")
                // The list starts empty and is never null, so a game with no events yields an
                // empty list.
                val _result: MutableList<ScoreEventVO> = mutableListOf()
                while (_stmt.step()) {
                    val _item: ScoreEventVO
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpGameId: Long
                    _tmpGameId = _stmt.getLong(_columnIndexOfGameId)
                    val _tmpPlayerId: String
                    _tmpPlayerId = _stmt.getText(_columnIndexOfPlayerId)
                    val _tmpCategoryId: String
                    _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
                    val _tmpPoints: Int
                    // points is narrowed from Long back to Int; values written by the adapter
                    // above always fit.
                    _tmpPoints = _stmt.getLong(_columnIndexOfPoints).toInt()
                    val _tmpTimestamp: Long
                    _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
                    val _tmpSourceId: String?
                    if (_stmt.isNull(_columnIndexOfSourceId)) {
                        _tmpSourceId = null
                    } else {
                        _tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
                    }
                    val _tmpConditionId: String?
                    if (_stmt.isNull(_columnIndexOfConditionId)) {
                        _tmpConditionId = null
                    } else {
                        _tmpConditionId = _stmt.getText(_columnIndexOfConditionId)
                    }
                    val _tmpRound: Int?
                    if (_stmt.isNull(_columnIndexOfRound)) {
                        _tmpRound = null
                    } else {
                        _tmpRound = _stmt.getLong(_columnIndexOfRound).toInt()
                    }
                    val _tmpTurn: Int?
                    if (_stmt.isNull(_columnIndexOfTurn)) {
                        _tmpTurn = null
                    } else {
                        _tmpTurn = _stmt.getLong(_columnIndexOfTurn).toInt()
                    }
                    val _tmpPhase: String?
                    if (_stmt.isNull(_columnIndexOfPhase)) {
                        _tmpPhase = null
                    } else {
                        _tmpPhase = _stmt.getText(_columnIndexOfPhase)
                    }
                    val _tmpDescription: String?
                    if (_stmt.isNull(_columnIndexOfDescription)) {
                        _tmpDescription = null
                    } else {
                        _tmpDescription = _stmt.getText(_columnIndexOfDescription)
                    }
                    val _tmpUpdatedAt: Long
                    _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
                    val _tmpDeletedAt: Long?
                    if (_stmt.isNull(_columnIndexOfDeletedAt)) {
                        _tmpDeletedAt = null
                    } else {
                        _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
                    }
                    val _tmpRedoable: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfRedoable).toInt()
                    // Any nonzero stored value counts as true, so 1 (or even 2) reads as true and
                    // only 0 reads as false.
                    _tmpRedoable = _tmp != 0
                    _item = ScoreEventVO(_tmpId,_tmpGameId,_tmpPlayerId,_tmpCategoryId,_tmpPoints,_tmpTimestamp,_tmpSourceId,_tmpConditionId,_tmpRound,_tmpTurn,_tmpPhase,_tmpDescription,_tmpUpdatedAt,_tmpDeletedAt,_tmpRedoable)
                    // Rows are appended in the order step() returns them, so the list keeps the
                    // ORDER BY from the SQL.
                    _result.add(_item)
                }
                return@createFlow _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Performs a one-shot, read-only read with the same SQL and mapping as observeEvents. It
     * returns an empty list when the game has no events.
     */
    public override suspend fun events(gameId: Long): List<ScoreEventVO> {
        val _sql: String = "SELECT * FROM game_score_events WHERE gameId = ? ORDER BY timestamp ASC, id ASC"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, gameId)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfGameId: Int = getColumnIndexOrThrow(_stmt, "gameId")
                val _columnIndexOfPlayerId: Int = getColumnIndexOrThrow(_stmt, "playerId")
                val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
                val _columnIndexOfPoints: Int = getColumnIndexOrThrow(_stmt, "points")
                val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
                val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
                val _columnIndexOfConditionId: Int = getColumnIndexOrThrow(_stmt, "conditionId")
                val _columnIndexOfRound: Int = getColumnIndexOrThrow(_stmt, "round")
                val _columnIndexOfTurn: Int = getColumnIndexOrThrow(_stmt, "turn")
                val _columnIndexOfPhase: Int = getColumnIndexOrThrow(_stmt, "phase")
                val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
                val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
                val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
                val _columnIndexOfRedoable: Int = getColumnIndexOrThrow(_stmt, "redoable")
                val _result: MutableList<ScoreEventVO> = mutableListOf()
                while (_stmt.step()) {
                    val _item: ScoreEventVO
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpGameId: Long
                    _tmpGameId = _stmt.getLong(_columnIndexOfGameId)
                    val _tmpPlayerId: String
                    _tmpPlayerId = _stmt.getText(_columnIndexOfPlayerId)
                    val _tmpCategoryId: String
                    _tmpCategoryId = _stmt.getText(_columnIndexOfCategoryId)
                    val _tmpPoints: Int
                    _tmpPoints = _stmt.getLong(_columnIndexOfPoints).toInt()
                    val _tmpTimestamp: Long
                    _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
                    val _tmpSourceId: String?
                    if (_stmt.isNull(_columnIndexOfSourceId)) {
                        _tmpSourceId = null
                    } else {
                        _tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
                    }
                    val _tmpConditionId: String?
                    if (_stmt.isNull(_columnIndexOfConditionId)) {
                        _tmpConditionId = null
                    } else {
                        _tmpConditionId = _stmt.getText(_columnIndexOfConditionId)
                    }
                    val _tmpRound: Int?
                    if (_stmt.isNull(_columnIndexOfRound)) {
                        _tmpRound = null
                    } else {
                        _tmpRound = _stmt.getLong(_columnIndexOfRound).toInt()
                    }
                    val _tmpTurn: Int?
                    if (_stmt.isNull(_columnIndexOfTurn)) {
                        _tmpTurn = null
                    } else {
                        _tmpTurn = _stmt.getLong(_columnIndexOfTurn).toInt()
                    }
                    val _tmpPhase: String?
                    if (_stmt.isNull(_columnIndexOfPhase)) {
                        _tmpPhase = null
                    } else {
                        _tmpPhase = _stmt.getText(_columnIndexOfPhase)
                    }
                    val _tmpDescription: String?
                    if (_stmt.isNull(_columnIndexOfDescription)) {
                        _tmpDescription = null
                    } else {
                        _tmpDescription = _stmt.getText(_columnIndexOfDescription)
                    }
                    val _tmpUpdatedAt: Long
                    _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
                    val _tmpDeletedAt: Long?
                    if (_stmt.isNull(_columnIndexOfDeletedAt)) {
                        _tmpDeletedAt = null
                    } else {
                        _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
                    }
                    val _tmpRedoable: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfRedoable).toInt()
                    _tmpRedoable = _tmp != 0
                    _item = ScoreEventVO(_tmpId,_tmpGameId,_tmpPlayerId,_tmpCategoryId,_tmpPoints,_tmpTimestamp,_tmpSourceId,_tmpConditionId,_tmpRound,_tmpTurn,_tmpPhase,_tmpDescription,_tmpUpdatedAt,_tmpDeletedAt,_tmpRedoable)
                    _result.add(_item)
                }
                // The mutable list is returned as List, and the statement is closed by the finally
                // block that follows, before the value reaches the caller.
                return@performSuspending _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Removes the session row for gameId in its own write transaction. The statement touches only
     * game_scoring_sessions, so events with the same gameId stay until deleteEvents runs. A gameId
     * with no row simply deletes nothing.
     */
    public override suspend fun deleteSession(gameId: Long) {
        val _sql: String = "DELETE FROM game_scoring_sessions WHERE gameId = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, gameId)
                // step() runs the DELETE. It returns no rows, so its result is ignored, and
                // observers of the table are notified after the commit.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Removes every event row for gameId, including rows that have a deletedAt value. This runs in
     * its own transaction, separate from deleteSession, so calling both commits twice.
     */
    public override suspend fun deleteEvents(gameId: Long) {
        val _sql: String = "DELETE FROM game_score_events WHERE gameId = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, gameId)
                // A single step() deletes every matching row at once. When nothing matches, it
                // completes without error.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    public companion object {
        /**
         * Returns no converter classes because every column maps to a Long, Int, String or
         * Boolean, which the bind and get calls above handle directly.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
