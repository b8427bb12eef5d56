/*
 * Implements StatsDao on a Room database for six statistics tables: a snapshot row,
 * per-game-system totals, and unit, faction, battlefield-role and weapon usage. Each table has an
 * upsert method, a read method and a clear method. Every call goes through performSuspending on
 * the one shared RoomDatabase. Reads pass the read-only flag, while upserts and deletes pass the
 * flags for a write inside a transaction. Each read prepares one SQLiteStatement, looks up column
 * indexes by name, steps through the rows into entity objects and closes the statement in a
 * finally block. The only state kept between calls is the database and the upsert adapters built
 * once in init.
 */
package com.selvivia.forcescore.stats.database

import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS", "LocalVariableName", "RemoveRedundantQualifierName",
  )
@SuppressWarnings(value = ["unchecked", "deprecation"])
public class StatsDao_Impl(
  private val __db: RoomDatabase,
) : StatsDao {
  /**
   * Each upsert adapter pairs an insert adapter with an update adapter for one entity. An upsert
   * tries the insert first and, when it hits a primary-key or unique conflict, updates the
   * existing row instead of failing.
   */
  private val __upsertAdapterOfStatsSnapshotEntity: EntityUpsertAdapter<StatsSnapshotEntity>

  private val __upsertAdapterOfGameSystemStatEntity: EntityUpsertAdapter<GameSystemStatEntity>

  private val __upsertAdapterOfUnitStatEntity: EntityUpsertAdapter<UnitStatEntity>

  private val __upsertAdapterOfFactionStatEntity: EntityUpsertAdapter<FactionStatEntity>

  private val __upsertAdapterOfBattlefieldRoleStatEntity: EntityUpsertAdapter<BattlefieldRoleStatEntity>

  private val __upsertAdapterOfWeaponStatEntity: EntityUpsertAdapter<WeaponStatEntity>

  /**
   * The adapters are built once for each DAO instance and then reused by every upsert call. That
   * keeps the per-call work to the database access itself.
   */
  init {
    this.__upsertAdapterOfStatsSnapshotEntity = EntityUpsertAdapter<StatsSnapshotEntity>(
        StatsSnapshotEntityInsertAdapter(),
        StatsSnapshotEntityDeleteOrUpdateAdapter()
    )
    this.__upsertAdapterOfGameSystemStatEntity =
        EntityUpsertAdapter<GameSystemStatEntity>(GameSystemStatEntityInsertAdapter(), GameSystemStatEntityDeleteOrUpdateAdapter())
    this.__upsertAdapterOfUnitStatEntity =
        EntityUpsertAdapter<UnitStatEntity>(UnitStatEntityInsertAdapter(), UnitStatEntityDeleteOrUpdateAdapter())
    this.__upsertAdapterOfFactionStatEntity =
        EntityUpsertAdapter<FactionStatEntity>(FactionStatEntityInsertAdapter(), FactionStatEntityDeleteOrUpdateAdapter())
    this.__upsertAdapterOfBattlefieldRoleStatEntity =
        EntityUpsertAdapter<BattlefieldRoleStatEntity>(BattlefieldRoleStatEntityInsertAdapter(), BattlefieldRoleStatEntityDeleteOrUpdateAdapter())
    this.__upsertAdapterOfWeaponStatEntity =
        EntityUpsertAdapter<WeaponStatEntity>(WeaponStatEntityInsertAdapter(), WeaponStatEntityDeleteOrUpdateAdapter())
  }

  /**
   * Writes the single snapshot entity inside a write transaction. If a row with the same key
   * already exists, it is overwritten rather than duplicated.
   */
  public override suspend fun upsertSnapshot(snapshot: StatsSnapshotEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfStatsSnapshotEntity.upsert(_connection, snapshot)
  }

  /**
   * The whole list is written inside one transaction, so an exception on any element propagates
   * and none of the list is committed. An empty list writes no rows.
   */
  public override suspend fun upsertGameSystemStats(stats: List<GameSystemStatEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfGameSystemStatEntity.upsert(_connection, stats)
  }

  public override suspend fun upsertUnitStats(stats: List<UnitStatEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfUnitStatEntity.upsert(_connection, stats)
  }

  public override suspend fun upsertFactionStats(stats: List<FactionStatEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfFactionStatEntity.upsert(_connection, stats)
  }

  public override suspend fun upsertBattlefieldRoleStats(stats: List<BattlefieldRoleStatEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfBattlefieldRoleStatEntity.upsert(_connection, stats)
  }

  public override suspend fun upsertWeaponStats(stats: List<WeaponStatEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfWeaponStatEntity.upsert(_connection, stats)
  }

  /**
   * The query is fixed to id = 1, so the snapshot lives as one row under that key. The method
   * returns null when that row is absent, for example after clearSnapshot and before the next
   * upsertSnapshot.
   */
  public override suspend fun getSnapshot(): StatsSnapshotEntity? {
    val _sql: String = "SELECT * FROM stats_snapshot WHERE id = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // These lookups throw if a column named here is missing from the SELECT * result. A schema
        // that no longer matches the entity fails at this point instead of reading values from the
        // wrong column.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTotalRosterCount: Int = getColumnIndexOrThrow(_stmt, "totalRosterCount")
        val _columnIndexOfLastComputedAt: Int = getColumnIndexOrThrow(_stmt, "lastComputedAt")
        val _result: StatsSnapshotEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          // SQLite hands integers back as Long. The id and the roster count are narrowed to Int to
          // match the entity, while lastComputedAt stays a Long.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpTotalRosterCount: Int
          _tmpTotalRosterCount = _stmt.getLong(_columnIndexOfTotalRosterCount).toInt()
          val _tmpLastComputedAt: Long
          _tmpLastComputedAt = _stmt.getLong(_columnIndexOfLastComputedAt)
          _result = StatsSnapshotEntity(
            id = _tmpId,
            totalRosterCount = _tmpTotalRosterCount,
            lastComputedAt = _tmpLastComputedAt,
          )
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
   * Returns at most `limit` units, most used first. For example, gameSystem "A" with limit 3 keeps
   * only rows whose gameSystemName is "A" and returns the three with the highest timesUsed. A
   * limit of 0 gives an empty list. The order among rows with equal timesUsed is not fixed by the
   * query.
   */
  public override suspend fun getTopUnits(gameSystem: String?, limit: Int): List<UnitStatEntity> {
    // A null gameSystem matches units of every game system
    val _sql: String = """
        |
        |        SELECT * FROM unit_stats
        |        WHERE gameSystemName = ? OR ? IS NULL
        |        ORDER BY timesUsed DESC
        |        LIMIT ?
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The SQL has two placeholders that both stand for gameSystem, so the same value is bound
        // to indexes 1 and 2. With null, "gameSystemName = NULL" is never true but "NULL IS NULL"
        // is, so every row passes. With text, the second test is false and the equality alone
        // filters.
        if (gameSystem == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, gameSystem)
        }
        _argIndex = 2
        if (gameSystem == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, gameSystem)
        }
        _argIndex = 3
        // The limit is the third placeholder. Binding it as a Long matches SQLite's integer type.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfUnitName: Int = getColumnIndexOrThrow(_stmt, "unitName")
        val _columnIndexOfGameSystemName: Int = getColumnIndexOrThrow(_stmt, "gameSystemName")
        val _columnIndexOfTimesUsed: Int = getColumnIndexOrThrow(_stmt, "timesUsed")
        val _result: MutableList<UnitStatEntity> = mutableListOf()
        // Rows arrive already sorted by the ORDER BY clause. Appending them in turn keeps that
        // descending order in the returned list.
        while (_stmt.step()) {
          val _item: UnitStatEntity
          val _tmpUnitName: String
          _tmpUnitName = _stmt.getText(_columnIndexOfUnitName)
          val _tmpGameSystemName: String
          _tmpGameSystemName = _stmt.getText(_columnIndexOfGameSystemName)
          val _tmpTimesUsed: Int
          _tmpTimesUsed = _stmt.getLong(_columnIndexOfTimesUsed).toInt()
          _item = UnitStatEntity(
            unitName = _tmpUnitName,
            gameSystemName = _tmpGameSystemName,
            timesUsed = _tmpTimesUsed,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Unlike getTopUnits, there is no game-system filter here. The top `limit` factions are ranked
   * by timesUsed across all game systems together.
   */
  public override suspend fun getTopFactions(limit: Int): List<FactionStatEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM faction_stats
        |        ORDER BY timesUsed DESC
        |        LIMIT ?
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // There is only one placeholder, so the limit is bound at index 1.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfFactionName: Int = getColumnIndexOrThrow(_stmt, "factionName")
        val _columnIndexOfGameSystemName: Int = getColumnIndexOrThrow(_stmt, "gameSystemName")
        val _columnIndexOfTimesUsed: Int = getColumnIndexOrThrow(_stmt, "timesUsed")
        val _result: MutableList<FactionStatEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FactionStatEntity
          val _tmpFactionName: String
          _tmpFactionName = _stmt.getText(_columnIndexOfFactionName)
          val _tmpGameSystemName: String
          _tmpGameSystemName = _stmt.getText(_columnIndexOfGameSystemName)
          val _tmpTimesUsed: Int
          _tmpTimesUsed = _stmt.getLong(_columnIndexOfTimesUsed).toInt()
          _item = FactionStatEntity(
            factionName = _tmpFactionName,
            gameSystemName = _tmpGameSystemName,
            timesUsed = _tmpTimesUsed,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every game system row, largest rosterCount first. rosterCount is narrowed to Int,
   * while totalPoints is kept as a Long.
   */
  public override suspend fun getAllGameSystemStats(): List<GameSystemStatEntity> {
    val _sql: String = "SELECT * FROM game_system_stats ORDER BY rosterCount DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfGameSystemName: Int = getColumnIndexOrThrow(_stmt, "gameSystemName")
        val _columnIndexOfRosterCount: Int = getColumnIndexOrThrow(_stmt, "rosterCount")
        val _columnIndexOfTotalPoints: Int = getColumnIndexOrThrow(_stmt, "totalPoints")
        val _result: MutableList<GameSystemStatEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GameSystemStatEntity
          val _tmpGameSystemName: String
          _tmpGameSystemName = _stmt.getText(_columnIndexOfGameSystemName)
          val _tmpRosterCount: Int
          _tmpRosterCount = _stmt.getLong(_columnIndexOfRosterCount).toInt()
          val _tmpTotalPoints: Long
          _tmpTotalPoints = _stmt.getLong(_columnIndexOfTotalPoints)
          _item = GameSystemStatEntity(
            gameSystemName = _tmpGameSystemName,
            rosterCount = _tmpRosterCount,
            totalPoints = _tmpTotalPoints,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns all role rows from every game system in one list, ordered only by totalPoints
   * descending. Roles from different game systems are therefore interleaved, and callers wanting
   * one system must filter the list themselves.
   */
  public override suspend fun getAllBattlefieldRoleStats(): List<BattlefieldRoleStatEntity> {
    val _sql: String = "SELECT * FROM battlefield_role_stats ORDER BY totalPoints DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfGameSystemName: Int = getColumnIndexOrThrow(_stmt, "gameSystemName")
        val _columnIndexOfRoleName: Int = getColumnIndexOrThrow(_stmt, "roleName")
        val _columnIndexOfTotalPoints: Int = getColumnIndexOrThrow(_stmt, "totalPoints")
        val _result: MutableList<BattlefieldRoleStatEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: BattlefieldRoleStatEntity
          val _tmpGameSystemName: String
          _tmpGameSystemName = _stmt.getText(_columnIndexOfGameSystemName)
          val _tmpRoleName: String
          _tmpRoleName = _stmt.getText(_columnIndexOfRoleName)
          val _tmpTotalPoints: Long
          // totalPoints is read as a full Long with no narrowing, unlike the Int usage counts in
          // the other tables.
          _tmpTotalPoints = _stmt.getLong(_columnIndexOfTotalPoints)
          _item = BattlefieldRoleStatEntity(
            gameSystemName = _tmpGameSystemName,
            roleName = _tmpRoleName,
            totalPoints = _tmpTotalPoints,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * There is no limit and no game-system filter, so the list holds every weapon row, most used
   * first.
   */
  public override suspend fun getAllWeaponStats(): List<WeaponStatEntity> {
    val _sql: String = "SELECT * FROM weapon_stats ORDER BY timesUsed DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfWeaponName: Int = getColumnIndexOrThrow(_stmt, "weaponName")
        val _columnIndexOfGameSystemName: Int = getColumnIndexOrThrow(_stmt, "gameSystemName")
        val _columnIndexOfTimesUsed: Int = getColumnIndexOrThrow(_stmt, "timesUsed")
        val _result: MutableList<WeaponStatEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WeaponStatEntity
          val _tmpWeaponName: String
          _tmpWeaponName = _stmt.getText(_columnIndexOfWeaponName)
          val _tmpGameSystemName: String
          _tmpGameSystemName = _stmt.getText(_columnIndexOfGameSystemName)
          val _tmpTimesUsed: Int
          _tmpTimesUsed = _stmt.getLong(_columnIndexOfTimesUsed).toInt()
          _item = WeaponStatEntity(
            weaponName = _tmpWeaponName,
            gameSystemName = _tmpGameSystemName,
            timesUsed = _tmpTimesUsed,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A DELETE with no WHERE clause removes every row in the table. A single step executes it,
   * because a DELETE returns no rows to iterate. Afterwards getSnapshot returns null until
   * upsertSnapshot writes the row again.
   */
  public override suspend fun clearSnapshot() {
    val _sql: String = "DELETE FROM stats_snapshot"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The Boolean returned by step is ignored, since a DELETE produces no result rows to
        // check.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties game_system_stats in a write transaction. The following upsertGameSystemStats then
   * starts from an empty table, so stale game systems do not survive.
   */
  public override suspend fun clearGameSystemStats() {
    val _sql: String = "DELETE FROM game_system_stats"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every unit row. Clearing before an upsert is what drops units that no longer appear in
   * the new list, because an upsert alone only inserts or overwrites.
   */
  public override suspend fun clearUnitStats() {
    val _sql: String = "DELETE FROM unit_stats"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every faction row, with the same effect as clearUnitStats for factions that are no
   * longer present.
   */
  public override suspend fun clearFactionStats() {
    val _sql: String = "DELETE FROM faction_stats"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every battlefield role row across all game systems.
   */
  public override suspend fun clearBattlefieldRoleStats() {
    val _sql: String = "DELETE FROM battlefield_role_stats"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every weapon row. Each clear method opens its own transaction through
   * performSuspending, independent of the others.
   */
  public override suspend fun clearWeaponStats() {
    val _sql: String = "DELETE FROM weapon_stats"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * No type converters are required, because every column maps directly to a String, Int or Long.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
