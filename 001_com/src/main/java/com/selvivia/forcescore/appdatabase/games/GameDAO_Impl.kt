/*
 * Stores and reads rows of the games table through a Room database handle. Two statement adapters
 * turn a GameVO into bound parameters for INSERT and UPDATE, and each read method builds GameVO
 * objects back from result rows, one column at a time. Writes go through performSuspending on a
 * writable connection inside a transaction. One-shot reads run read-only outside a transaction,
 * and the two observe methods wrap their query in createFlow so it reruns whenever the games table
 * is invalidated. Every mapping relies on the same 29 columns in the same order as the GameVO
 * constructor, so a schema change must be carried into the SQL strings, both bind methods and all
 * four mapping blocks together.
 */
package com.selvivia.forcescore.appdatabase.games

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * The suppressions silence unchecked-cast and deprecation warnings for the bodies below and do not
 * change behavior.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class GameDAO_Impl(
  private val __db: RoomDatabase,
) : GameDAO {
  /**
   * Only insert uses this adapter. Its createQuery text and bind body must stay in lockstep:
   * placeholder n in the VALUES list is filled by bind index n. Adding a column therefore means
   * extending the column list, adding a ? and adding a matching bind call at the same position.
   */
  private val __insertAdapterOfGameVO: EntityInsertAdapter<GameVO> = object : EntityInsertAdapter<GameVO>() {
    // The first placeholder is wrapped in nullif(?, 0), so an id of 0 reaches the id column as
    // NULL and any other id is stored as given. For example, a GameVO with id 0 is inserted with a
    // NULL id, while one with id 42 is inserted as 42. OR ABORT means a constraint violation, such
    // as reusing an existing id, stops this statement and surfaces as an exception instead of
    // replacing the row.
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `games` (`id`,`rosterFilePath`,`rosterFileName`,`gameSystem`,`createdAt`,`playedAt`,`status`,`played`,`outcome`,`myScore`,`opponentScore`,`opponentName`,`opponentFaction`,`opponentForceDisposition`,`myForceDisposition`,`myName`,`opponentContactId`,`opponentDiscordId`,`missionName`,`pointsLimit`,`address`,`notes`,`detailsJson`,`detailsSchemaVersion`,`reportId`,`reportedAt`,`reportStatus`,`mySecondaryMode`,`opponentSecondaryMode`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Fills the 29 placeholders from the entity. Nullable properties call bindNull when absent, so
    // the column gets SQL NULL rather than a default. The non-null properties id, createdAt,
    // status, outcome, played, detailsSchemaVersion and reportStatus are bound directly.
    protected override fun bind(statement: SQLiteStatement, entity: GameVO) {
      // The id is bound as it is, and the nullif wrapper in the SQL decides whether a 0 becomes
      // NULL.
      statement.bindLong(1, entity.id)
      val _tmpRosterFilePath: String? = entity.rosterFilePath
      if (_tmpRosterFilePath == null) {
        statement.bindNull(2)
      } else {
        statement.bindText(2, _tmpRosterFilePath)
      }
      val _tmpRosterFileName: String? = entity.rosterFileName
      if (_tmpRosterFileName == null) {
        statement.bindNull(3)
      } else {
        statement.bindText(3, _tmpRosterFileName)
      }
      val _tmpGameSystem: String? = entity.gameSystem
      if (_tmpGameSystem == null) {
        statement.bindNull(4)
      } else {
        statement.bindText(4, _tmpGameSystem)
      }
      // createdAt is a non-null Long and is always bound. The playedAt value just below may
      // instead be NULL.
      statement.bindLong(5, entity.createdAt)
      // A null playedAt becomes SQL NULL. This matters later because unreportedPlayedGames sorts
      // on this column, and NULLs end up last in its descending order.
      val _tmpPlayedAt: Long? = entity.playedAt
      if (_tmpPlayedAt == null) {
        statement.bindNull(6)
      } else {
        statement.bindLong(6, _tmpPlayedAt)
      }
      // status and outcome are non-null Strings, so neither has a null branch. Their text is
      // stored exactly as given, and unreportedPlayedGames later compares it with the literals
      // 'PLAYED' and 'UNFINISHED', so the spelling matters.
      statement.bindText(7, entity.status)
      // played is written as integer 1 for true and 0 for false. The readers map any nonzero value
      // back to true.
      val _tmp: Int = if (entity.played) 1 else 0
      statement.bindLong(8, _tmp.toLong())
      statement.bindText(9, entity.outcome)
      val _tmpMyScore: Int? = entity.myScore
      if (_tmpMyScore == null) {
        statement.bindNull(10)
      } else {
        // Int scores are widened to Long for bindLong. The readers narrow them back with toInt, so
        // a value that started as an Int comes back unchanged.
        statement.bindLong(10, _tmpMyScore.toLong())
      }
      val _tmpOpponentScore: Int? = entity.opponentScore
      if (_tmpOpponentScore == null) {
        statement.bindNull(11)
      } else {
        statement.bindLong(11, _tmpOpponentScore.toLong())
      }
      val _tmpOpponentName: String? = entity.opponentName
      if (_tmpOpponentName == null) {
        statement.bindNull(12)
      } else {
        statement.bindText(12, _tmpOpponentName)
      }
      val _tmpOpponentFaction: String? = entity.opponentFaction
      if (_tmpOpponentFaction == null) {
        statement.bindNull(13)
      } else {
        statement.bindText(13, _tmpOpponentFaction)
      }
      val _tmpOpponentForceDisposition: String? = entity.opponentForceDisposition
      if (_tmpOpponentForceDisposition == null) {
        statement.bindNull(14)
      } else {
        statement.bindText(14, _tmpOpponentForceDisposition)
      }
      val _tmpMyForceDisposition: String? = entity.myForceDisposition
      if (_tmpMyForceDisposition == null) {
        statement.bindNull(15)
      } else {
        statement.bindText(15, _tmpMyForceDisposition)
      }
      val _tmpMyName: String? = entity.myName
      if (_tmpMyName == null) {
        statement.bindNull(16)
      } else {
        statement.bindText(16, _tmpMyName)
      }
      val _tmpOpponentContactId: String? = entity.opponentContactId
      if (_tmpOpponentContactId == null) {
        statement.bindNull(17)
      } else {
        statement.bindText(17, _tmpOpponentContactId)
      }
      val _tmpOpponentDiscordId: String? = entity.opponentDiscordId
      if (_tmpOpponentDiscordId == null) {
        statement.bindNull(18)
      } else {
        statement.bindText(18, _tmpOpponentDiscordId)
      }
      val _tmpMissionName: String? = entity.missionName
      if (_tmpMissionName == null) {
        statement.bindNull(19)
      } else {
        statement.bindText(19, _tmpMissionName)
      }
      val _tmpPointsLimit: Int? = entity.pointsLimit
      if (_tmpPointsLimit == null) {
        statement.bindNull(20)
      } else {
        // pointsLimit follows the same nullable Int pattern as the scores: NULL when unset,
        // otherwise widened to Long.
        statement.bindLong(20, _tmpPointsLimit.toLong())
      }
      val _tmpAddress: String? = entity.address
      if (_tmpAddress == null) {
        statement.bindNull(21)
      } else {
        statement.bindText(21, _tmpAddress)
      }
      val _tmpNotes: String? = entity.notes
      if (_tmpNotes == null) {
        statement.bindNull(22)
      } else {
        statement.bindText(22, _tmpNotes)
      }
      // detailsJson is stored as plain text and is never parsed in this class. Its paired
      // detailsSchemaVersion is written a few positions later.
      val _tmpDetailsJson: String? = entity.detailsJson
      if (_tmpDetailsJson == null) {
        statement.bindNull(23)
      } else {
        statement.bindText(23, _tmpDetailsJson)
      }
      // detailsSchemaVersion is a non-null Int and is always written, so a row carries a version
      // number even when detailsJson is NULL.
      statement.bindLong(24, entity.detailsSchemaVersion.toLong())
      val _tmpReportId: String? = entity.reportId
      if (_tmpReportId == null) {
        statement.bindNull(25)
      } else {
        statement.bindText(25, _tmpReportId)
      }
      // reportedAt may be NULL. markReportStatus can later set or clear it without touching the
      // other columns.
      val _tmpReportedAt: Long? = entity.reportedAt
      if (_tmpReportedAt == null) {
        statement.bindNull(26)
      } else {
        statement.bindLong(26, _tmpReportedAt)
      }
      // reportStatus is non-null. unreportedPlayedGames selects rows whose value is 'NONE', and
      // markReportStatus is the only other method here that writes it.
      statement.bindText(27, entity.reportStatus)
      val _tmpMySecondaryMode: String? = entity.mySecondaryMode
      if (_tmpMySecondaryMode == null) {
        statement.bindNull(28)
      } else {
        statement.bindText(28, _tmpMySecondaryMode)
      }
      val _tmpOpponentSecondaryMode: String? = entity.opponentSecondaryMode
      if (_tmpOpponentSecondaryMode == null) {
        statement.bindNull(29)
      } else {
        statement.bindText(29, _tmpOpponentSecondaryMode)
      }
    }
  }

  /**
   * Only update uses this adapter. It binds the same 29 values as the insert adapter, in the same
   * order, and then binds the id a second time for the WHERE clause. The two bind bodies must
   * therefore stay identical for positions 1 to 29.
   */
  private val __updateAdapterOfGameVO: EntityDeleteOrUpdateAdapter<GameVO> = object :
        EntityDeleteOrUpdateAdapter<GameVO>() {
    // SET includes id = ? and the WHERE clause also uses id = ?, and both are bound from
    // entity.id. An update therefore rewrites the key with its own value and cannot move a row to
    // another id. No nullif is used here, so an entity with id 0 only matches a row whose id is 0.
    // OR ABORT makes a constraint failure end the statement with an exception.
    protected override fun createQuery(): String = "UPDATE OR ABORT `games` SET `id` = ?,`rosterFilePath` = ?,`rosterFileName` = ?,`gameSystem` = ?,`createdAt` = ?,`playedAt` = ?,`status` = ?,`played` = ?,`outcome` = ?,`myScore` = ?,`opponentScore` = ?,`opponentName` = ?,`opponentFaction` = ?,`opponentForceDisposition` = ?,`myForceDisposition` = ?,`myName` = ?,`opponentContactId` = ?,`opponentDiscordId` = ?,`missionName` = ?,`pointsLimit` = ?,`address` = ?,`notes` = ?,`detailsJson` = ?,`detailsSchemaVersion` = ?,`reportId` = ?,`reportedAt` = ?,`reportStatus` = ?,`mySecondaryMode` = ?,`opponentSecondaryMode` = ? WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: GameVO) {
      // Position 1 is the SET id value, and position 30 at the end is the WHERE key.
      statement.bindLong(1, entity.id)
      val _tmpRosterFilePath: String? = entity.rosterFilePath
      if (_tmpRosterFilePath == null) {
        statement.bindNull(2)
      } else {
        statement.bindText(2, _tmpRosterFilePath)
      }
      val _tmpRosterFileName: String? = entity.rosterFileName
      if (_tmpRosterFileName == null) {
        statement.bindNull(3)
      } else {
        statement.bindText(3, _tmpRosterFileName)
      }
      val _tmpGameSystem: String? = entity.gameSystem
      if (_tmpGameSystem == null) {
        statement.bindNull(4)
      } else {
        statement.bindText(4, _tmpGameSystem)
      }
      // createdAt is bound without a null branch, and observeAll orders its results by this
      // column.
      statement.bindLong(5, entity.createdAt)
      val _tmpPlayedAt: Long? = entity.playedAt
      if (_tmpPlayedAt == null) {
        statement.bindNull(6)
      } else {
        statement.bindLong(6, _tmpPlayedAt)
      }
      statement.bindText(7, entity.status)
      // The same 1/0 encoding as the insert adapter, so inserted and updated rows read back the
      // same way.
      val _tmp: Int = if (entity.played) 1 else 0
      statement.bindLong(8, _tmp.toLong())
      statement.bindText(9, entity.outcome)
      val _tmpMyScore: Int? = entity.myScore
      if (_tmpMyScore == null) {
        statement.bindNull(10)
      } else {
        statement.bindLong(10, _tmpMyScore.toLong())
      }
      val _tmpOpponentScore: Int? = entity.opponentScore
      if (_tmpOpponentScore == null) {
        statement.bindNull(11)
      } else {
        statement.bindLong(11, _tmpOpponentScore.toLong())
      }
      val _tmpOpponentName: String? = entity.opponentName
      if (_tmpOpponentName == null) {
        statement.bindNull(12)
      } else {
        statement.bindText(12, _tmpOpponentName)
      }
      val _tmpOpponentFaction: String? = entity.opponentFaction
      if (_tmpOpponentFaction == null) {
        statement.bindNull(13)
      } else {
        statement.bindText(13, _tmpOpponentFaction)
      }
      val _tmpOpponentForceDisposition: String? = entity.opponentForceDisposition
      if (_tmpOpponentForceDisposition == null) {
        statement.bindNull(14)
      } else {
        statement.bindText(14, _tmpOpponentForceDisposition)
      }
      val _tmpMyForceDisposition: String? = entity.myForceDisposition
      if (_tmpMyForceDisposition == null) {
        statement.bindNull(15)
      } else {
        statement.bindText(15, _tmpMyForceDisposition)
      }
      val _tmpMyName: String? = entity.myName
      if (_tmpMyName == null) {
        statement.bindNull(16)
      } else {
        statement.bindText(16, _tmpMyName)
      }
      val _tmpOpponentContactId: String? = entity.opponentContactId
      if (_tmpOpponentContactId == null) {
        statement.bindNull(17)
      } else {
        statement.bindText(17, _tmpOpponentContactId)
      }
      val _tmpOpponentDiscordId: String? = entity.opponentDiscordId
      if (_tmpOpponentDiscordId == null) {
        statement.bindNull(18)
      } else {
        statement.bindText(18, _tmpOpponentDiscordId)
      }
      val _tmpMissionName: String? = entity.missionName
      if (_tmpMissionName == null) {
        statement.bindNull(19)
      } else {
        statement.bindText(19, _tmpMissionName)
      }
      val _tmpPointsLimit: Int? = entity.pointsLimit
      if (_tmpPointsLimit == null) {
        statement.bindNull(20)
      } else {
        statement.bindLong(20, _tmpPointsLimit.toLong())
      }
      val _tmpAddress: String? = entity.address
      if (_tmpAddress == null) {
        statement.bindNull(21)
      } else {
        statement.bindText(21, _tmpAddress)
      }
      val _tmpNotes: String? = entity.notes
      if (_tmpNotes == null) {
        statement.bindNull(22)
      } else {
        statement.bindText(22, _tmpNotes)
      }
      val _tmpDetailsJson: String? = entity.detailsJson
      if (_tmpDetailsJson == null) {
        statement.bindNull(23)
      } else {
        statement.bindText(23, _tmpDetailsJson)
      }
      // The schema version is rewritten on every update with whatever value the entity holds.
      statement.bindLong(24, entity.detailsSchemaVersion.toLong())
      val _tmpReportId: String? = entity.reportId
      if (_tmpReportId == null) {
        statement.bindNull(25)
      } else {
        statement.bindText(25, _tmpReportId)
      }
      val _tmpReportedAt: Long? = entity.reportedAt
      if (_tmpReportedAt == null) {
        statement.bindNull(26)
      } else {
        statement.bindLong(26, _tmpReportedAt)
      }
      // This adapter also overwrites reportStatus and reportedAt with the entity's values. An
      // entity read before a markReportStatus call therefore writes the earlier report values back
      // when passed to update.
      statement.bindText(27, entity.reportStatus)
      val _tmpMySecondaryMode: String? = entity.mySecondaryMode
      if (_tmpMySecondaryMode == null) {
        statement.bindNull(28)
      } else {
        statement.bindText(28, _tmpMySecondaryMode)
      }
      val _tmpOpponentSecondaryMode: String? = entity.opponentSecondaryMode
      if (_tmpOpponentSecondaryMode == null) {
        statement.bindNull(29)
      } else {
        statement.bindText(29, _tmpOpponentSecondaryMode)
      }
      // The 30th placeholder is the WHERE id. If no row has this id, the statement changes nothing
      // and raises no error.
      statement.bindLong(30, entity.id)
    }
  }

  /**
   * Runs on a writable connection inside a transaction, which is what the false and true arguments
   * to performSuspending select. Returns the row id that insertAndReturnId reports for the newly
   * inserted row. With a nonzero id that already exists, the OR ABORT clause makes the call throw
   * instead of returning.
   */
  public override suspend fun insert(game: GameVO): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfGameVO.insertAndReturnId(_connection, game)
    // The lambda's last expression is its result, so the new row id flows back through
    // performSuspending to the caller.
    _result
  }

  /**
   * Writes every column of the row matching entity.id, inside a transaction on a writable
   * connection. The affected-row count that handle produces is not returned, so a caller cannot
   * tell from this method whether the id existed.
   */
  public override suspend fun update(game: GameVO): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfGameVO.handle(_connection, game)
  }

  /**
   * Returns a Flow that emits the full games list, newest createdAt first. It emits again each
   * time Room reports that the games table changed, so any insert, update or delete made through
   * this DAO triggers a fresh query. An empty table yields an emitted empty list, not a missing
   * emission.
   */
  public override fun observeAll(): Flow<List<GameVO>> {
    val _sql: String = "SELECT * FROM games ORDER BY createdAt DESC"
    // createFlow receives false for running without a transaction and games as the only table it
    // watches. The block below runs again for every emission and prepares and closes its own
    // statement each time.
    return createFlow(__db, false, arrayOf("games")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The try/finally closes the prepared statement even if a column lookup or a mapping step
      // throws.
      try {
        // Column positions are looked up by name once per run instead of being assumed from SELECT
        // *. getColumnIndexOrThrow fails at once if the result lacks a column that the mapping
        // below reads.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRosterFilePath: Int = getColumnIndexOrThrow(_stmt, "rosterFilePath")
        val _columnIndexOfRosterFileName: Int = getColumnIndexOrThrow(_stmt, "rosterFileName")
        val _columnIndexOfGameSystem: Int = getColumnIndexOrThrow(_stmt, "gameSystem")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfPlayedAt: Int = getColumnIndexOrThrow(_stmt, "playedAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPlayed: Int = getColumnIndexOrThrow(_stmt, "played")
        val _columnIndexOfOutcome: Int = getColumnIndexOrThrow(_stmt, "outcome")
        val _columnIndexOfMyScore: Int = getColumnIndexOrThrow(_stmt, "myScore")
        val _columnIndexOfOpponentScore: Int = getColumnIndexOrThrow(_stmt, "opponentScore")
        val _columnIndexOfOpponentName: Int = getColumnIndexOrThrow(_stmt, "opponentName")
        val _columnIndexOfOpponentFaction: Int = getColumnIndexOrThrow(_stmt, "opponentFaction")
        val _columnIndexOfOpponentForceDisposition: Int = getColumnIndexOrThrow(_stmt,
            "opponentForceDisposition")
        val _columnIndexOfMyForceDisposition: Int = getColumnIndexOrThrow(_stmt, "myForceDisposition")
        val _columnIndexOfMyName: Int = getColumnIndexOrThrow(_stmt, "myName")
        val _columnIndexOfOpponentContactId: Int = getColumnIndexOrThrow(_stmt, "opponentContactId")
        val _columnIndexOfOpponentDiscordId: Int = getColumnIndexOrThrow(_stmt, "opponentDiscordId")
        val _columnIndexOfMissionName: Int = getColumnIndexOrThrow(_stmt, "missionName")
        val _columnIndexOfPointsLimit: Int = getColumnIndexOrThrow(_stmt, "pointsLimit")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfDetailsJson: Int = getColumnIndexOrThrow(_stmt, "detailsJson")
        val _columnIndexOfDetailsSchemaVersion: Int = getColumnIndexOrThrow(_stmt,
            "detailsSchemaVersion")
        val _columnIndexOfReportId: Int = getColumnIndexOrThrow(_stmt, "reportId")
        val _columnIndexOfReportedAt: Int = getColumnIndexOrThrow(_stmt, "reportedAt")
        val _columnIndexOfReportStatus: Int = getColumnIndexOrThrow(_stmt, "reportStatus")
        val _columnIndexOfMySecondaryMode: Int = getColumnIndexOrThrow(_stmt, "mySecondaryMode")
        val _columnIndexOfOpponentSecondaryMode: Int = getColumnIndexOrThrow(_stmt,
            "opponentSecondaryMode")
        // Rows are appended in the order step() returns them, which is the ORDER BY createdAt DESC
        // order.
        val _result: MutableList<GameVO> = mutableListOf()
        // step() moves to the next row and returns false after the last one, which ends the loop.
        // With no rows the body never runs.
        while (_stmt.step()) {
          val _item: GameVO
          val _tmpId: Long
          // id is read without a null check. So are createdAt, status, played, outcome,
          // detailsSchemaVersion and reportStatus further down, matching the properties the
          // adapters bind without a null branch.
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpRosterFilePath: String?
          if (_stmt.isNull(_columnIndexOfRosterFilePath)) {
            _tmpRosterFilePath = null
          } else {
            _tmpRosterFilePath = _stmt.getText(_columnIndexOfRosterFilePath)
          }
          val _tmpRosterFileName: String?
          if (_stmt.isNull(_columnIndexOfRosterFileName)) {
            _tmpRosterFileName = null
          } else {
            _tmpRosterFileName = _stmt.getText(_columnIndexOfRosterFileName)
          }
          val _tmpGameSystem: String?
          if (_stmt.isNull(_columnIndexOfGameSystem)) {
            _tmpGameSystem = null
          } else {
            _tmpGameSystem = _stmt.getText(_columnIndexOfGameSystem)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpPlayedAt: Long?
          if (_stmt.isNull(_columnIndexOfPlayedAt)) {
            _tmpPlayedAt = null
          } else {
            _tmpPlayedAt = _stmt.getLong(_columnIndexOfPlayedAt)
          }
          val _tmpStatus: String
          // status is read with getText and no isNull check, matching the non-null String property
          // it fills.
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpPlayed: Boolean
          val _tmp: Int
          // The played column is read as a Long and compared with 0. So 1, or any other nonzero
          // integer, gives true, and only 0 gives false.
          _tmp = _stmt.getLong(_columnIndexOfPlayed).toInt()
          _tmpPlayed = _tmp != 0
          val _tmpOutcome: String
          _tmpOutcome = _stmt.getText(_columnIndexOfOutcome)
          val _tmpMyScore: Int?
          if (_stmt.isNull(_columnIndexOfMyScore)) {
            _tmpMyScore = null
          } else {
            // Scores come back as Long and are narrowed with toInt. Values the adapters wrote from
            // an Int are within Int range and come back unchanged.
            _tmpMyScore = _stmt.getLong(_columnIndexOfMyScore).toInt()
          }
          val _tmpOpponentScore: Int?
          if (_stmt.isNull(_columnIndexOfOpponentScore)) {
            _tmpOpponentScore = null
          } else {
            _tmpOpponentScore = _stmt.getLong(_columnIndexOfOpponentScore).toInt()
          }
          val _tmpOpponentName: String?
          if (_stmt.isNull(_columnIndexOfOpponentName)) {
            _tmpOpponentName = null
          } else {
            _tmpOpponentName = _stmt.getText(_columnIndexOfOpponentName)
          }
          val _tmpOpponentFaction: String?
          if (_stmt.isNull(_columnIndexOfOpponentFaction)) {
            _tmpOpponentFaction = null
          } else {
            _tmpOpponentFaction = _stmt.getText(_columnIndexOfOpponentFaction)
          }
          val _tmpOpponentForceDisposition: String?
          if (_stmt.isNull(_columnIndexOfOpponentForceDisposition)) {
            _tmpOpponentForceDisposition = null
          } else {
            _tmpOpponentForceDisposition = _stmt.getText(_columnIndexOfOpponentForceDisposition)
          }
          val _tmpMyForceDisposition: String?
          if (_stmt.isNull(_columnIndexOfMyForceDisposition)) {
            _tmpMyForceDisposition = null
          } else {
            _tmpMyForceDisposition = _stmt.getText(_columnIndexOfMyForceDisposition)
          }
          val _tmpMyName: String?
          if (_stmt.isNull(_columnIndexOfMyName)) {
            _tmpMyName = null
          } else {
            _tmpMyName = _stmt.getText(_columnIndexOfMyName)
          }
          val _tmpOpponentContactId: String?
          if (_stmt.isNull(_columnIndexOfOpponentContactId)) {
            _tmpOpponentContactId = null
          } else {
            _tmpOpponentContactId = _stmt.getText(_columnIndexOfOpponentContactId)
          }
          val _tmpOpponentDiscordId: String?
          if (_stmt.isNull(_columnIndexOfOpponentDiscordId)) {
            _tmpOpponentDiscordId = null
          } else {
            _tmpOpponentDiscordId = _stmt.getText(_columnIndexOfOpponentDiscordId)
          }
          val _tmpMissionName: String?
          if (_stmt.isNull(_columnIndexOfMissionName)) {
            _tmpMissionName = null
          } else {
            _tmpMissionName = _stmt.getText(_columnIndexOfMissionName)
          }
          val _tmpPointsLimit: Int?
          if (_stmt.isNull(_columnIndexOfPointsLimit)) {
            _tmpPointsLimit = null
          } else {
            _tmpPointsLimit = _stmt.getLong(_columnIndexOfPointsLimit).toInt()
          }
          val _tmpAddress: String?
          if (_stmt.isNull(_columnIndexOfAddress)) {
            _tmpAddress = null
          } else {
            _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          }
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpDetailsJson: String?
          if (_stmt.isNull(_columnIndexOfDetailsJson)) {
            _tmpDetailsJson = null
          } else {
            _tmpDetailsJson = _stmt.getText(_columnIndexOfDetailsJson)
          }
          val _tmpDetailsSchemaVersion: Int
          // detailsSchemaVersion is read without an isNull check, matching the adapters, which
          // always bind it.
          _tmpDetailsSchemaVersion = _stmt.getLong(_columnIndexOfDetailsSchemaVersion).toInt()
          val _tmpReportId: String?
          if (_stmt.isNull(_columnIndexOfReportId)) {
            _tmpReportId = null
          } else {
            _tmpReportId = _stmt.getText(_columnIndexOfReportId)
          }
          val _tmpReportedAt: Long?
          if (_stmt.isNull(_columnIndexOfReportedAt)) {
            _tmpReportedAt = null
          } else {
            _tmpReportedAt = _stmt.getLong(_columnIndexOfReportedAt)
          }
          val _tmpReportStatus: String
          _tmpReportStatus = _stmt.getText(_columnIndexOfReportStatus)
          val _tmpMySecondaryMode: String?
          if (_stmt.isNull(_columnIndexOfMySecondaryMode)) {
            _tmpMySecondaryMode = null
          } else {
            _tmpMySecondaryMode = _stmt.getText(_columnIndexOfMySecondaryMode)
          }
          val _tmpOpponentSecondaryMode: String?
          if (_stmt.isNull(_columnIndexOfOpponentSecondaryMode)) {
            _tmpOpponentSecondaryMode = null
          } else {
            _tmpOpponentSecondaryMode = _stmt.getText(_columnIndexOfOpponentSecondaryMode)
          }
          // The arguments are passed by position, so their order must match the GameVO
          // constructor's parameter order. Swapping two columns of the same type, such as two
          // nullable Strings, would still compile but would put each value in the wrong property.
          _item =
              GameVO(_tmpId,_tmpRosterFilePath,_tmpRosterFileName,_tmpGameSystem,_tmpCreatedAt,_tmpPlayedAt,_tmpStatus,_tmpPlayed,_tmpOutcome,_tmpMyScore,_tmpOpponentScore,_tmpOpponentName,_tmpOpponentFaction,_tmpOpponentForceDisposition,_tmpMyForceDisposition,_tmpMyName,_tmpOpponentContactId,_tmpOpponentDiscordId,_tmpMissionName,_tmpPointsLimit,_tmpAddress,_tmpNotes,_tmpDetailsJson,_tmpDetailsSchemaVersion,_tmpReportId,_tmpReportedAt,_tmpReportStatus,_tmpMySecondaryMode,_tmpOpponentSecondaryMode)
          _result.add(_item)
        }
        // The list is the block's result and becomes the value the Flow emits for this run.
        _result
      } finally {
        // Closing in finally releases the statement on both the normal path and the exception
        // path.
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one game by id on a read-only connection, without a transaction, and returns null
   * when no row has that id. Unlike observeById, it answers once and does not follow later
   * changes.
   */
  public override suspend fun findById(id: Long): GameVO? {
    // LIMIT 1 caps the result at one row, so at most one row is ever produced.
    val _sql: String = "SELECT * FROM games WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The same prepare, bind, map and close cycle as the other readers, with the statement
      // closed in finally.
      try {
        var _argIndex: Int = 1
        // The single placeholder is numbered 1, because SQLite statement parameters start at 1,
        // not 0.
        _stmt.bindLong(_argIndex, id)
        // The column lookups depend only on the shape of the query's result, not on the bound id.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRosterFilePath: Int = getColumnIndexOrThrow(_stmt, "rosterFilePath")
        val _columnIndexOfRosterFileName: Int = getColumnIndexOrThrow(_stmt, "rosterFileName")
        val _columnIndexOfGameSystem: Int = getColumnIndexOrThrow(_stmt, "gameSystem")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfPlayedAt: Int = getColumnIndexOrThrow(_stmt, "playedAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPlayed: Int = getColumnIndexOrThrow(_stmt, "played")
        val _columnIndexOfOutcome: Int = getColumnIndexOrThrow(_stmt, "outcome")
        val _columnIndexOfMyScore: Int = getColumnIndexOrThrow(_stmt, "myScore")
        val _columnIndexOfOpponentScore: Int = getColumnIndexOrThrow(_stmt, "opponentScore")
        val _columnIndexOfOpponentName: Int = getColumnIndexOrThrow(_stmt, "opponentName")
        val _columnIndexOfOpponentFaction: Int = getColumnIndexOrThrow(_stmt, "opponentFaction")
        val _columnIndexOfOpponentForceDisposition: Int = getColumnIndexOrThrow(_stmt,
            "opponentForceDisposition")
        val _columnIndexOfMyForceDisposition: Int = getColumnIndexOrThrow(_stmt, "myForceDisposition")
        val _columnIndexOfMyName: Int = getColumnIndexOrThrow(_stmt, "myName")
        val _columnIndexOfOpponentContactId: Int = getColumnIndexOrThrow(_stmt, "opponentContactId")
        val _columnIndexOfOpponentDiscordId: Int = getColumnIndexOrThrow(_stmt, "opponentDiscordId")
        val _columnIndexOfMissionName: Int = getColumnIndexOrThrow(_stmt, "missionName")
        val _columnIndexOfPointsLimit: Int = getColumnIndexOrThrow(_stmt, "pointsLimit")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfDetailsJson: Int = getColumnIndexOrThrow(_stmt, "detailsJson")
        val _columnIndexOfDetailsSchemaVersion: Int = getColumnIndexOrThrow(_stmt,
            "detailsSchemaVersion")
        val _columnIndexOfReportId: Int = getColumnIndexOrThrow(_stmt, "reportId")
        val _columnIndexOfReportedAt: Int = getColumnIndexOrThrow(_stmt, "reportedAt")
        val _columnIndexOfReportStatus: Int = getColumnIndexOrThrow(_stmt, "reportStatus")
        val _columnIndexOfMySecondaryMode: Int = getColumnIndexOrThrow(_stmt, "mySecondaryMode")
        val _columnIndexOfOpponentSecondaryMode: Int = getColumnIndexOrThrow(_stmt,
            "opponentSecondaryMode")
        val _result: GameVO?
        if (_stmt.step()) {
          val _tmpId: Long
          // The id read back equals the bound argument because of the WHERE clause.
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpRosterFilePath: String?
          if (_stmt.isNull(_columnIndexOfRosterFilePath)) {
            _tmpRosterFilePath = null
          } else {
            _tmpRosterFilePath = _stmt.getText(_columnIndexOfRosterFilePath)
          }
          val _tmpRosterFileName: String?
          if (_stmt.isNull(_columnIndexOfRosterFileName)) {
            _tmpRosterFileName = null
          } else {
            _tmpRosterFileName = _stmt.getText(_columnIndexOfRosterFileName)
          }
          val _tmpGameSystem: String?
          if (_stmt.isNull(_columnIndexOfGameSystem)) {
            _tmpGameSystem = null
          } else {
            _tmpGameSystem = _stmt.getText(_columnIndexOfGameSystem)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpPlayedAt: Long?
          if (_stmt.isNull(_columnIndexOfPlayedAt)) {
            _tmpPlayedAt = null
          } else {
            _tmpPlayedAt = _stmt.getLong(_columnIndexOfPlayedAt)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpPlayed: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPlayed).toInt()
          // The same rule as in observeAll: any nonzero value gives true and only 0 gives false.
          _tmpPlayed = _tmp != 0
          val _tmpOutcome: String
          _tmpOutcome = _stmt.getText(_columnIndexOfOutcome)
          val _tmpMyScore: Int?
          if (_stmt.isNull(_columnIndexOfMyScore)) {
            _tmpMyScore = null
          } else {
            _tmpMyScore = _stmt.getLong(_columnIndexOfMyScore).toInt()
          }
          val _tmpOpponentScore: Int?
          if (_stmt.isNull(_columnIndexOfOpponentScore)) {
            _tmpOpponentScore = null
          } else {
            _tmpOpponentScore = _stmt.getLong(_columnIndexOfOpponentScore).toInt()
          }
          val _tmpOpponentName: String?
          if (_stmt.isNull(_columnIndexOfOpponentName)) {
            _tmpOpponentName = null
          } else {
            _tmpOpponentName = _stmt.getText(_columnIndexOfOpponentName)
          }
          val _tmpOpponentFaction: String?
          if (_stmt.isNull(_columnIndexOfOpponentFaction)) {
            _tmpOpponentFaction = null
          } else {
            _tmpOpponentFaction = _stmt.getText(_columnIndexOfOpponentFaction)
          }
          val _tmpOpponentForceDisposition: String?
          if (_stmt.isNull(_columnIndexOfOpponentForceDisposition)) {
            _tmpOpponentForceDisposition = null
          } else {
            _tmpOpponentForceDisposition = _stmt.getText(_columnIndexOfOpponentForceDisposition)
          }
          val _tmpMyForceDisposition: String?
          if (_stmt.isNull(_columnIndexOfMyForceDisposition)) {
            _tmpMyForceDisposition = null
          } else {
            _tmpMyForceDisposition = _stmt.getText(_columnIndexOfMyForceDisposition)
          }
          val _tmpMyName: String?
          if (_stmt.isNull(_columnIndexOfMyName)) {
            _tmpMyName = null
          } else {
            _tmpMyName = _stmt.getText(_columnIndexOfMyName)
          }
          val _tmpOpponentContactId: String?
          if (_stmt.isNull(_columnIndexOfOpponentContactId)) {
            _tmpOpponentContactId = null
          } else {
            _tmpOpponentContactId = _stmt.getText(_columnIndexOfOpponentContactId)
          }
          val _tmpOpponentDiscordId: String?
          if (_stmt.isNull(_columnIndexOfOpponentDiscordId)) {
            _tmpOpponentDiscordId = null
          } else {
            _tmpOpponentDiscordId = _stmt.getText(_columnIndexOfOpponentDiscordId)
          }
          val _tmpMissionName: String?
          if (_stmt.isNull(_columnIndexOfMissionName)) {
            _tmpMissionName = null
          } else {
            _tmpMissionName = _stmt.getText(_columnIndexOfMissionName)
          }
          val _tmpPointsLimit: Int?
          if (_stmt.isNull(_columnIndexOfPointsLimit)) {
            _tmpPointsLimit = null
          } else {
            _tmpPointsLimit = _stmt.getLong(_columnIndexOfPointsLimit).toInt()
          }
          val _tmpAddress: String?
          if (_stmt.isNull(_columnIndexOfAddress)) {
            _tmpAddress = null
          } else {
            _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          }
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpDetailsJson: String?
          if (_stmt.isNull(_columnIndexOfDetailsJson)) {
            _tmpDetailsJson = null
          } else {
            _tmpDetailsJson = _stmt.getText(_columnIndexOfDetailsJson)
          }
          val _tmpDetailsSchemaVersion: Int
          _tmpDetailsSchemaVersion = _stmt.getLong(_columnIndexOfDetailsSchemaVersion).toInt()
          val _tmpReportId: String?
          if (_stmt.isNull(_columnIndexOfReportId)) {
            _tmpReportId = null
          } else {
            _tmpReportId = _stmt.getText(_columnIndexOfReportId)
          }
          val _tmpReportedAt: Long?
          if (_stmt.isNull(_columnIndexOfReportedAt)) {
            _tmpReportedAt = null
          } else {
            _tmpReportedAt = _stmt.getLong(_columnIndexOfReportedAt)
          }
          val _tmpReportStatus: String
          _tmpReportStatus = _stmt.getText(_columnIndexOfReportStatus)
          val _tmpMySecondaryMode: String?
          if (_stmt.isNull(_columnIndexOfMySecondaryMode)) {
            _tmpMySecondaryMode = null
          } else {
            _tmpMySecondaryMode = _stmt.getText(_columnIndexOfMySecondaryMode)
          }
          val _tmpOpponentSecondaryMode: String?
          if (_stmt.isNull(_columnIndexOfOpponentSecondaryMode)) {
            _tmpOpponentSecondaryMode = null
          } else {
            _tmpOpponentSecondaryMode = _stmt.getText(_columnIndexOfOpponentSecondaryMode)
          }
          // The same positional constructor call as in observeAll. All four mapping blocks must be
          // changed together when GameVO changes.
          _result =
              GameVO(_tmpId,_tmpRosterFilePath,_tmpRosterFileName,_tmpGameSystem,_tmpCreatedAt,_tmpPlayedAt,_tmpStatus,_tmpPlayed,_tmpOutcome,_tmpMyScore,_tmpOpponentScore,_tmpOpponentName,_tmpOpponentFaction,_tmpOpponentForceDisposition,_tmpMyForceDisposition,_tmpMyName,_tmpOpponentContactId,_tmpOpponentDiscordId,_tmpMissionName,_tmpPointsLimit,_tmpAddress,_tmpNotes,_tmpDetailsJson,_tmpDetailsSchemaVersion,_tmpReportId,_tmpReportedAt,_tmpReportStatus,_tmpMySecondaryMode,_tmpOpponentSecondaryMode)
        } else {
          // A missing row is reported as null rather than as an exception.
          _result = null
        }
        _result
      } finally {
        // The statement is closed whether the lookup found a row, found none, or threw.
        _stmt.close()
      }
    }
  }

  /**
   * Watches one game. The Flow emits the current row, or null if there is none, and queries again
   * whenever the games table is invalidated. That includes writes to other rows, so collectors may
   * receive repeated equal values. If a row with this id is inserted later, the Flow starts
   * emitting it; if the row is deleted, the Flow switches to null.
   */
  public override fun observeById(id: Long): Flow<GameVO?> {
    val _sql: String = "SELECT * FROM games WHERE id = ? LIMIT 1"
    // false means the query runs without a transaction, and games is the only table whose
    // invalidation reruns the block.
    return createFlow(__db, false, arrayOf("games")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The same per-emission cycle as observeAll: a fresh statement is prepared, mapped and
      // closed on every rerun.
      try {
        var _argIndex: Int = 1
        // The id captured by observeById is bound again on every rerun, because each run prepares
        // a new statement.
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRosterFilePath: Int = getColumnIndexOrThrow(_stmt, "rosterFilePath")
        val _columnIndexOfRosterFileName: Int = getColumnIndexOrThrow(_stmt, "rosterFileName")
        val _columnIndexOfGameSystem: Int = getColumnIndexOrThrow(_stmt, "gameSystem")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfPlayedAt: Int = getColumnIndexOrThrow(_stmt, "playedAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPlayed: Int = getColumnIndexOrThrow(_stmt, "played")
        val _columnIndexOfOutcome: Int = getColumnIndexOrThrow(_stmt, "outcome")
        val _columnIndexOfMyScore: Int = getColumnIndexOrThrow(_stmt, "myScore")
        val _columnIndexOfOpponentScore: Int = getColumnIndexOrThrow(_stmt, "opponentScore")
        val _columnIndexOfOpponentName: Int = getColumnIndexOrThrow(_stmt, "opponentName")
        val _columnIndexOfOpponentFaction: Int = getColumnIndexOrThrow(_stmt, "opponentFaction")
        val _columnIndexOfOpponentForceDisposition: Int = getColumnIndexOrThrow(_stmt,
            "opponentForceDisposition")
        val _columnIndexOfMyForceDisposition: Int = getColumnIndexOrThrow(_stmt, "myForceDisposition")
        val _columnIndexOfMyName: Int = getColumnIndexOrThrow(_stmt, "myName")
        val _columnIndexOfOpponentContactId: Int = getColumnIndexOrThrow(_stmt, "opponentContactId")
        val _columnIndexOfOpponentDiscordId: Int = getColumnIndexOrThrow(_stmt, "opponentDiscordId")
        val _columnIndexOfMissionName: Int = getColumnIndexOrThrow(_stmt, "missionName")
        val _columnIndexOfPointsLimit: Int = getColumnIndexOrThrow(_stmt, "pointsLimit")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfDetailsJson: Int = getColumnIndexOrThrow(_stmt, "detailsJson")
        val _columnIndexOfDetailsSchemaVersion: Int = getColumnIndexOrThrow(_stmt,
            "detailsSchemaVersion")
        val _columnIndexOfReportId: Int = getColumnIndexOrThrow(_stmt, "reportId")
        val _columnIndexOfReportedAt: Int = getColumnIndexOrThrow(_stmt, "reportedAt")
        val _columnIndexOfReportStatus: Int = getColumnIndexOrThrow(_stmt, "reportStatus")
        val _columnIndexOfMySecondaryMode: Int = getColumnIndexOrThrow(_stmt, "mySecondaryMode")
        val _columnIndexOfOpponentSecondaryMode: Int = getColumnIndexOrThrow(_stmt,
            "opponentSecondaryMode")
        // The same one-step read as findById: there is at most one row because of LIMIT 1.
        val _result: GameVO?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpRosterFilePath: String?
          if (_stmt.isNull(_columnIndexOfRosterFilePath)) {
            _tmpRosterFilePath = null
          } else {
            _tmpRosterFilePath = _stmt.getText(_columnIndexOfRosterFilePath)
          }
          val _tmpRosterFileName: String?
          if (_stmt.isNull(_columnIndexOfRosterFileName)) {
            _tmpRosterFileName = null
          } else {
            _tmpRosterFileName = _stmt.getText(_columnIndexOfRosterFileName)
          }
          val _tmpGameSystem: String?
          if (_stmt.isNull(_columnIndexOfGameSystem)) {
            _tmpGameSystem = null
          } else {
            _tmpGameSystem = _stmt.getText(_columnIndexOfGameSystem)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpPlayedAt: Long?
          if (_stmt.isNull(_columnIndexOfPlayedAt)) {
            _tmpPlayedAt = null
          } else {
            _tmpPlayedAt = _stmt.getLong(_columnIndexOfPlayedAt)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpPlayed: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPlayed).toInt()
          // The same decoding of played: any nonzero value is true and only 0 is false.
          _tmpPlayed = _tmp != 0
          val _tmpOutcome: String
          _tmpOutcome = _stmt.getText(_columnIndexOfOutcome)
          val _tmpMyScore: Int?
          if (_stmt.isNull(_columnIndexOfMyScore)) {
            _tmpMyScore = null
          } else {
            _tmpMyScore = _stmt.getLong(_columnIndexOfMyScore).toInt()
          }
          val _tmpOpponentScore: Int?
          if (_stmt.isNull(_columnIndexOfOpponentScore)) {
            _tmpOpponentScore = null
          } else {
            _tmpOpponentScore = _stmt.getLong(_columnIndexOfOpponentScore).toInt()
          }
          val _tmpOpponentName: String?
          if (_stmt.isNull(_columnIndexOfOpponentName)) {
            _tmpOpponentName = null
          } else {
            _tmpOpponentName = _stmt.getText(_columnIndexOfOpponentName)
          }
          val _tmpOpponentFaction: String?
          if (_stmt.isNull(_columnIndexOfOpponentFaction)) {
            _tmpOpponentFaction = null
          } else {
            _tmpOpponentFaction = _stmt.getText(_columnIndexOfOpponentFaction)
          }
          val _tmpOpponentForceDisposition: String?
          if (_stmt.isNull(_columnIndexOfOpponentForceDisposition)) {
            _tmpOpponentForceDisposition = null
          } else {
            _tmpOpponentForceDisposition = _stmt.getText(_columnIndexOfOpponentForceDisposition)
          }
          val _tmpMyForceDisposition: String?
          if (_stmt.isNull(_columnIndexOfMyForceDisposition)) {
            _tmpMyForceDisposition = null
          } else {
            _tmpMyForceDisposition = _stmt.getText(_columnIndexOfMyForceDisposition)
          }
          val _tmpMyName: String?
          if (_stmt.isNull(_columnIndexOfMyName)) {
            _tmpMyName = null
          } else {
            _tmpMyName = _stmt.getText(_columnIndexOfMyName)
          }
          val _tmpOpponentContactId: String?
          if (_stmt.isNull(_columnIndexOfOpponentContactId)) {
            _tmpOpponentContactId = null
          } else {
            _tmpOpponentContactId = _stmt.getText(_columnIndexOfOpponentContactId)
          }
          val _tmpOpponentDiscordId: String?
          if (_stmt.isNull(_columnIndexOfOpponentDiscordId)) {
            _tmpOpponentDiscordId = null
          } else {
            _tmpOpponentDiscordId = _stmt.getText(_columnIndexOfOpponentDiscordId)
          }
          val _tmpMissionName: String?
          if (_stmt.isNull(_columnIndexOfMissionName)) {
            _tmpMissionName = null
          } else {
            _tmpMissionName = _stmt.getText(_columnIndexOfMissionName)
          }
          val _tmpPointsLimit: Int?
          if (_stmt.isNull(_columnIndexOfPointsLimit)) {
            _tmpPointsLimit = null
          } else {
            _tmpPointsLimit = _stmt.getLong(_columnIndexOfPointsLimit).toInt()
          }
          val _tmpAddress: String?
          if (_stmt.isNull(_columnIndexOfAddress)) {
            _tmpAddress = null
          } else {
            _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          }
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpDetailsJson: String?
          if (_stmt.isNull(_columnIndexOfDetailsJson)) {
            _tmpDetailsJson = null
          } else {
            _tmpDetailsJson = _stmt.getText(_columnIndexOfDetailsJson)
          }
          val _tmpDetailsSchemaVersion: Int
          _tmpDetailsSchemaVersion = _stmt.getLong(_columnIndexOfDetailsSchemaVersion).toInt()
          val _tmpReportId: String?
          if (_stmt.isNull(_columnIndexOfReportId)) {
            _tmpReportId = null
          } else {
            _tmpReportId = _stmt.getText(_columnIndexOfReportId)
          }
          val _tmpReportedAt: Long?
          if (_stmt.isNull(_columnIndexOfReportedAt)) {
            _tmpReportedAt = null
          } else {
            _tmpReportedAt = _stmt.getLong(_columnIndexOfReportedAt)
          }
          val _tmpReportStatus: String
          _tmpReportStatus = _stmt.getText(_columnIndexOfReportStatus)
          val _tmpMySecondaryMode: String?
          if (_stmt.isNull(_columnIndexOfMySecondaryMode)) {
            _tmpMySecondaryMode = null
          } else {
            _tmpMySecondaryMode = _stmt.getText(_columnIndexOfMySecondaryMode)
          }
          val _tmpOpponentSecondaryMode: String?
          if (_stmt.isNull(_columnIndexOfOpponentSecondaryMode)) {
            _tmpOpponentSecondaryMode = null
          } else {
            _tmpOpponentSecondaryMode = _stmt.getText(_columnIndexOfOpponentSecondaryMode)
          }
          _result =
              GameVO(_tmpId,_tmpRosterFilePath,_tmpRosterFileName,_tmpGameSystem,_tmpCreatedAt,_tmpPlayedAt,_tmpStatus,_tmpPlayed,_tmpOutcome,_tmpMyScore,_tmpOpponentScore,_tmpOpponentName,_tmpOpponentFaction,_tmpOpponentForceDisposition,_tmpMyForceDisposition,_tmpMyName,_tmpOpponentContactId,_tmpOpponentDiscordId,_tmpMissionName,_tmpPointsLimit,_tmpAddress,_tmpNotes,_tmpDetailsJson,_tmpDetailsSchemaVersion,_tmpReportId,_tmpReportedAt,_tmpReportStatus,_tmpMySecondaryMode,_tmpOpponentSecondaryMode)
        } else {
          // A missing row emits null instead of ending the Flow, so collectors keep receiving
          // updates.
          _result = null
        }
        // The value returned here becomes the next emission of the Flow.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Selects games whose reportStatus is 'NONE' and status is 'PLAYED', whose outcome is anything
   * other than 'UNFINISHED', and whose gameSystem is not NULL. Results come newest playedAt first,
   * at most limit rows, in a single read-only query.
   */
  public override suspend fun unreportedPlayedGames(limit: Int): List<GameVO> {
    // trimMargin removes each line's leading whitespace and the | margin character, so the SQL is
    // the four clauses joined by line breaks. In SQLite, NULL sorts before every other value in
    // ascending order, so rows with NULL playedAt come last here. For example, playedAt values
    // 300, NULL and 500 are returned as 500, 300, then NULL.
    val _sql: String = """
            |SELECT * FROM games
            |           WHERE reportStatus = 'NONE' AND status = 'PLAYED'
            |             AND outcome != 'UNFINISHED' AND gameSystem IS NOT NULL
            |           ORDER BY playedAt DESC LIMIT ?
            """.trimMargin()
    // The true and false arguments select a read-only connection and no transaction for this
    // single SELECT.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // limit fills the LIMIT placeholder. With limit 10 and 25 matching rows, the 10 with the
        // latest playedAt are returned. A limit of 0 yields an empty list, and SQLite treats a
        // negative LIMIT as no limit, so -1 returns every match.
        _stmt.bindLong(_argIndex, limit.toLong())
        // Columns are located by name, as in the other readers, so the order of columns in the
        // table does not affect the mapping.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRosterFilePath: Int = getColumnIndexOrThrow(_stmt, "rosterFilePath")
        val _columnIndexOfRosterFileName: Int = getColumnIndexOrThrow(_stmt, "rosterFileName")
        val _columnIndexOfGameSystem: Int = getColumnIndexOrThrow(_stmt, "gameSystem")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfPlayedAt: Int = getColumnIndexOrThrow(_stmt, "playedAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPlayed: Int = getColumnIndexOrThrow(_stmt, "played")
        val _columnIndexOfOutcome: Int = getColumnIndexOrThrow(_stmt, "outcome")
        val _columnIndexOfMyScore: Int = getColumnIndexOrThrow(_stmt, "myScore")
        val _columnIndexOfOpponentScore: Int = getColumnIndexOrThrow(_stmt, "opponentScore")
        val _columnIndexOfOpponentName: Int = getColumnIndexOrThrow(_stmt, "opponentName")
        val _columnIndexOfOpponentFaction: Int = getColumnIndexOrThrow(_stmt, "opponentFaction")
        val _columnIndexOfOpponentForceDisposition: Int = getColumnIndexOrThrow(_stmt,
            "opponentForceDisposition")
        val _columnIndexOfMyForceDisposition: Int = getColumnIndexOrThrow(_stmt, "myForceDisposition")
        val _columnIndexOfMyName: Int = getColumnIndexOrThrow(_stmt, "myName")
        val _columnIndexOfOpponentContactId: Int = getColumnIndexOrThrow(_stmt, "opponentContactId")
        val _columnIndexOfOpponentDiscordId: Int = getColumnIndexOrThrow(_stmt, "opponentDiscordId")
        val _columnIndexOfMissionName: Int = getColumnIndexOrThrow(_stmt, "missionName")
        val _columnIndexOfPointsLimit: Int = getColumnIndexOrThrow(_stmt, "pointsLimit")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfDetailsJson: Int = getColumnIndexOrThrow(_stmt, "detailsJson")
        val _columnIndexOfDetailsSchemaVersion: Int = getColumnIndexOrThrow(_stmt,
            "detailsSchemaVersion")
        val _columnIndexOfReportId: Int = getColumnIndexOrThrow(_stmt, "reportId")
        val _columnIndexOfReportedAt: Int = getColumnIndexOrThrow(_stmt, "reportedAt")
        val _columnIndexOfReportStatus: Int = getColumnIndexOrThrow(_stmt, "reportStatus")
        val _columnIndexOfMySecondaryMode: Int = getColumnIndexOrThrow(_stmt, "mySecondaryMode")
        val _columnIndexOfOpponentSecondaryMode: Int = getColumnIndexOrThrow(_stmt,
            "opponentSecondaryMode")
        // The result is an empty list when nothing matches, never null.
        val _result: MutableList<GameVO> = mutableListOf()
        while (_stmt.step()) {
          val _item: GameVO
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpRosterFilePath: String?
          if (_stmt.isNull(_columnIndexOfRosterFilePath)) {
            _tmpRosterFilePath = null
          } else {
            _tmpRosterFilePath = _stmt.getText(_columnIndexOfRosterFilePath)
          }
          val _tmpRosterFileName: String?
          if (_stmt.isNull(_columnIndexOfRosterFileName)) {
            _tmpRosterFileName = null
          } else {
            _tmpRosterFileName = _stmt.getText(_columnIndexOfRosterFileName)
          }
          val _tmpGameSystem: String?
          if (_stmt.isNull(_columnIndexOfGameSystem)) {
            _tmpGameSystem = null
          } else {
            _tmpGameSystem = _stmt.getText(_columnIndexOfGameSystem)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpPlayedAt: Long?
          if (_stmt.isNull(_columnIndexOfPlayedAt)) {
            _tmpPlayedAt = null
          } else {
            _tmpPlayedAt = _stmt.getLong(_columnIndexOfPlayedAt)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpPlayed: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPlayed).toInt()
          // played is mapped but is not part of the WHERE clause. A returned row can therefore
          // have played set to false as long as its status column is 'PLAYED'.
          _tmpPlayed = _tmp != 0
          val _tmpOutcome: String
          _tmpOutcome = _stmt.getText(_columnIndexOfOutcome)
          val _tmpMyScore: Int?
          if (_stmt.isNull(_columnIndexOfMyScore)) {
            _tmpMyScore = null
          } else {
            _tmpMyScore = _stmt.getLong(_columnIndexOfMyScore).toInt()
          }
          val _tmpOpponentScore: Int?
          if (_stmt.isNull(_columnIndexOfOpponentScore)) {
            _tmpOpponentScore = null
          } else {
            _tmpOpponentScore = _stmt.getLong(_columnIndexOfOpponentScore).toInt()
          }
          val _tmpOpponentName: String?
          if (_stmt.isNull(_columnIndexOfOpponentName)) {
            _tmpOpponentName = null
          } else {
            _tmpOpponentName = _stmt.getText(_columnIndexOfOpponentName)
          }
          val _tmpOpponentFaction: String?
          if (_stmt.isNull(_columnIndexOfOpponentFaction)) {
            _tmpOpponentFaction = null
          } else {
            _tmpOpponentFaction = _stmt.getText(_columnIndexOfOpponentFaction)
          }
          val _tmpOpponentForceDisposition: String?
          if (_stmt.isNull(_columnIndexOfOpponentForceDisposition)) {
            _tmpOpponentForceDisposition = null
          } else {
            _tmpOpponentForceDisposition = _stmt.getText(_columnIndexOfOpponentForceDisposition)
          }
          val _tmpMyForceDisposition: String?
          if (_stmt.isNull(_columnIndexOfMyForceDisposition)) {
            _tmpMyForceDisposition = null
          } else {
            _tmpMyForceDisposition = _stmt.getText(_columnIndexOfMyForceDisposition)
          }
          val _tmpMyName: String?
          if (_stmt.isNull(_columnIndexOfMyName)) {
            _tmpMyName = null
          } else {
            _tmpMyName = _stmt.getText(_columnIndexOfMyName)
          }
          val _tmpOpponentContactId: String?
          if (_stmt.isNull(_columnIndexOfOpponentContactId)) {
            _tmpOpponentContactId = null
          } else {
            _tmpOpponentContactId = _stmt.getText(_columnIndexOfOpponentContactId)
          }
          val _tmpOpponentDiscordId: String?
          if (_stmt.isNull(_columnIndexOfOpponentDiscordId)) {
            _tmpOpponentDiscordId = null
          } else {
            _tmpOpponentDiscordId = _stmt.getText(_columnIndexOfOpponentDiscordId)
          }
          val _tmpMissionName: String?
          if (_stmt.isNull(_columnIndexOfMissionName)) {
            _tmpMissionName = null
          } else {
            _tmpMissionName = _stmt.getText(_columnIndexOfMissionName)
          }
          val _tmpPointsLimit: Int?
          if (_stmt.isNull(_columnIndexOfPointsLimit)) {
            _tmpPointsLimit = null
          } else {
            _tmpPointsLimit = _stmt.getLong(_columnIndexOfPointsLimit).toInt()
          }
          val _tmpAddress: String?
          if (_stmt.isNull(_columnIndexOfAddress)) {
            _tmpAddress = null
          } else {
            _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          }
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpDetailsJson: String?
          if (_stmt.isNull(_columnIndexOfDetailsJson)) {
            _tmpDetailsJson = null
          } else {
            _tmpDetailsJson = _stmt.getText(_columnIndexOfDetailsJson)
          }
          val _tmpDetailsSchemaVersion: Int
          _tmpDetailsSchemaVersion = _stmt.getLong(_columnIndexOfDetailsSchemaVersion).toInt()
          val _tmpReportId: String?
          if (_stmt.isNull(_columnIndexOfReportId)) {
            _tmpReportId = null
          } else {
            _tmpReportId = _stmt.getText(_columnIndexOfReportId)
          }
          val _tmpReportedAt: Long?
          if (_stmt.isNull(_columnIndexOfReportedAt)) {
            _tmpReportedAt = null
          } else {
            _tmpReportedAt = _stmt.getLong(_columnIndexOfReportedAt)
          }
          val _tmpReportStatus: String
          _tmpReportStatus = _stmt.getText(_columnIndexOfReportStatus)
          val _tmpMySecondaryMode: String?
          if (_stmt.isNull(_columnIndexOfMySecondaryMode)) {
            _tmpMySecondaryMode = null
          } else {
            _tmpMySecondaryMode = _stmt.getText(_columnIndexOfMySecondaryMode)
          }
          val _tmpOpponentSecondaryMode: String?
          if (_stmt.isNull(_columnIndexOfOpponentSecondaryMode)) {
            _tmpOpponentSecondaryMode = null
          } else {
            _tmpOpponentSecondaryMode = _stmt.getText(_columnIndexOfOpponentSecondaryMode)
          }
          _item =
              GameVO(_tmpId,_tmpRosterFilePath,_tmpRosterFileName,_tmpGameSystem,_tmpCreatedAt,_tmpPlayedAt,_tmpStatus,_tmpPlayed,_tmpOutcome,_tmpMyScore,_tmpOpponentScore,_tmpOpponentName,_tmpOpponentFaction,_tmpOpponentForceDisposition,_tmpMyForceDisposition,_tmpMyName,_tmpOpponentContactId,_tmpOpponentDiscordId,_tmpMissionName,_tmpPointsLimit,_tmpAddress,_tmpNotes,_tmpDetailsJson,_tmpDetailsSchemaVersion,_tmpReportId,_tmpReportedAt,_tmpReportStatus,_tmpMySecondaryMode,_tmpOpponentSecondaryMode)
          // Rows are appended in the playedAt DESC order the query produces.
          _result.add(_item)
        }
        // The block's result is returned from performSuspending to the suspended caller.
        _result
      } finally {
        // Closed on every path, as in the other readers.
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the row with this id on a writable connection inside a transaction. An id with no row
   * is a no-op, and the method does not report how many rows were removed. Flows from observeAll
   * and observeById run their query again afterwards, because the games table changed.
   */
  public override suspend fun deleteById(id: Long): Unit {
    val _sql: String = "DELETE FROM games WHERE id = ?"
    // Uses a writable connection in a transaction, as insert and update do.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        // A DELETE returns no rows, so one step() runs it to completion and its return value is
        // not needed.
        _stmt.step()
      } finally {
        // The statement is closed even if the step throws.
        _stmt.close()
      }
    }
  }

  /**
   * Changes only reportStatus and reportedAt on one row and leaves every other column as it is,
   * unlike the update adapter, which rewrites all 29 columns. The status parameter goes into the
   * reportStatus column, not the status column. Once reportStatus holds anything other than
   * 'NONE', the row no longer qualifies for unreportedPlayedGames.
   */
  public override suspend fun markReportStatus(
    id: Long,
    status: String,
    reportedAt: Long?,
  ): Unit {
    // Parameters are bound by position: 1 is the new reportStatus, 2 is the timestamp and 3 is the
    // id.
    val _sql: String = "UPDATE games SET reportStatus = ?, reportedAt = ? WHERE id = ?"
    // The same writable, transactional call as the other writes, so observers of games are
    // notified after it commits.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        // A null reportedAt writes SQL NULL and clears any earlier timestamp, while a non-null
        // value is stored as it is.
        if (reportedAt == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, reportedAt)
        }
        _argIndex = 3
        _stmt.bindLong(_argIndex, id)
        // A single step executes the UPDATE. If no row has the id, nothing changes and no error is
        // raised.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A companion object holding the list of type converters this DAO depends on.
   */
  public companion object {
    /**
     * Returns an empty list. Every column here maps to a Long, Int, Boolean or String that the
     * bind and get calls above handle directly, so no converter class is needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
