/*
 * Reads and writes gallery photos in the game_photos table through the one RoomDatabase passed at
 * construction. Writes (insert, deleteById, updateTags) and one-shot reads (photoBytes,
 * countForGame) run as suspending calls. observeForGame, observeRefsForGame and observePhotoCounts
 * return Flows that rerun their query whenever game_photos changes. observeRefsForGame and
 * photoBytes split a photo row in two, so a list can load captions, tags and times without the
 * image blobs and then fetch each blob by id when it is needed. Each method that prepares its own
 * statement binds arguments by 1-based position and closes the statement in a finally block, so
 * the statement is released even if reading or mapping a row throws.
 */
package com.selvivia.forcescore.appdatabase.games

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Room data access for the `game_photos` table.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class GamePhotoDAO_Impl(
  private val __db: RoomDatabase,
) : GamePhotoDAO {
  /**
   * Insert adapter for GamePhotoVO rows. OR ABORT makes a constraint violation fail the statement
   * rather than replace or skip an existing row.
   */
  private val __insertAdapterOfGamePhotoVO: EntityInsertAdapter<GamePhotoVO> = object : EntityInsertAdapter<GamePhotoVO>() {
    // nullif(?, 0) turns the default id of 0 into NULL, so SQLite assigns a fresh rowid. A nonzero
    // id is inserted as given and aborts if a row with that id already exists.
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `game_photos` (`id`,`gameId`,`imageData`,`caption`,`tags`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?)"

    // Bind positions 1 to 6 follow the column list in the INSERT above, so the two must change
    // together.
    protected override fun bind(statement: SQLiteStatement, entity: GamePhotoVO) {
      statement.bindLong(1, entity.id)
      statement.bindLong(2, entity.gameId)
      statement.bindBlob(3, entity.imageData)
      // A null caption or tags value is bound as SQL NULL, not as text, which keeps the isNull
      // checks in the readers meaningful.
      val _tmpCaption: String? = entity.caption
      if (_tmpCaption == null) {
        statement.bindNull(4)
      } else {
        statement.bindText(4, _tmpCaption)
      }
      val _tmpTags: String? = entity.tags
      if (_tmpTags == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, _tmpTags)
      }
      statement.bindLong(6, entity.createdAt)
    }
  }

  /**
   * Runs in a write transaction and returns the new row id, for example 42 when SQLite assigns
   * rowid 42. The id inside the passed photo object stays as it was, so callers must use the
   * returned value.
   */
  public override suspend fun insert(photo: GamePhotoVO): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfGamePhotoVO.insertAndReturnId(_connection, photo)
    _result
  }

  /**
   * Emits every photo of one game, image bytes included, oldest first by createdAt. The Flow
   * re-queries on any change to game_photos, including changes to other games' photos.
   */
  public override fun observeForGame(gameId: Long): Flow<List<GamePhotoVO>> {
    val _sql: String = "SELECT * FROM game_photos WHERE gameId = ? ORDER BY createdAt ASC"
    return createFlow(__db, false, arrayOf("game_photos")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, gameId)
        // With SELECT *, each column's position is looked up by name, so the mapping does not
        // depend on the table's column order; a missing column throws.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGameId: Int = getColumnIndexOrThrow(_stmt, "gameId")
        val _columnIndexOfImageData: Int = getColumnIndexOrThrow(_stmt, "imageData")
        val _columnIndexOfCaption: Int = getColumnIndexOrThrow(_stmt, "caption")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<GamePhotoVO> = mutableListOf()
        while (_stmt.step()) {
          val _item: GamePhotoVO
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpGameId: Long
          _tmpGameId = _stmt.getLong(_columnIndexOfGameId)
          val _tmpImageData: ByteArray
          _tmpImageData = _stmt.getBlob(_columnIndexOfImageData)
          val _tmpCaption: String?
          if (_stmt.isNull(_columnIndexOfCaption)) {
            _tmpCaption = null
          } else {
            _tmpCaption = _stmt.getText(_columnIndexOfCaption)
          }
          val _tmpTags: String?
          if (_stmt.isNull(_columnIndexOfTags)) {
            _tmpTags = null
          } else {
            _tmpTags = _stmt.getText(_columnIndexOfTags)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          // GamePhotoVO's constructor arguments are positional, so this order must match its
          // parameter list.
          _item = GamePhotoVO(_tmpId,_tmpGameId,_tmpImageData,_tmpCaption,_tmpTags,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same rows and order as observeForGame but without imageData, so large blobs are never loaded
   * for a list.
   */
  public override fun observeRefsForGame(gameId: Long): Flow<List<GamePhotoRef>> {
    val _sql: String = "SELECT id, gameId, caption, tags, createdAt FROM game_photos WHERE gameId = ? ORDER BY createdAt ASC"
    return createFlow(__db, false, arrayOf("game_photos")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, gameId)
        // These fixed indices mirror the order of the SELECT list above. Reordering that list
        // without changing them would read the wrong columns.
        val _columnIndexOfId: Int = 0
        val _columnIndexOfGameId: Int = 1
        val _columnIndexOfCaption: Int = 2
        val _columnIndexOfTags: Int = 3
        val _columnIndexOfCreatedAt: Int = 4
        val _result: MutableList<GamePhotoRef> = mutableListOf()
        while (_stmt.step()) {
          val _item: GamePhotoRef
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpGameId: Long
          _tmpGameId = _stmt.getLong(_columnIndexOfGameId)
          val _tmpCaption: String?
          if (_stmt.isNull(_columnIndexOfCaption)) {
            _tmpCaption = null
          } else {
            _tmpCaption = _stmt.getText(_columnIndexOfCaption)
          }
          val _tmpTags: String?
          if (_stmt.isNull(_columnIndexOfTags)) {
            _tmpTags = null
          } else {
            _tmpTags = _stmt.getText(_columnIndexOfTags)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = GamePhotoRef(_tmpId,_tmpGameId,_tmpCaption,_tmpTags,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns null both when no row has this id and when the stored imageData is NULL.
   */
  public override suspend fun photoBytes(id: Long): ByteArray? {
    val _sql: String = "SELECT imageData FROM game_photos WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _result: ByteArray?
        if (_stmt.step()) {
          if (_stmt.isNull(0)) {
            _result = null
          } else {
            _result = _stmt.getBlob(0)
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
   * COUNT(*) always yields one row, so a game with no photos gets 0 from the count itself. The
   * else branch only covers a statement that yields no row.
   */
  public override suspend fun countForGame(gameId: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM game_photos WHERE gameId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, gameId)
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
   * One entry per game that has at least one photo. Games without photos are absent rather than
   * listed with 0, so a missing gameId means zero.
   */
  public override fun observePhotoCounts(): Flow<List<GameEntityCount>> {
    val _sql: String = "SELECT gameId, COUNT(*) AS count FROM game_photos GROUP BY gameId"
    return createFlow(__db, false, arrayOf("game_photos")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfGameId: Int = 0
        val _columnIndexOfCount: Int = 1
        val _result: MutableList<GameEntityCount> = mutableListOf()
        while (_stmt.step()) {
          val _item: GameEntityCount
          val _tmpGameId: Long
          _tmpGameId = _stmt.getLong(_columnIndexOfGameId)
          val _tmpCount: Int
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
   * Deleting an id that matches no row changes nothing and raises no error.
   */
  public override suspend fun deleteById(id: Long): Unit {
    val _sql: String = "DELETE FROM game_photos WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Passing null clears the tags column. A non-null tags string is stored exactly as given,
   * without any parsing.
   */
  public override suspend fun updateTags(id: Long, tags: String?): Unit {
    val _sql: String = "UPDATE game_photos SET tags = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (tags == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, tags)
        }
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports that no type converters are needed, because every column maps directly to an integer,
   * text or blob.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
