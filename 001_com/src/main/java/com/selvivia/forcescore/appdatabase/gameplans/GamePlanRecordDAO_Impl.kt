/*
 * Stores and reads game plan records in the SQLite table game_plan_records through Room. Writes
 * and one-shot reads run their block through performSuspending on the shared RoomDatabase.
 * Observable reads are built with createFlow, which runs the query block again each time Room
 * reports a change to game_plan_records and emits a fresh list. Every query block follows the same
 * steps: prepare a statement on the given connection, bind arguments by 1-based index, step
 * through the rows, map columns into GamePlanRecordVO, GamePlanSummary, GameEntityCount or plain
 * values, and close the statement in a finally block. The insert adapter is built once in init,
 * and its column list fixes the positions that its bind method relies on.
 */
package com.selvivia.forcescore.appdatabase.gameplans

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.selvivia.forcescore.appdatabase.games.GameEntityCount

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

/**
 * Implements GamePlanRecordDAO on one RoomDatabase that is passed in at construction. Every method
 * routes its SQL through that database, either as a suspending call or as a Flow. The class holds
 * no cached rows of its own.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class GamePlanRecordDAO_Impl(
    __db: RoomDatabase,
) : GamePlanRecordDAO {
    /**
     * The database behind every performSuspending and createFlow call in this class. The
     * constructor parameter is assigned to it in init.
     */
    private val __db: RoomDatabase

    /**
     * Created once in init and reused by every insert call. Its SQL text and its bind positions
     * must stay in step with each other.
     */
    private val __insertAdapterOfGamePlanRecordVO: EntityInsertAdapter<GamePlanRecordVO>
    init {
        this.__db = __db
        this.__insertAdapterOfGamePlanRecordVO = object : EntityInsertAdapter<GamePlanRecordVO>() {
            // nullif(?, 0) turns a bound id of 0 into NULL, so the database picks the key, while
            // any other id is written as given (for example 0 -> NULL, 42 -> 42). INSERT OR ABORT
            // makes a constraint clash fail the statement and raise an error instead of replacing
            // the existing row. The 18 placeholders follow the column list, so placeholder n takes
            // the column in position n of that list.
            protected override fun createQuery(): String = "INSERT OR ABORT INTO `game_plan_records` (`id`,`rosterFilePath`,`rosterFileName`,`createdAt`,`gameSystem`,`armyFaction`,`detachment`,`missionName`,`deploymentMapName`,`enemyArmy`,`pointsLimit`,`model`,`planJson`,`rawResponse`,`planSchemaVersion`,`rosterFingerprint`,`rosterLastModified`,`gameId`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

            // Binds each field at the 1-based index of its column in createQuery, so reordering
            // either side without the other puts values into the wrong columns. Non-null text and
            // numbers are bound directly. Each nullable field is checked first and bound with
            // bindNull when it is absent, because the typed bind calls take non-null values.
            protected override fun bind(statement: SQLiteStatement, entity: GamePlanRecordVO) {
                statement.bindLong(1, entity.id)
                statement.bindText(2, entity.rosterFilePath)
                statement.bindText(3, entity.rosterFileName)
                statement.bindLong(4, entity.createdAt)
                statement.bindText(5, entity.gameSystem)
                statement.bindText(6, entity.armyFaction)
                // detachment is optional: a null value is stored as SQL NULL at position 7, and
                // the read paths turn that NULL back into null.
                val _tmpDetachment: String? = entity.detachment
                if (_tmpDetachment == null) {
                    statement.bindNull(7)
                } else {
                    statement.bindText(7, _tmpDetachment)
                }
                statement.bindText(8, entity.missionName)
                // deploymentMapName is optional and goes to position 9. observeSummariesForGame
                // never reads this column back.
                val _tmpDeploymentMapName: String? = entity.deploymentMapName
                if (_tmpDeploymentMapName == null) {
                    statement.bindNull(9)
                } else {
                    statement.bindText(9, _tmpDeploymentMapName)
                }
                statement.bindText(10, entity.enemyArmy)
                // The Int is widened to Long for bindLong. The read paths narrow it again with
                // toInt, so values written from an Int return unchanged.
                statement.bindLong(11, entity.pointsLimit.toLong())
                // model is optional (position 12); null is stored as NULL.
                val _tmpModel: String? = entity.model
                if (_tmpModel == null) {
                    statement.bindNull(12)
                } else {
                    statement.bindText(12, _tmpModel)
                }
                // planJson and rawResponse are bound as text without a null check, so they are
                // always stored as strings, possibly empty.
                statement.bindText(13, entity.planJson)
                statement.bindText(14, entity.rawResponse)
                // planSchemaVersion goes through the same Int -> Long widening as pointsLimit.
                statement.bindLong(15, entity.planSchemaVersion.toLong())
                // rosterFingerprint (position 16) and rosterLastModified (position 17) are both
                // optional and get the same null-to-NULL handling.
                val _tmpRosterFingerprint: String? = entity.rosterFingerprint
                if (_tmpRosterFingerprint == null) {
                    statement.bindNull(16)
                } else {
                    statement.bindText(16, _tmpRosterFingerprint)
                }
                val _tmpRosterLastModified: Long? = entity.rosterLastModified
                if (_tmpRosterLastModified == null) {
                    statement.bindNull(17)
                } else {
                    statement.bindLong(17, _tmpRosterLastModified)
                }
                // gameId is the last column (position 18) and is always bound, because the entity
                // field is a non-null Long.
                statement.bindLong(18, entity.gameId)
            }
        }
    }

    /**
     * Runs the adapter's insert as a write (read-only false) inside a transaction and returns the
     * row id reported for the new row. For a record with id 0, the nullif in the SQL lets the
     * database choose the id, and this method returns that chosen id. A constraint failure under
     * OR ABORT propagates as an exception from this call.
     */
    public override suspend fun insert(record: GamePlanRecordVO): Long = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfGamePlanRecordVO.insertAndReturnId(_connection, record)
    }

    /**
     * Emits lightweight summaries of one game's plans, newest createdAt first. The SELECT leaves
     * out rosterFilePath, deploymentMapName, model, planJson, rawResponse and planSchemaVersion,
     * so the large text columns are never loaded. A game with no plans emits an empty list, not
     * null.
     */
    public override fun observeSummariesForGame(gameId: Long): Flow<List<GamePlanSummary>> {
        val _sql: String =
            "SELECT id, gameId, rosterFileName, createdAt, gameSystem, armyFaction, detachment, missionName, enemyArmy, pointsLimit, rosterFingerprint, rosterLastModified FROM game_plan_records WHERE gameId = ? ORDER BY createdAt DESC"
        // The second argument is false, so the query block does not run inside a transaction.
        // Naming game_plan_records makes any insert or delete in this class trigger a new
        // emission.
        return createFlow(__db, false, arrayOf("game_plan_records")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, gameId)
                // The indexes are hard-coded because the SELECT lists its columns explicitly: id
                // is column 0, gameId is column 1, and so on up to rosterLastModified at column
                // 11. Adding, removing or reordering a column in the SQL requires renumbering
                // these indexes and the constructor call below.
                val _columnIndexOfId: Int = 0
                val _columnIndexOfGameId: Int = 1
                val _columnIndexOfRosterFileName: Int = 2
                val _columnIndexOfCreatedAt: Int = 3
                val _columnIndexOfGameSystem: Int = 4
                val _columnIndexOfArmyFaction: Int = 5
                val _columnIndexOfDetachment: Int = 6
                val _columnIndexOfMissionName: Int = 7
                val _columnIndexOfEnemyArmy: Int = 8
                val _columnIndexOfPointsLimit: Int = 9
                val _columnIndexOfRosterFingerprint: Int = 10
                val _columnIndexOfRosterLastModified: Int = 11
                val _result: MutableList<GamePlanSummary> = mutableListOf()
                // step() returns true once per matching row and false after the last one. With no
                // matches the loop body never runs and _result stays empty.
                while (_stmt.step()) {
                    val _item: GamePlanSummary
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpGameId: Long
                    _tmpGameId = _stmt.getLong(_columnIndexOfGameId)
                    val _tmpRosterFileName: String
                    _tmpRosterFileName = _stmt.getText(_columnIndexOfRosterFileName)
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                    val _tmpGameSystem: String
                    _tmpGameSystem = _stmt.getText(_columnIndexOfGameSystem)
                    val _tmpArmyFaction: String
                    _tmpArmyFaction = _stmt.getText(_columnIndexOfArmyFaction)
                    // Nullable columns are tested with isNull before reading, so a NULL detachment
                    // becomes null rather than whatever getText would return for NULL.
                    val _tmpDetachment: String?
                    if (_stmt.isNull(_columnIndexOfDetachment)) {
                        _tmpDetachment = null
                    } else {
                        _tmpDetachment = _stmt.getText(_columnIndexOfDetachment)
                    }
                    val _tmpMissionName: String
                    _tmpMissionName = _stmt.getText(_columnIndexOfMissionName)
                    val _tmpEnemyArmy: String
                    _tmpEnemyArmy = _stmt.getText(_columnIndexOfEnemyArmy)
                    val _tmpPointsLimit: Int
                    // Read as Long and narrowed with toInt, which keeps only the low 32 bits. A
                    // stored value outside the Int range would come back altered, but values
                    // written by insert from an Int round-trip exactly.
                    _tmpPointsLimit = _stmt.getLong(_columnIndexOfPointsLimit).toInt()
                    val _tmpRosterFingerprint: String?
                    if (_stmt.isNull(_columnIndexOfRosterFingerprint)) {
                        _tmpRosterFingerprint = null
                    } else {
                        _tmpRosterFingerprint = _stmt.getText(_columnIndexOfRosterFingerprint)
                    }
                    val _tmpRosterLastModified: Long?
                    if (_stmt.isNull(_columnIndexOfRosterLastModified)) {
                        _tmpRosterLastModified = null
                    } else {
                        _tmpRosterLastModified = _stmt.getLong(_columnIndexOfRosterLastModified)
                    }
                    // Arguments are positional and must match the GamePlanSummary constructor
                    // order, which differs from the table order (gameId comes second here).
                    _item =
                        GamePlanSummary(_tmpId,_tmpGameId,_tmpRosterFileName,_tmpCreatedAt,_tmpGameSystem,_tmpArmyFaction,_tmpDetachment,_tmpMissionName,_tmpEnemyArmy,_tmpPointsLimit,_tmpRosterFingerprint,_tmpRosterLastModified)
                    _result.add(_item)
                }
                _result
            } finally {
                // Closing in finally releases the prepared statement even when a read or a
                // constructor throws partway through the rows.
                _stmt.close()
            }
        }
    }

    /**
     * Emits every full record whose rosterFileName equals fileName exactly, newest createdAt
     * first. The match is on the file name only, so rosters with the same name in different paths
     * are returned together.
     */
    public override fun observeForRoster(fileName: String): Flow<List<GamePlanRecordVO>> {
        val _sql: String =
            "SELECT * FROM game_plan_records WHERE rosterFileName = ? ORDER BY createdAt DESC"
        return createFlow(__db, false, arrayOf("game_plan_records")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, fileName)
                // SELECT * does not fix the column order, so each index is looked up by name after
                // preparing. getColumnIndexOrThrow throws if a named column is missing from the
                // result, which surfaces a schema mismatch at query time.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfRosterFilePath: Int =
                    getColumnIndexOrThrow(_stmt, "rosterFilePath")
                val _columnIndexOfRosterFileName: Int =
                    getColumnIndexOrThrow(_stmt, "rosterFileName")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _columnIndexOfGameSystem: Int = getColumnIndexOrThrow(_stmt, "gameSystem")
                val _columnIndexOfArmyFaction: Int = getColumnIndexOrThrow(_stmt, "armyFaction")
                val _columnIndexOfDetachment: Int = getColumnIndexOrThrow(_stmt, "detachment")
                val _columnIndexOfMissionName: Int = getColumnIndexOrThrow(_stmt, "missionName")
                val _columnIndexOfDeploymentMapName: Int =
                    getColumnIndexOrThrow(_stmt, "deploymentMapName")
                val _columnIndexOfEnemyArmy: Int = getColumnIndexOrThrow(_stmt, "enemyArmy")
                val _columnIndexOfPointsLimit: Int = getColumnIndexOrThrow(_stmt, "pointsLimit")
                val _columnIndexOfModel: Int = getColumnIndexOrThrow(_stmt, "model")
                val _columnIndexOfPlanJson: Int = getColumnIndexOrThrow(_stmt, "planJson")
                val _columnIndexOfRawResponse: Int = getColumnIndexOrThrow(_stmt, "rawResponse")
                val _columnIndexOfPlanSchemaVersion: Int =
                    getColumnIndexOrThrow(_stmt, "planSchemaVersion")
                val _columnIndexOfRosterFingerprint: Int =
                    getColumnIndexOrThrow(_stmt, "rosterFingerprint")
                val _columnIndexOfRosterLastModified: Int =
                    getColumnIndexOrThrow(_stmt, "rosterLastModified")
                val _columnIndexOfGameId: Int = getColumnIndexOrThrow(_stmt, "gameId")
                val _result: MutableList<GamePlanRecordVO> = mutableListOf()
                // Each row is mapped field by field into a GamePlanRecordVO. The nullable columns
                // detachment, deploymentMapName, model, rosterFingerprint and rosterLastModified
                // go through an isNull check, and the other columns are read directly.
                while (_stmt.step()) {
                    val _item: GamePlanRecordVO
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpRosterFilePath: String
                    _tmpRosterFilePath = _stmt.getText(_columnIndexOfRosterFilePath)
                    val _tmpRosterFileName: String
                    _tmpRosterFileName = _stmt.getText(_columnIndexOfRosterFileName)
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                    val _tmpGameSystem: String
                    _tmpGameSystem = _stmt.getText(_columnIndexOfGameSystem)
                    val _tmpArmyFaction: String
                    _tmpArmyFaction = _stmt.getText(_columnIndexOfArmyFaction)
                    val _tmpDetachment: String?
                    if (_stmt.isNull(_columnIndexOfDetachment)) {
                        _tmpDetachment = null
                    } else {
                        _tmpDetachment = _stmt.getText(_columnIndexOfDetachment)
                    }
                    val _tmpMissionName: String
                    _tmpMissionName = _stmt.getText(_columnIndexOfMissionName)
                    val _tmpDeploymentMapName: String?
                    if (_stmt.isNull(_columnIndexOfDeploymentMapName)) {
                        _tmpDeploymentMapName = null
                    } else {
                        _tmpDeploymentMapName = _stmt.getText(_columnIndexOfDeploymentMapName)
                    }
                    val _tmpEnemyArmy: String
                    _tmpEnemyArmy = _stmt.getText(_columnIndexOfEnemyArmy)
                    val _tmpPointsLimit: Int
                    _tmpPointsLimit = _stmt.getLong(_columnIndexOfPointsLimit).toInt()
                    val _tmpModel: String?
                    if (_stmt.isNull(_columnIndexOfModel)) {
                        _tmpModel = null
                    } else {
                        _tmpModel = _stmt.getText(_columnIndexOfModel)
                    }
                    val _tmpPlanJson: String
                    _tmpPlanJson = _stmt.getText(_columnIndexOfPlanJson)
                    val _tmpRawResponse: String
                    _tmpRawResponse = _stmt.getText(_columnIndexOfRawResponse)
                    val _tmpPlanSchemaVersion: Int
                    _tmpPlanSchemaVersion = _stmt.getLong(_columnIndexOfPlanSchemaVersion).toInt()
                    val _tmpRosterFingerprint: String?
                    if (_stmt.isNull(_columnIndexOfRosterFingerprint)) {
                        _tmpRosterFingerprint = null
                    } else {
                        _tmpRosterFingerprint = _stmt.getText(_columnIndexOfRosterFingerprint)
                    }
                    val _tmpRosterLastModified: Long?
                    if (_stmt.isNull(_columnIndexOfRosterLastModified)) {
                        _tmpRosterLastModified = null
                    } else {
                        _tmpRosterLastModified = _stmt.getLong(_columnIndexOfRosterLastModified)
                    }
                    val _tmpGameId: Long
                    _tmpGameId = _stmt.getLong(_columnIndexOfGameId)
                    // Arguments follow the GamePlanRecordVO constructor order, which here matches
                    // the table's column order with gameId last.
                    _item =
                        GamePlanRecordVO(_tmpId,_tmpRosterFilePath,_tmpRosterFileName,_tmpCreatedAt,_tmpGameSystem,_tmpArmyFaction,_tmpDetachment,_tmpMissionName,_tmpDeploymentMapName,_tmpEnemyArmy,_tmpPointsLimit,_tmpModel,_tmpPlanJson,_tmpRawResponse,_tmpPlanSchemaVersion,_tmpRosterFingerprint,_tmpRosterLastModified,_tmpGameId)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Emits each distinct rosterFileName that has at least one plan. The SQL has no ORDER BY, so
     * callers must not rely on the order of the list.
     */
    public override fun observeFileNamesWithPlans(): Flow<List<String>> {
        val _sql: String = "SELECT DISTINCT rosterFileName FROM game_plan_records"
        return createFlow(__db, false, arrayOf("game_plan_records")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _result: MutableList<String> = mutableListOf()
                while (_stmt.step()) {
                    val _item: String
                    // The query returns a single column, so index 0 is read directly without a
                    // name lookup.
                    _item = _stmt.getText(0)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * One-shot count of plans whose rosterFileName equals fileName. It runs with read-only true
     * and no transaction.
     */
    public override suspend fun countForRoster(fileName: String): Int {
        val _sql: String = "SELECT COUNT(*) FROM game_plan_records WHERE rosterFileName = ?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, fileName)
                val _result: Int
                // COUNT(*) without GROUP BY yields exactly one row, 0 when nothing matches. The
                // else branch, which also returns 0, only guards the case where stepping produces
                // no row.
                if (_stmt.step()) {
                    val _tmp: Int
                    _tmp = _stmt.getLong(0).toInt()
                    _result = _tmp
                } else {
                    _result = 0
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Emits one (gameId, count) pair per game that has plans; games with zero plans do not appear
     * in the list at all. For example, rows with gameIds 5, 5 and 9 emit [(5, 2), (9, 1)], in an
     * order the SQL does not fix.
     */
    public override fun observePlanCounts(): Flow<List<GameEntityCount>> {
        val _sql: String =
            "SELECT gameId, COUNT(*) AS count FROM game_plan_records GROUP BY gameId"
        return createFlow(__db, false, arrayOf("game_plan_records")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // The fixed positions follow the SELECT: gameId is column 0, and the COUNT(*)
                // alias count is column 1.
                val _columnIndexOfGameId: Int = 0
                val _columnIndexOfCount: Int = 1
                val _result: MutableList<GameEntityCount> = mutableListOf()
                while (_stmt.step()) {
                    val _item: GameEntityCount
                    val _tmpGameId: Long
                    _tmpGameId = _stmt.getLong(_columnIndexOfGameId)
                    val _tmpCount: Int
                    // The count is narrowed to Int with toInt, the same way pointsLimit is.
                    _tmpCount = _stmt.getLong(_columnIndexOfCount).toInt()
                    _item = GameEntityCount(_tmpGameId,_tmpCount)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Emits full records for one game, newest createdAt first. It differs from
     * observeSummariesForGame in that it loads every column, including planJson and rawResponse.
     */
    public override fun observeForGame(gameId: Long): Flow<List<GamePlanRecordVO>> {
        val _sql: String =
            "SELECT * FROM game_plan_records WHERE gameId = ? ORDER BY createdAt DESC"
        return createFlow(__db, false, arrayOf("game_plan_records")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, gameId)
                // As in observeForRoster, the indexes are resolved by name because SELECT * leaves
                // the column order to the table definition.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfRosterFilePath: Int =
                    getColumnIndexOrThrow(_stmt, "rosterFilePath")
                val _columnIndexOfRosterFileName: Int =
                    getColumnIndexOrThrow(_stmt, "rosterFileName")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _columnIndexOfGameSystem: Int = getColumnIndexOrThrow(_stmt, "gameSystem")
                val _columnIndexOfArmyFaction: Int = getColumnIndexOrThrow(_stmt, "armyFaction")
                val _columnIndexOfDetachment: Int = getColumnIndexOrThrow(_stmt, "detachment")
                val _columnIndexOfMissionName: Int = getColumnIndexOrThrow(_stmt, "missionName")
                val _columnIndexOfDeploymentMapName: Int =
                    getColumnIndexOrThrow(_stmt, "deploymentMapName")
                val _columnIndexOfEnemyArmy: Int = getColumnIndexOrThrow(_stmt, "enemyArmy")
                val _columnIndexOfPointsLimit: Int = getColumnIndexOrThrow(_stmt, "pointsLimit")
                val _columnIndexOfModel: Int = getColumnIndexOrThrow(_stmt, "model")
                val _columnIndexOfPlanJson: Int = getColumnIndexOrThrow(_stmt, "planJson")
                val _columnIndexOfRawResponse: Int = getColumnIndexOrThrow(_stmt, "rawResponse")
                val _columnIndexOfPlanSchemaVersion: Int =
                    getColumnIndexOrThrow(_stmt, "planSchemaVersion")
                val _columnIndexOfRosterFingerprint: Int =
                    getColumnIndexOrThrow(_stmt, "rosterFingerprint")
                val _columnIndexOfRosterLastModified: Int =
                    getColumnIndexOrThrow(_stmt, "rosterLastModified")
                val _columnIndexOfGameId: Int = getColumnIndexOrThrow(_stmt, "gameId")
                val _result: MutableList<GamePlanRecordVO> = mutableListOf()
                // Builds one GamePlanRecordVO per row; no matching rows gives an empty list.
                while (_stmt.step()) {
                    val _item: GamePlanRecordVO
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpRosterFilePath: String
                    _tmpRosterFilePath = _stmt.getText(_columnIndexOfRosterFilePath)
                    val _tmpRosterFileName: String
                    _tmpRosterFileName = _stmt.getText(_columnIndexOfRosterFileName)
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                    val _tmpGameSystem: String
                    _tmpGameSystem = _stmt.getText(_columnIndexOfGameSystem)
                    val _tmpArmyFaction: String
                    _tmpArmyFaction = _stmt.getText(_columnIndexOfArmyFaction)
                    val _tmpDetachment: String?
                    if (_stmt.isNull(_columnIndexOfDetachment)) {
                        _tmpDetachment = null
                    } else {
                        _tmpDetachment = _stmt.getText(_columnIndexOfDetachment)
                    }
                    val _tmpMissionName: String
                    _tmpMissionName = _stmt.getText(_columnIndexOfMissionName)
                    val _tmpDeploymentMapName: String?
                    if (_stmt.isNull(_columnIndexOfDeploymentMapName)) {
                        _tmpDeploymentMapName = null
                    } else {
                        _tmpDeploymentMapName = _stmt.getText(_columnIndexOfDeploymentMapName)
                    }
                    val _tmpEnemyArmy: String
                    _tmpEnemyArmy = _stmt.getText(_columnIndexOfEnemyArmy)
                    val _tmpPointsLimit: Int
                    _tmpPointsLimit = _stmt.getLong(_columnIndexOfPointsLimit).toInt()
                    val _tmpModel: String?
                    if (_stmt.isNull(_columnIndexOfModel)) {
                        _tmpModel = null
                    } else {
                        _tmpModel = _stmt.getText(_columnIndexOfModel)
                    }
                    val _tmpPlanJson: String
                    _tmpPlanJson = _stmt.getText(_columnIndexOfPlanJson)
                    val _tmpRawResponse: String
                    _tmpRawResponse = _stmt.getText(_columnIndexOfRawResponse)
                    val _tmpPlanSchemaVersion: Int
                    _tmpPlanSchemaVersion = _stmt.getLong(_columnIndexOfPlanSchemaVersion).toInt()
                    val _tmpRosterFingerprint: String?
                    if (_stmt.isNull(_columnIndexOfRosterFingerprint)) {
                        _tmpRosterFingerprint = null
                    } else {
                        _tmpRosterFingerprint = _stmt.getText(_columnIndexOfRosterFingerprint)
                    }
                    val _tmpRosterLastModified: Long?
                    if (_stmt.isNull(_columnIndexOfRosterLastModified)) {
                        _tmpRosterLastModified = null
                    } else {
                        _tmpRosterLastModified = _stmt.getLong(_columnIndexOfRosterLastModified)
                    }
                    val _tmpGameId: Long
                    _tmpGameId = _stmt.getLong(_columnIndexOfGameId)
                    _item =
                        GamePlanRecordVO(_tmpId,_tmpRosterFilePath,_tmpRosterFileName,_tmpCreatedAt,_tmpGameSystem,_tmpArmyFaction,_tmpDetachment,_tmpMissionName,_tmpDeploymentMapName,_tmpEnemyArmy,_tmpPointsLimit,_tmpModel,_tmpPlanJson,_tmpRawResponse,_tmpPlanSchemaVersion,_tmpRosterFingerprint,_tmpRosterLastModified,_tmpGameId)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Returns the record with this id, or null when none exists. The block runs read-only and
     * outside a transaction.
     */
    public override suspend fun findById(id: Long): GamePlanRecordVO? {
        // LIMIT 1 stops after the first match. Only one row is ever read, because the block below
        // steps once.
        val _sql: String = "SELECT * FROM game_plan_records WHERE id = ? LIMIT 1"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, id)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfRosterFilePath: Int =
                    getColumnIndexOrThrow(_stmt, "rosterFilePath")
                val _columnIndexOfRosterFileName: Int =
                    getColumnIndexOrThrow(_stmt, "rosterFileName")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _columnIndexOfGameSystem: Int = getColumnIndexOrThrow(_stmt, "gameSystem")
                val _columnIndexOfArmyFaction: Int = getColumnIndexOrThrow(_stmt, "armyFaction")
                val _columnIndexOfDetachment: Int = getColumnIndexOrThrow(_stmt, "detachment")
                val _columnIndexOfMissionName: Int = getColumnIndexOrThrow(_stmt, "missionName")
                val _columnIndexOfDeploymentMapName: Int =
                    getColumnIndexOrThrow(_stmt, "deploymentMapName")
                val _columnIndexOfEnemyArmy: Int = getColumnIndexOrThrow(_stmt, "enemyArmy")
                val _columnIndexOfPointsLimit: Int = getColumnIndexOrThrow(_stmt, "pointsLimit")
                val _columnIndexOfModel: Int = getColumnIndexOrThrow(_stmt, "model")
                val _columnIndexOfPlanJson: Int = getColumnIndexOrThrow(_stmt, "planJson")
                val _columnIndexOfRawResponse: Int = getColumnIndexOrThrow(_stmt, "rawResponse")
                val _columnIndexOfPlanSchemaVersion: Int =
                    getColumnIndexOrThrow(_stmt, "planSchemaVersion")
                val _columnIndexOfRosterFingerprint: Int =
                    getColumnIndexOrThrow(_stmt, "rosterFingerprint")
                val _columnIndexOfRosterLastModified: Int =
                    getColumnIndexOrThrow(_stmt, "rosterLastModified")
                val _columnIndexOfGameId: Int = getColumnIndexOrThrow(_stmt, "gameId")
                val _result: GamePlanRecordVO?
                if (_stmt.step()) {
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpRosterFilePath: String
                    _tmpRosterFilePath = _stmt.getText(_columnIndexOfRosterFilePath)
                    val _tmpRosterFileName: String
                    _tmpRosterFileName = _stmt.getText(_columnIndexOfRosterFileName)
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                    val _tmpGameSystem: String
                    _tmpGameSystem = _stmt.getText(_columnIndexOfGameSystem)
                    val _tmpArmyFaction: String
                    _tmpArmyFaction = _stmt.getText(_columnIndexOfArmyFaction)
                    val _tmpDetachment: String?
                    if (_stmt.isNull(_columnIndexOfDetachment)) {
                        _tmpDetachment = null
                    } else {
                        _tmpDetachment = _stmt.getText(_columnIndexOfDetachment)
                    }
                    val _tmpMissionName: String
                    _tmpMissionName = _stmt.getText(_columnIndexOfMissionName)
                    val _tmpDeploymentMapName: String?
                    if (_stmt.isNull(_columnIndexOfDeploymentMapName)) {
                        _tmpDeploymentMapName = null
                    } else {
                        _tmpDeploymentMapName = _stmt.getText(_columnIndexOfDeploymentMapName)
                    }
                    val _tmpEnemyArmy: String
                    _tmpEnemyArmy = _stmt.getText(_columnIndexOfEnemyArmy)
                    val _tmpPointsLimit: Int
                    _tmpPointsLimit = _stmt.getLong(_columnIndexOfPointsLimit).toInt()
                    val _tmpModel: String?
                    if (_stmt.isNull(_columnIndexOfModel)) {
                        _tmpModel = null
                    } else {
                        _tmpModel = _stmt.getText(_columnIndexOfModel)
                    }
                    val _tmpPlanJson: String
                    _tmpPlanJson = _stmt.getText(_columnIndexOfPlanJson)
                    val _tmpRawResponse: String
                    _tmpRawResponse = _stmt.getText(_columnIndexOfRawResponse)
                    val _tmpPlanSchemaVersion: Int
                    _tmpPlanSchemaVersion = _stmt.getLong(_columnIndexOfPlanSchemaVersion).toInt()
                    val _tmpRosterFingerprint: String?
                    if (_stmt.isNull(_columnIndexOfRosterFingerprint)) {
                        _tmpRosterFingerprint = null
                    } else {
                        _tmpRosterFingerprint = _stmt.getText(_columnIndexOfRosterFingerprint)
                    }
                    val _tmpRosterLastModified: Long?
                    if (_stmt.isNull(_columnIndexOfRosterLastModified)) {
                        _tmpRosterLastModified = null
                    } else {
                        _tmpRosterLastModified = _stmt.getLong(_columnIndexOfRosterLastModified)
                    }
                    val _tmpGameId: Long
                    _tmpGameId = _stmt.getLong(_columnIndexOfGameId)
                    _result =
                        GamePlanRecordVO(_tmpId,_tmpRosterFilePath,_tmpRosterFileName,_tmpCreatedAt,_tmpGameSystem,_tmpArmyFaction,_tmpDetachment,_tmpMissionName,_tmpDeploymentMapName,_tmpEnemyArmy,_tmpPointsLimit,_tmpModel,_tmpPlanJson,_tmpRawResponse,_tmpPlanSchemaVersion,_tmpRosterFingerprint,_tmpRosterLastModified,_tmpGameId)
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Deletes at most the record with this id, running as a write inside a transaction. A missing
     * id deletes nothing and raises no error, and the method does not report how many rows were
     * removed.
     */
    public override suspend fun deleteById(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
        val _sql: String = "DELETE FROM game_plan_records WHERE id = ?"
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
            var _argIndex: Int = 1
            _stmt.bindLong(_argIndex, id)
            // A single step executes the DELETE. It returns no rows, so the boolean result is
            // ignored.
            _stmt.step()
        } finally {
            _stmt.close()
        }
    }

    /**
     * Removes every record whose rosterFileName equals fileName, across all games. After the
     * change, the open flows on game_plan_records emit again, including observeFileNamesWithPlans,
     * which then drops this name.
     */
    public override suspend fun deleteForRoster(fileName: String): Unit = performSuspending(__db, false, true) { _connection ->
        val _sql: String = "DELETE FROM game_plan_records WHERE rosterFileName = ?"
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
            var _argIndex: Int = 1
            _stmt.bindText(_argIndex, fileName)
            // Executes the DELETE in one step. Zero matching rows is not treated as an error.
            _stmt.step()
        } finally {
            _stmt.close()
        }
    }

    /**
     * Class-level hook that reports which type converter classes this DAO needs.
     */
    public companion object {
        /**
         * Empty, because every column is bound and read as plain text or integer values with no
         * conversion type.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
