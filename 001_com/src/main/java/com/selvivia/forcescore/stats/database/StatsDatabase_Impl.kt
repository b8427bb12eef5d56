package com.selvivia.forcescore.stats.database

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
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class StatsDatabase_Impl : StatsDatabase() {
  private val _statsDao: Lazy<StatsDao> = lazy {
    StatsDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3, "e215193694744411adad98f57d75788a", "45def93a278254382d69bc767997c3b8") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `stats_snapshot` (`id` INTEGER NOT NULL, `totalRosterCount` INTEGER NOT NULL, `lastComputedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `game_system_stats` (`gameSystemName` TEXT NOT NULL, `rosterCount` INTEGER NOT NULL, `totalPoints` INTEGER NOT NULL, PRIMARY KEY(`gameSystemName`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `unit_stats` (`unitName` TEXT NOT NULL, `gameSystemName` TEXT NOT NULL, `timesUsed` INTEGER NOT NULL, PRIMARY KEY(`unitName`, `gameSystemName`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `faction_stats` (`factionName` TEXT NOT NULL, `gameSystemName` TEXT NOT NULL, `timesUsed` INTEGER NOT NULL, PRIMARY KEY(`factionName`, `gameSystemName`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `battlefield_role_stats` (`gameSystemName` TEXT NOT NULL, `roleName` TEXT NOT NULL, `totalPoints` INTEGER NOT NULL, PRIMARY KEY(`gameSystemName`, `roleName`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `weapon_stats` (`weaponName` TEXT NOT NULL, `gameSystemName` TEXT NOT NULL, `timesUsed` INTEGER NOT NULL, PRIMARY KEY(`weaponName`, `gameSystemName`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e215193694744411adad98f57d75788a')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `stats_snapshot`")
        connection.execSQL("DROP TABLE IF EXISTS `game_system_stats`")
        connection.execSQL("DROP TABLE IF EXISTS `unit_stats`")
        connection.execSQL("DROP TABLE IF EXISTS `faction_stats`")
        connection.execSQL("DROP TABLE IF EXISTS `battlefield_role_stats`")
        connection.execSQL("DROP TABLE IF EXISTS `weapon_stats`")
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

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsStatsSnapshot: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsStatsSnapshot.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStatsSnapshot.put("totalRosterCount", TableInfo.Column("totalRosterCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStatsSnapshot.put("lastComputedAt", TableInfo.Column("lastComputedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysStatsSnapshot: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesStatsSnapshot: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoStatsSnapshot: TableInfo = TableInfo("stats_snapshot", _columnsStatsSnapshot, _foreignKeysStatsSnapshot, _indicesStatsSnapshot)
        val _existingStatsSnapshot: TableInfo = read(connection, "stats_snapshot")
        if (!_infoStatsSnapshot.equals(_existingStatsSnapshot)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |stats_snapshot(com.selvivia.forcescore.stats.database.StatsSnapshotEntity).
              | Expected:
              |""".trimMargin() + _infoStatsSnapshot + """
              |
              | Found:
              |""".trimMargin() + _existingStatsSnapshot)
        }
        val _columnsGameSystemStats: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsGameSystemStats.put("gameSystemName", TableInfo.Column("gameSystemName", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGameSystemStats.put("rosterCount", TableInfo.Column("rosterCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGameSystemStats.put("totalPoints", TableInfo.Column("totalPoints", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGameSystemStats: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGameSystemStats: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoGameSystemStats: TableInfo = TableInfo("game_system_stats", _columnsGameSystemStats, _foreignKeysGameSystemStats, _indicesGameSystemStats)
        val _existingGameSystemStats: TableInfo = read(connection, "game_system_stats")
        if (!_infoGameSystemStats.equals(_existingGameSystemStats)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |game_system_stats(com.selvivia.forcescore.stats.database.GameSystemStatEntity).
              | Expected:
              |""".trimMargin() + _infoGameSystemStats + """
              |
              | Found:
              |""".trimMargin() + _existingGameSystemStats)
        }
        val _columnsUnitStats: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsUnitStats.put("unitName", TableInfo.Column("unitName", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUnitStats.put("gameSystemName", TableInfo.Column("gameSystemName", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUnitStats.put("timesUsed", TableInfo.Column("timesUsed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysUnitStats: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUnitStats: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoUnitStats: TableInfo = TableInfo("unit_stats", _columnsUnitStats, _foreignKeysUnitStats, _indicesUnitStats)
        val _existingUnitStats: TableInfo = read(connection, "unit_stats")
        if (!_infoUnitStats.equals(_existingUnitStats)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |unit_stats(com.selvivia.forcescore.stats.database.UnitStatEntity).
              | Expected:
              |""".trimMargin() + _infoUnitStats + """
              |
              | Found:
              |""".trimMargin() + _existingUnitStats)
        }
        val _columnsFactionStats: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFactionStats.put("factionName", TableInfo.Column("factionName", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFactionStats.put("gameSystemName", TableInfo.Column("gameSystemName", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFactionStats.put("timesUsed", TableInfo.Column("timesUsed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFactionStats: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFactionStats: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFactionStats: TableInfo = TableInfo("faction_stats", _columnsFactionStats, _foreignKeysFactionStats, _indicesFactionStats)
        val _existingFactionStats: TableInfo = read(connection, "faction_stats")
        if (!_infoFactionStats.equals(_existingFactionStats)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |faction_stats(com.selvivia.forcescore.stats.database.FactionStatEntity).
              | Expected:
              |""".trimMargin() + _infoFactionStats + """
              |
              | Found:
              |""".trimMargin() + _existingFactionStats)
        }
        val _columnsBattlefieldRoleStats: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsBattlefieldRoleStats.put("gameSystemName", TableInfo.Column("gameSystemName", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBattlefieldRoleStats.put("roleName", TableInfo.Column("roleName", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBattlefieldRoleStats.put("totalPoints", TableInfo.Column("totalPoints", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBattlefieldRoleStats: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBattlefieldRoleStats: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoBattlefieldRoleStats: TableInfo = TableInfo("battlefield_role_stats", _columnsBattlefieldRoleStats, _foreignKeysBattlefieldRoleStats, _indicesBattlefieldRoleStats)
        val _existingBattlefieldRoleStats: TableInfo = read(connection, "battlefield_role_stats")
        if (!_infoBattlefieldRoleStats.equals(_existingBattlefieldRoleStats)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |battlefield_role_stats(com.selvivia.forcescore.stats.database.BattlefieldRoleStatEntity).
              | Expected:
              |""".trimMargin() + _infoBattlefieldRoleStats + """
              |
              | Found:
              |""".trimMargin() + _existingBattlefieldRoleStats)
        }
        val _columnsWeaponStats: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWeaponStats.put("weaponName", TableInfo.Column("weaponName", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWeaponStats.put("gameSystemName", TableInfo.Column("gameSystemName", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWeaponStats.put("timesUsed", TableInfo.Column("timesUsed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWeaponStats: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWeaponStats: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoWeaponStats: TableInfo = TableInfo("weapon_stats", _columnsWeaponStats, _foreignKeysWeaponStats, _indicesWeaponStats)
        val _existingWeaponStats: TableInfo = read(connection, "weapon_stats")
        if (!_infoWeaponStats.equals(_existingWeaponStats)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |weapon_stats(com.selvivia.forcescore.stats.database.WeaponStatEntity).
              | Expected:
              |""".trimMargin() + _infoWeaponStats + """
              |
              | Found:
              |""".trimMargin() + _existingWeaponStats)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "stats_snapshot", "game_system_stats", "unit_stats", "faction_stats", "battlefield_role_stats", "weapon_stats")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(StatsDao::class, StatsDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun statsDao(): StatsDao = _statsDao.value
}
