package com.selvivia.forcescore.thumbnails.database

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import javax.`annotation`.processing.Generated
import kotlin.Lazy
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ThumbnailDatabase_Impl : ThumbnailDatabase() {
  private val _unitThumbnailDao: Lazy<UnitThumbnailDao> = lazy {
    UnitThumbnailDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2,
        "4335035dae53455190717275abd26c93", "5d86b84e0aa1f94a39b6966728aeae22") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `unit_thumbnails` (`id` TEXT NOT NULL, `unitName` TEXT NOT NULL, `normalizedName` TEXT NOT NULL, `gameSystemId` TEXT NOT NULL, `sourceUrl` TEXT, `thumbnailData` BLOB, `lastUpdated` INTEGER NOT NULL, `searchQuery` TEXT, `status` TEXT NOT NULL, `isUserProvided` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_unit_thumbnails_normalizedName_gameSystemId` ON `unit_thumbnails` (`normalizedName`, `gameSystemId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4335035dae53455190717275abd26c93')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `unit_thumbnails`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsUnitThumbnails: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsUnitThumbnails.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUnitThumbnails.put("unitName", TableInfo.Column("unitName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUnitThumbnails.put("normalizedName", TableInfo.Column("normalizedName", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUnitThumbnails.put("gameSystemId", TableInfo.Column("gameSystemId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUnitThumbnails.put("sourceUrl", TableInfo.Column("sourceUrl", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUnitThumbnails.put("thumbnailData", TableInfo.Column("thumbnailData", "BLOB", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUnitThumbnails.put("lastUpdated", TableInfo.Column("lastUpdated", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUnitThumbnails.put("searchQuery", TableInfo.Column("searchQuery", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUnitThumbnails.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUnitThumbnails.put("isUserProvided", TableInfo.Column("isUserProvided", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysUnitThumbnails: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUnitThumbnails: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesUnitThumbnails.add(TableInfo.Index("index_unit_thumbnails_normalizedName_gameSystemId", true,
            listOf("normalizedName", "gameSystemId"), listOf("ASC", "ASC")))
        val _infoUnitThumbnails: TableInfo = TableInfo("unit_thumbnails", _columnsUnitThumbnails,
            _foreignKeysUnitThumbnails, _indicesUnitThumbnails)
        val _existingUnitThumbnails: TableInfo = read(connection, "unit_thumbnails")
        if (!_infoUnitThumbnails.equals(_existingUnitThumbnails)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |unit_thumbnails(com.selvivia.forcescore.thumbnails.database.UnitThumbnailEntity).
              | Expected:
              |""".trimMargin() + _infoUnitThumbnails + """

              | Found:
              |""".trimMargin() + _existingUnitThumbnails)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "unit_thumbnails")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(UnitThumbnailDao::class, UnitThumbnailDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun unitThumbnailDao(): UnitThumbnailDao = _unitThumbnailDao.value
}
