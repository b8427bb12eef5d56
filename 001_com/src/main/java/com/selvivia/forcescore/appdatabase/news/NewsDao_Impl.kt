/*
 * Caches two kinds of news with Room: app update entries in app_update_news and alert entries in
 * alert_news, each row carrying a text id, an is_read flag, a date and a cached_at time. New items
 * go in through two adapters that replace conflicting rows. Reads come either as Flows, which
 * rerun when their tables change, or as one-shot suspending reads that reflect the table at call
 * time. Booleans are stored as 1 or 0 and read back as nonzero meaning true. isNewsItemRead and
 * getUnreadNewsCount query both tables in one statement, and these are the only places where the
 * two caches meet.
 */
package com.selvivia.forcescore.appdatabase.news

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Room data access for the `app_update_news` and `alert_news` tables.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class NewsDao_Impl(
  private val __db: RoomDatabase,
) : NewsDao {
  /**
   * Adapter for app update rows. INSERT OR REPLACE removes any row that conflicts on a unique
   * constraint and writes the new one. Re-inserting a fetched item therefore overwrites its stored
   * is_read with whatever the passed entity carries.
   */
  private val __insertAdapterOfAppUpdateNewsEntity: EntityInsertAdapter<AppUpdateNewsEntity> = object : EntityInsertAdapter<AppUpdateNewsEntity>() {
    // The eight placeholders are bound in the order of this column list, so adding a column means
    // changing both the list and bind.
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `app_update_news` (`id`,`title`,`date`,`version`,`changes`,`platform_changes`,`is_read`,`cached_at`) VALUES (?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: AppUpdateNewsEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.title)
      statement.bindLong(3, entity.date)
      statement.bindText(4, entity.version)
      statement.bindText(5, entity.changes)
      statement.bindText(6, entity.platformChanges)
      // is_read is written as 1 for true and 0 for false. getUnreadNewsCount filters on is_read =
      // 0, so that count relies on this encoding.
      val _tmpIsRead: Int = if (entity.isRead) 1 else 0
      statement.bindLong(7, _tmpIsRead.toLong())
      // cached_at is the column that deleteOldAppUpdates compares against, not date.
      statement.bindLong(8, entity.cachedAt)
    }
  }

  /**
   * Adapter for alert rows, with the same replace-on-conflict behavior as the app update adapter,
   * over thirteen columns bound in list order.
   */
  private val __insertAdapterOfAlertNewsEntity: EntityInsertAdapter<AlertNewsEntity> = object : EntityInsertAdapter<AlertNewsEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `alert_news` (`id`,`title`,`date`,`alert_id`,`alert_name`,`source_url`,`preview_image_url`,`thumbnail_url`,`snippet`,`group_name`,`steam_game_url`,`is_read`,`cached_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: AlertNewsEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.title)
      statement.bindLong(3, entity.date)
      statement.bindText(4, entity.alertId)
      statement.bindText(5, entity.alertName)
      statement.bindText(6, entity.sourceUrl)
      // The five nullable text columns, positions 7 to 11, are bound as SQL NULL when absent, so
      // the readers' isNull checks give back null.
      val _tmpPreviewImageUrl: String? = entity.previewImageUrl
      if (_tmpPreviewImageUrl == null) {
        statement.bindNull(7)
      } else {
        statement.bindText(7, _tmpPreviewImageUrl)
      }
      val _tmpThumbnailUrl: String? = entity.thumbnailUrl
      if (_tmpThumbnailUrl == null) {
        statement.bindNull(8)
      } else {
        statement.bindText(8, _tmpThumbnailUrl)
      }
      val _tmpSnippet: String? = entity.snippet
      if (_tmpSnippet == null) {
        statement.bindNull(9)
      } else {
        statement.bindText(9, _tmpSnippet)
      }
      val _tmpGroupName: String? = entity.groupName
      if (_tmpGroupName == null) {
        statement.bindNull(10)
      } else {
        statement.bindText(10, _tmpGroupName)
      }
      val _tmpSteamGameUrl: String? = entity.steamGameUrl
      if (_tmpSteamGameUrl == null) {
        statement.bindNull(11)
      } else {
        statement.bindText(11, _tmpSteamGameUrl)
      }
      // Same 1 or 0 encoding of the read flag as the app update adapter.
      val _tmpIsRead: Int = if (entity.isRead) 1 else 0
      statement.bindLong(12, _tmpIsRead.toLong())
      // cached_at is the value deleteOldAlertNews compares against.
      statement.bindLong(13, entity.cachedAt)
    }
  }

  /**
   * Emits all app updates, newest date first. It re-emits on any change to app_update_news,
   * including a single markAppUpdateAsRead.
   */
  public override fun getAllAppUpdates(): Flow<List<AppUpdateNewsEntity>> {
    val _sql: String = "SELECT * FROM app_update_news ORDER BY date DESC"
    return createFlow(__db, false, arrayOf("app_update_news")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name because the query is SELECT *; a missing column
        // throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfChanges: Int = getColumnIndexOrThrow(_stmt, "changes")
        val _columnIndexOfPlatformChanges: Int = getColumnIndexOrThrow(_stmt, "platform_changes")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "is_read")
        val _columnIndexOfCachedAt: Int = getColumnIndexOrThrow(_stmt, "cached_at")
        val _result: MutableList<AppUpdateNewsEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AppUpdateNewsEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDate: Long
          _tmpDate = _stmt.getLong(_columnIndexOfDate)
          val _tmpVersion: String
          _tmpVersion = _stmt.getText(_columnIndexOfVersion)
          val _tmpChanges: String
          _tmpChanges = _stmt.getText(_columnIndexOfChanges)
          val _tmpPlatformChanges: String
          _tmpPlatformChanges = _stmt.getText(_columnIndexOfPlatformChanges)
          val _tmpIsRead: Boolean
          val _tmpIsRead_1: Int
          // The flag is read as an integer and any nonzero value counts as read, the reverse of
          // the 1 or 0 written by the adapter.
          _tmpIsRead_1 = _stmt.getLong(_columnIndexOfIsRead).toInt()
          _tmpIsRead = _tmpIsRead_1 != 0
          val _tmpCachedAt: Long
          _tmpCachedAt = _stmt.getLong(_columnIndexOfCachedAt)
          _item = AppUpdateNewsEntity(_tmpId,_tmpTitle,_tmpDate,_tmpVersion,_tmpChanges,_tmpPlatformChanges,_tmpIsRead,_tmpCachedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same query and ordering as getAllAppUpdates, run once on a read-only connection. The result
   * does not update after later writes.
   */
  public override suspend fun getAllAppUpdatesOnce(): List<AppUpdateNewsEntity> {
    val _sql: String = "SELECT * FROM app_update_news ORDER BY date DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfChanges: Int = getColumnIndexOrThrow(_stmt, "changes")
        val _columnIndexOfPlatformChanges: Int = getColumnIndexOrThrow(_stmt, "platform_changes")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "is_read")
        val _columnIndexOfCachedAt: Int = getColumnIndexOrThrow(_stmt, "cached_at")
        val _result: MutableList<AppUpdateNewsEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AppUpdateNewsEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDate: Long
          _tmpDate = _stmt.getLong(_columnIndexOfDate)
          val _tmpVersion: String
          _tmpVersion = _stmt.getText(_columnIndexOfVersion)
          val _tmpChanges: String
          _tmpChanges = _stmt.getText(_columnIndexOfChanges)
          val _tmpPlatformChanges: String
          _tmpPlatformChanges = _stmt.getText(_columnIndexOfPlatformChanges)
          val _tmpIsRead: Boolean
          val _tmpIsRead_1: Int
          _tmpIsRead_1 = _stmt.getLong(_columnIndexOfIsRead).toInt()
          _tmpIsRead = _tmpIsRead_1 != 0
          val _tmpCachedAt: Long
          _tmpCachedAt = _stmt.getLong(_columnIndexOfCachedAt)
          _item = AppUpdateNewsEntity(_tmpId,_tmpTitle,_tmpDate,_tmpVersion,_tmpChanges,_tmpPlatformChanges,_tmpIsRead,_tmpCachedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one entry by id and steps once, so only the first matching row is mapped. It returns
   * null when no row has that id.
   */
  public override suspend fun getAppUpdateById(id: String): AppUpdateNewsEntity? {
    val _sql: String = "SELECT * FROM app_update_news WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfChanges: Int = getColumnIndexOrThrow(_stmt, "changes")
        val _columnIndexOfPlatformChanges: Int = getColumnIndexOrThrow(_stmt, "platform_changes")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "is_read")
        val _columnIndexOfCachedAt: Int = getColumnIndexOrThrow(_stmt, "cached_at")
        val _result: AppUpdateNewsEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDate: Long
          _tmpDate = _stmt.getLong(_columnIndexOfDate)
          val _tmpVersion: String
          _tmpVersion = _stmt.getText(_columnIndexOfVersion)
          val _tmpChanges: String
          _tmpChanges = _stmt.getText(_columnIndexOfChanges)
          val _tmpPlatformChanges: String
          _tmpPlatformChanges = _stmt.getText(_columnIndexOfPlatformChanges)
          val _tmpIsRead: Boolean
          val _tmpIsRead_1: Int
          _tmpIsRead_1 = _stmt.getLong(_columnIndexOfIsRead).toInt()
          _tmpIsRead = _tmpIsRead_1 != 0
          val _tmpCachedAt: Long
          _tmpCachedAt = _stmt.getLong(_columnIndexOfCachedAt)
          _result = AppUpdateNewsEntity(_tmpId,_tmpTitle,_tmpDate,_tmpVersion,_tmpChanges,_tmpPlatformChanges,_tmpIsRead,_tmpCachedAt)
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
   * Writes the whole list inside one write transaction, so an exception part way through rolls
   * back the rows written before it. An empty list writes nothing.
   */
  public override suspend fun insertAppUpdates(updates: List<AppUpdateNewsEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAppUpdateNewsEntity.insert(_connection, updates)
  }

  /**
   * Single-item form of insertAppUpdates, with the same replace-on-conflict rule.
   */
  public override suspend fun insertAppUpdate(update: AppUpdateNewsEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAppUpdateNewsEntity.insert(_connection, update)
  }

  /**
   * Sets the read flag of one app update. An id that matches no row leaves the table unchanged and
   * raises no error.
   */
  public override suspend fun markAppUpdateAsRead(id: String, isRead: Boolean): Unit {
    val _sql: String = "UPDATE app_update_news SET is_read = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The flag uses the same 1 or 0 encoding as the insert adapter, so the unread count sees
        // the change.
        val _tmp1: Int = if (isRead) 1 else 0
        _stmt.bindLong(1, _tmp1.toLong())
        _stmt.bindText(2, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every app update. Open getAllAppUpdates Flows then emit an empty list, and any read
   * flags are lost with the rows.
   */
  public override suspend fun deleteAllAppUpdates(): Unit {
    val _sql: String = "DELETE FROM app_update_news"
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
   * Removes rows cached strictly before timestamp. With timestamp 1000, a row with cached_at 999
   * is deleted and one with 1000 stays. Only cached_at is compared, not the date used for ordering
   * and unread counts.
   */
  public override suspend fun deleteOldAppUpdates(timestamp: Long): Unit {
    val _sql: String = "DELETE FROM app_update_news WHERE cached_at < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, timestamp)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Flow of all alert items, newest date first, re-emitted on any change to alert_news.
   */
  public override fun getAllAlertNews(): Flow<List<AlertNewsEntity>> {
    val _sql: String = "SELECT * FROM alert_news ORDER BY date DESC"
    return createFlow(__db, false, arrayOf("alert_news")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Thirteen columns are located by name for SELECT *; a missing column throws before rows
        // are read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfAlertId: Int = getColumnIndexOrThrow(_stmt, "alert_id")
        val _columnIndexOfAlertName: Int = getColumnIndexOrThrow(_stmt, "alert_name")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "source_url")
        val _columnIndexOfPreviewImageUrl: Int = getColumnIndexOrThrow(_stmt, "preview_image_url")
        val _columnIndexOfThumbnailUrl: Int = getColumnIndexOrThrow(_stmt, "thumbnail_url")
        val _columnIndexOfSnippet: Int = getColumnIndexOrThrow(_stmt, "snippet")
        val _columnIndexOfGroupName: Int = getColumnIndexOrThrow(_stmt, "group_name")
        val _columnIndexOfSteamGameUrl: Int = getColumnIndexOrThrow(_stmt, "steam_game_url")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "is_read")
        val _columnIndexOfCachedAt: Int = getColumnIndexOrThrow(_stmt, "cached_at")
        val _result: MutableList<AlertNewsEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AlertNewsEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDate: Long
          _tmpDate = _stmt.getLong(_columnIndexOfDate)
          val _tmpAlertId: String
          _tmpAlertId = _stmt.getText(_columnIndexOfAlertId)
          val _tmpAlertName: String
          _tmpAlertName = _stmt.getText(_columnIndexOfAlertName)
          val _tmpSourceUrl: String
          _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          // Each optional URL or text column is checked with isNull first, so a stored NULL
          // becomes Kotlin null rather than text.
          val _tmpPreviewImageUrl: String?
          if (_stmt.isNull(_columnIndexOfPreviewImageUrl)) {
            _tmpPreviewImageUrl = null
          } else {
            _tmpPreviewImageUrl = _stmt.getText(_columnIndexOfPreviewImageUrl)
          }
          val _tmpThumbnailUrl: String?
          if (_stmt.isNull(_columnIndexOfThumbnailUrl)) {
            _tmpThumbnailUrl = null
          } else {
            _tmpThumbnailUrl = _stmt.getText(_columnIndexOfThumbnailUrl)
          }
          val _tmpSnippet: String?
          if (_stmt.isNull(_columnIndexOfSnippet)) {
            _tmpSnippet = null
          } else {
            _tmpSnippet = _stmt.getText(_columnIndexOfSnippet)
          }
          val _tmpGroupName: String?
          if (_stmt.isNull(_columnIndexOfGroupName)) {
            _tmpGroupName = null
          } else {
            _tmpGroupName = _stmt.getText(_columnIndexOfGroupName)
          }
          val _tmpSteamGameUrl: String?
          if (_stmt.isNull(_columnIndexOfSteamGameUrl)) {
            _tmpSteamGameUrl = null
          } else {
            _tmpSteamGameUrl = _stmt.getText(_columnIndexOfSteamGameUrl)
          }
          val _tmpIsRead: Boolean
          val _tmpIsRead_1: Int
          _tmpIsRead_1 = _stmt.getLong(_columnIndexOfIsRead).toInt()
          _tmpIsRead = _tmpIsRead_1 != 0
          val _tmpCachedAt: Long
          _tmpCachedAt = _stmt.getLong(_columnIndexOfCachedAt)
          // AlertNewsEntity takes its arguments by position, so this order must match its
          // constructor.
          _item = AlertNewsEntity(_tmpId,_tmpTitle,_tmpDate,_tmpAlertId,_tmpAlertName,_tmpSourceUrl,_tmpPreviewImageUrl,_tmpThumbnailUrl,_tmpSnippet,_tmpGroupName,_tmpSteamGameUrl,_tmpIsRead,_tmpCachedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot form of getAllAlertNews on a read-only connection, returning the table as it stands
   * at call time.
   */
  public override suspend fun getAllAlertNewsOnce(): List<AlertNewsEntity> {
    val _sql: String = "SELECT * FROM alert_news ORDER BY date DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfAlertId: Int = getColumnIndexOrThrow(_stmt, "alert_id")
        val _columnIndexOfAlertName: Int = getColumnIndexOrThrow(_stmt, "alert_name")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "source_url")
        val _columnIndexOfPreviewImageUrl: Int = getColumnIndexOrThrow(_stmt, "preview_image_url")
        val _columnIndexOfThumbnailUrl: Int = getColumnIndexOrThrow(_stmt, "thumbnail_url")
        val _columnIndexOfSnippet: Int = getColumnIndexOrThrow(_stmt, "snippet")
        val _columnIndexOfGroupName: Int = getColumnIndexOrThrow(_stmt, "group_name")
        val _columnIndexOfSteamGameUrl: Int = getColumnIndexOrThrow(_stmt, "steam_game_url")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "is_read")
        val _columnIndexOfCachedAt: Int = getColumnIndexOrThrow(_stmt, "cached_at")
        val _result: MutableList<AlertNewsEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AlertNewsEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDate: Long
          _tmpDate = _stmt.getLong(_columnIndexOfDate)
          val _tmpAlertId: String
          _tmpAlertId = _stmt.getText(_columnIndexOfAlertId)
          val _tmpAlertName: String
          _tmpAlertName = _stmt.getText(_columnIndexOfAlertName)
          val _tmpSourceUrl: String
          _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          val _tmpPreviewImageUrl: String?
          if (_stmt.isNull(_columnIndexOfPreviewImageUrl)) {
            _tmpPreviewImageUrl = null
          } else {
            _tmpPreviewImageUrl = _stmt.getText(_columnIndexOfPreviewImageUrl)
          }
          val _tmpThumbnailUrl: String?
          if (_stmt.isNull(_columnIndexOfThumbnailUrl)) {
            _tmpThumbnailUrl = null
          } else {
            _tmpThumbnailUrl = _stmt.getText(_columnIndexOfThumbnailUrl)
          }
          val _tmpSnippet: String?
          if (_stmt.isNull(_columnIndexOfSnippet)) {
            _tmpSnippet = null
          } else {
            _tmpSnippet = _stmt.getText(_columnIndexOfSnippet)
          }
          val _tmpGroupName: String?
          if (_stmt.isNull(_columnIndexOfGroupName)) {
            _tmpGroupName = null
          } else {
            _tmpGroupName = _stmt.getText(_columnIndexOfGroupName)
          }
          val _tmpSteamGameUrl: String?
          if (_stmt.isNull(_columnIndexOfSteamGameUrl)) {
            _tmpSteamGameUrl = null
          } else {
            _tmpSteamGameUrl = _stmt.getText(_columnIndexOfSteamGameUrl)
          }
          val _tmpIsRead: Boolean
          val _tmpIsRead_1: Int
          _tmpIsRead_1 = _stmt.getLong(_columnIndexOfIsRead).toInt()
          _tmpIsRead = _tmpIsRead_1 != 0
          val _tmpCachedAt: Long
          _tmpCachedAt = _stmt.getLong(_columnIndexOfCachedAt)
          _item = AlertNewsEntity(_tmpId,_tmpTitle,_tmpDate,_tmpAlertId,_tmpAlertName,_tmpSourceUrl,_tmpPreviewImageUrl,_tmpThumbnailUrl,_tmpSnippet,_tmpGroupName,_tmpSteamGameUrl,_tmpIsRead,_tmpCachedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Steps once, so only the first row with this id is mapped. It returns null when the id is
   * absent.
   */
  public override suspend fun getAlertNewsById(id: String): AlertNewsEntity? {
    val _sql: String = "SELECT * FROM alert_news WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfAlertId: Int = getColumnIndexOrThrow(_stmt, "alert_id")
        val _columnIndexOfAlertName: Int = getColumnIndexOrThrow(_stmt, "alert_name")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "source_url")
        val _columnIndexOfPreviewImageUrl: Int = getColumnIndexOrThrow(_stmt, "preview_image_url")
        val _columnIndexOfThumbnailUrl: Int = getColumnIndexOrThrow(_stmt, "thumbnail_url")
        val _columnIndexOfSnippet: Int = getColumnIndexOrThrow(_stmt, "snippet")
        val _columnIndexOfGroupName: Int = getColumnIndexOrThrow(_stmt, "group_name")
        val _columnIndexOfSteamGameUrl: Int = getColumnIndexOrThrow(_stmt, "steam_game_url")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "is_read")
        val _columnIndexOfCachedAt: Int = getColumnIndexOrThrow(_stmt, "cached_at")
        val _result: AlertNewsEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDate: Long
          _tmpDate = _stmt.getLong(_columnIndexOfDate)
          val _tmpAlertId: String
          _tmpAlertId = _stmt.getText(_columnIndexOfAlertId)
          val _tmpAlertName: String
          _tmpAlertName = _stmt.getText(_columnIndexOfAlertName)
          val _tmpSourceUrl: String
          _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          val _tmpPreviewImageUrl: String?
          if (_stmt.isNull(_columnIndexOfPreviewImageUrl)) {
            _tmpPreviewImageUrl = null
          } else {
            _tmpPreviewImageUrl = _stmt.getText(_columnIndexOfPreviewImageUrl)
          }
          val _tmpThumbnailUrl: String?
          if (_stmt.isNull(_columnIndexOfThumbnailUrl)) {
            _tmpThumbnailUrl = null
          } else {
            _tmpThumbnailUrl = _stmt.getText(_columnIndexOfThumbnailUrl)
          }
          val _tmpSnippet: String?
          if (_stmt.isNull(_columnIndexOfSnippet)) {
            _tmpSnippet = null
          } else {
            _tmpSnippet = _stmt.getText(_columnIndexOfSnippet)
          }
          val _tmpGroupName: String?
          if (_stmt.isNull(_columnIndexOfGroupName)) {
            _tmpGroupName = null
          } else {
            _tmpGroupName = _stmt.getText(_columnIndexOfGroupName)
          }
          val _tmpSteamGameUrl: String?
          if (_stmt.isNull(_columnIndexOfSteamGameUrl)) {
            _tmpSteamGameUrl = null
          } else {
            _tmpSteamGameUrl = _stmt.getText(_columnIndexOfSteamGameUrl)
          }
          val _tmpIsRead: Boolean
          val _tmpIsRead_1: Int
          _tmpIsRead_1 = _stmt.getLong(_columnIndexOfIsRead).toInt()
          _tmpIsRead = _tmpIsRead_1 != 0
          val _tmpCachedAt: Long
          _tmpCachedAt = _stmt.getLong(_columnIndexOfCachedAt)
          _result = AlertNewsEntity(_tmpId,_tmpTitle,_tmpDate,_tmpAlertId,_tmpAlertName,_tmpSourceUrl,_tmpPreviewImageUrl,_tmpThumbnailUrl,_tmpSnippet,_tmpGroupName,_tmpSteamGameUrl,_tmpIsRead,_tmpCachedAt)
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
   * Returns every item of one alert, newest first. An unknown alertId gives an empty list rather
   * than null.
   */
  public override suspend fun getAlertNewsByAlertId(alertId: String): List<AlertNewsEntity> {
    val _sql: String = "SELECT * FROM alert_news WHERE alert_id = ? ORDER BY date DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, alertId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfAlertId: Int = getColumnIndexOrThrow(_stmt, "alert_id")
        val _columnIndexOfAlertName: Int = getColumnIndexOrThrow(_stmt, "alert_name")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "source_url")
        val _columnIndexOfPreviewImageUrl: Int = getColumnIndexOrThrow(_stmt, "preview_image_url")
        val _columnIndexOfThumbnailUrl: Int = getColumnIndexOrThrow(_stmt, "thumbnail_url")
        val _columnIndexOfSnippet: Int = getColumnIndexOrThrow(_stmt, "snippet")
        val _columnIndexOfGroupName: Int = getColumnIndexOrThrow(_stmt, "group_name")
        val _columnIndexOfSteamGameUrl: Int = getColumnIndexOrThrow(_stmt, "steam_game_url")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "is_read")
        val _columnIndexOfCachedAt: Int = getColumnIndexOrThrow(_stmt, "cached_at")
        val _result: MutableList<AlertNewsEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AlertNewsEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDate: Long
          _tmpDate = _stmt.getLong(_columnIndexOfDate)
          val _tmpAlertId: String
          _tmpAlertId = _stmt.getText(_columnIndexOfAlertId)
          val _tmpAlertName: String
          _tmpAlertName = _stmt.getText(_columnIndexOfAlertName)
          val _tmpSourceUrl: String
          _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          val _tmpPreviewImageUrl: String?
          if (_stmt.isNull(_columnIndexOfPreviewImageUrl)) {
            _tmpPreviewImageUrl = null
          } else {
            _tmpPreviewImageUrl = _stmt.getText(_columnIndexOfPreviewImageUrl)
          }
          val _tmpThumbnailUrl: String?
          if (_stmt.isNull(_columnIndexOfThumbnailUrl)) {
            _tmpThumbnailUrl = null
          } else {
            _tmpThumbnailUrl = _stmt.getText(_columnIndexOfThumbnailUrl)
          }
          val _tmpSnippet: String?
          if (_stmt.isNull(_columnIndexOfSnippet)) {
            _tmpSnippet = null
          } else {
            _tmpSnippet = _stmt.getText(_columnIndexOfSnippet)
          }
          val _tmpGroupName: String?
          if (_stmt.isNull(_columnIndexOfGroupName)) {
            _tmpGroupName = null
          } else {
            _tmpGroupName = _stmt.getText(_columnIndexOfGroupName)
          }
          val _tmpSteamGameUrl: String?
          if (_stmt.isNull(_columnIndexOfSteamGameUrl)) {
            _tmpSteamGameUrl = null
          } else {
            _tmpSteamGameUrl = _stmt.getText(_columnIndexOfSteamGameUrl)
          }
          val _tmpIsRead: Boolean
          val _tmpIsRead_1: Int
          _tmpIsRead_1 = _stmt.getLong(_columnIndexOfIsRead).toInt()
          _tmpIsRead = _tmpIsRead_1 != 0
          val _tmpCachedAt: Long
          _tmpCachedAt = _stmt.getLong(_columnIndexOfCachedAt)
          _item = AlertNewsEntity(_tmpId,_tmpTitle,_tmpDate,_tmpAlertId,_tmpAlertName,_tmpSourceUrl,_tmpPreviewImageUrl,_tmpThumbnailUrl,_tmpSnippet,_tmpGroupName,_tmpSteamGameUrl,_tmpIsRead,_tmpCachedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writes the list in one transaction, replacing conflicting rows, so an exception part way
   * through leaves none of the list written.
   */
  public override suspend fun insertAlertNews(news: List<AlertNewsEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAlertNewsEntity.insert(_connection, news)
  }

  /**
   * Single-item form of insertAlertNews with the same replace-on-conflict rule.
   */
  public override suspend fun insertAlertNewsItem(news: AlertNewsEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAlertNewsEntity.insert(_connection, news)
  }

  /**
   * Sets the read flag of one alert item. An unknown id changes nothing and raises no error.
   */
  public override suspend fun markAlertNewsAsRead(id: String, isRead: Boolean): Unit {
    val _sql: String = "UPDATE alert_news SET is_read = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _tmp1: Int = if (isRead) 1 else 0
        _stmt.bindLong(1, _tmp1.toLong())
        _stmt.bindText(2, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every alert item regardless of alert, age or read state.
   */
  public override suspend fun deleteAllAlertNews(): Unit {
    val _sql: String = "DELETE FROM alert_news"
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
   * Removes alert rows whose cached_at is strictly below timestamp; a row cached exactly at
   * timestamp is kept.
   */
  public override suspend fun deleteOldAlertNews(timestamp: Long): Unit {
    val _sql: String = "DELETE FROM alert_news WHERE cached_at < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, timestamp)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes all items of one alert, whatever their age or read state. Other alerts' items are
   * untouched.
   */
  public override suspend fun deleteAlertNewsByAlertId(alertId: String): Unit {
    val _sql: String = "DELETE FROM alert_news WHERE alert_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, alertId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * COUNT(*) returns one row even for an empty table, so an empty cache gives 0 from the query
   * itself.
   */
  public override suspend fun getAppUpdateCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM app_update_news"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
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
   * Alert counterpart of getAppUpdateCount, counting all rows with no read or date filter.
   */
  public override suspend fun getAlertNewsCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM alert_news"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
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
   * Returns the read flag of an id from whichever table holds it, or null when neither table has
   * that id. UNION merges equal values from both tables into one row, and LIMIT 1 applies to the
   * merged result.
   */
  public override suspend fun isNewsItemRead(id: String): Boolean? {
    val _sql: String = "SELECT is_read FROM app_update_news WHERE id = ? UNION SELECT is_read FROM alert_news WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The same id is bound twice, once for each SELECT in the UNION.
        _stmt.bindText(1, id)
        _stmt.bindText(2, id)
        val _result: Boolean?
        if (_stmt.step()) {
          if (_stmt.isNull(0)) {
            _result = null
          } else {
            // A stored 1 gives true and 0 gives false, matching the encoding used by the adapters
            // and the mark-as-read updates.
            _result = _stmt.getLong(0).toInt() != 0
          }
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
   * Emits the number of unread items dated at or after cutoffTime across both tables. For example,
   * 2 unread app updates and 3 unread alerts with date >= cutoffTime give 5. Because the Flow
   * watches both tables, a change to either one re-emits. cutoffTime is fixed when the Flow is
   * created.
   */
  public override fun getUnreadNewsCount(cutoffTime: Long): Flow<Int> {
    val _sql: String = "SELECT (SELECT COUNT(*) FROM app_update_news WHERE is_read = 0 AND date >= ?) + (SELECT COUNT(*) FROM alert_news WHERE is_read = 0 AND date >= ?)"
    return createFlow(__db, false, arrayOf("app_update_news", "alert_news")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Both scalar subqueries take the same cutoff, bound at positions 1 and 2.
        _stmt.bindLong(1, cutoffTime)
        _stmt.bindLong(2, cutoffTime)
        val _result: Int
        if (_stmt.step()) {
          // The sum of the two subquery counts comes back as a Long and is narrowed to Int.
          _result = _stmt.getLong(0).toInt()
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
   * Reports that no type converters are needed, because every column is plain text or an integer.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
