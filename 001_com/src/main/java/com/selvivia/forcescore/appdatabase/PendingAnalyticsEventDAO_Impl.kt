/*
 * Keeps a local SQLite queue of analytics events in the pending_analytics_events table, with calls
 * to add one event, read the earliest-queued events, count them, delete a given set by id, and
 * trim the queue to a size cap. Every method runs its SQL through performSuspending on the shared
 * RoomDatabase. Reads pass read-only with no transaction, and writes pass writable inside a
 * transaction. The insert adapter is built once in init and reused by every insert. The queue
 * order is queuedAt, not id, so the read and trim calls agree on which rows are oldest.
 */
package com.selvivia.forcescore.appdatabase

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
public class PendingAnalyticsEventDAO_Impl(
  __db: RoomDatabase,
) : PendingAnalyticsEventDAO {
  private val __db: RoomDatabase

  private val __insertAdapterOfPendingAnalyticsEventVO:
      EntityInsertAdapter<PendingAnalyticsEventVO>
  init {
    this.__db = __db
    this.__insertAdapterOfPendingAnalyticsEventVO = object :
        EntityInsertAdapter<PendingAnalyticsEventVO>() {
      // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns a fresh rowid; for example, an
      // event built with the default id 0 gets the next free id, while a nonzero id is stored as
      // given and OR ABORT fails the insert if that id already exists.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `pending_analytics_events` (`id`,`name`,`paramsJson`,`deviceId`,`platform`,`appVersion`,`occurredAt`,`environment`,`queuedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

      // Bind positions 1 to 9 must follow the column order in createQuery; each nullable property
      // is bound as SQL NULL when absent, and the other properties are bound directly.
      protected override fun bind(statement: SQLiteStatement, entity: PendingAnalyticsEventVO) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        val _tmpParamsJson: String? = entity.paramsJson
        if (_tmpParamsJson == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpParamsJson)
        }
        val _tmpDeviceId: String? = entity.deviceId
        if (_tmpDeviceId == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpDeviceId)
        }
        statement.bindText(5, entity.platform)
        val _tmpAppVersion: String? = entity.appVersion
        if (_tmpAppVersion == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpAppVersion)
        }
        statement.bindLong(7, entity.occurredAt)
        val _tmpEnvironment: String? = entity.environment
        if (_tmpEnvironment == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpEnvironment)
        }
        statement.bindLong(9, entity.queuedAt)
      }
    }
  }

  /**
   * Runs as a writable transaction and returns the rowid SQLite assigned, which is the id later
   * passed to deleteByIds.
   */
  public override suspend fun insert(event: PendingAnalyticsEventVO): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfPendingAnalyticsEventVO.insertAndReturnId(_connection,
        event)
    _result
  }

  /**
   * Returns at most limit rows, earliest queuedAt first; the limit is a bound parameter, and
   * SQLite treats a negative LIMIT as no limit.
   */
  public override suspend fun oldest(limit: Int): List<PendingAnalyticsEventVO> {
    val _sql: String = "SELECT * FROM pending_analytics_events ORDER BY queuedAt ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        // Column positions are looked up by name once before the row loop and throw if a column is
        // missing from the result.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfParamsJson: Int = getColumnIndexOrThrow(_stmt, "paramsJson")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
        val _columnIndexOfPlatform: Int = getColumnIndexOrThrow(_stmt, "platform")
        val _columnIndexOfAppVersion: Int = getColumnIndexOrThrow(_stmt, "appVersion")
        val _columnIndexOfOccurredAt: Int = getColumnIndexOrThrow(_stmt, "occurredAt")
        val _columnIndexOfEnvironment: Int = getColumnIndexOrThrow(_stmt, "environment")
        val _columnIndexOfQueuedAt: Int = getColumnIndexOrThrow(_stmt, "queuedAt")
        val _result: MutableList<PendingAnalyticsEventVO> = mutableListOf()
        // Each step() moves to the next row and returns false after the last one; nullable columns
        // are checked with isNull before reading text so NULL maps to Kotlin null.
        while (_stmt.step()) {
          val _item: PendingAnalyticsEventVO
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpParamsJson: String?
          if (_stmt.isNull(_columnIndexOfParamsJson)) {
            _tmpParamsJson = null
          } else {
            _tmpParamsJson = _stmt.getText(_columnIndexOfParamsJson)
          }
          val _tmpDeviceId: String?
          if (_stmt.isNull(_columnIndexOfDeviceId)) {
            _tmpDeviceId = null
          } else {
            _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          }
          val _tmpPlatform: String
          _tmpPlatform = _stmt.getText(_columnIndexOfPlatform)
          val _tmpAppVersion: String?
          if (_stmt.isNull(_columnIndexOfAppVersion)) {
            _tmpAppVersion = null
          } else {
            _tmpAppVersion = _stmt.getText(_columnIndexOfAppVersion)
          }
          val _tmpOccurredAt: Long
          _tmpOccurredAt = _stmt.getLong(_columnIndexOfOccurredAt)
          val _tmpEnvironment: String?
          if (_stmt.isNull(_columnIndexOfEnvironment)) {
            _tmpEnvironment = null
          } else {
            _tmpEnvironment = _stmt.getText(_columnIndexOfEnvironment)
          }
          val _tmpQueuedAt: Long
          _tmpQueuedAt = _stmt.getLong(_columnIndexOfQueuedAt)
          _item =
              PendingAnalyticsEventVO(_tmpId,_tmpName,_tmpParamsJson,_tmpDeviceId,_tmpPlatform,_tmpAppVersion,_tmpOccurredAt,_tmpEnvironment,_tmpQueuedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when reading a row throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM pending_analytics_events"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) yields one row even for an empty table, so the 0 fallback is reached only if no
        // row comes back.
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
   * Builds an IN list with one placeholder per id, e.g. three ids give "IN (?,?,?)"; with an empty
   * list no placeholders are added and the empty IN matches no rows.
   */
  public override suspend fun deleteByIds(ids: List<Long>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM pending_analytics_events WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Placeholders are numbered from 1 and bound in the list's order.
        var _argIndex: Int = 1
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun trimToMax(maxSize: Int) {
    // Deletes the oldest queued rows so that at most maxSize remain
    val _sql: String =
        "\n        DELETE FROM pending_analytics_events WHERE id IN (\n            SELECT id FROM pending_analytics_events ORDER BY queuedAt ASC\n            LIMIT MAX(0, (SELECT COUNT(*) FROM pending_analytics_events) - ?)\n        )\n    "
    // Worked example: with 120 rows and maxSize 100 the inner LIMIT is 20, so the 20
    // earliest-queued ids are deleted; with 80 rows MAX(0, -20) gives 0 and nothing is deleted.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, maxSize.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * No type converters are listed because every column maps directly to a Long or a String.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
