/*
 * Binds the six stats tables' entities to positional SQL parameters for Room. Each table has an
 * insert adapter whose query lists every column and an update adapter whose query sets every
 * column and matches on the table's key. In both adapters of a pair, bind fills parameters in the
 * order the query names the columns, so the query and the bind must change together when a column
 * is added, dropped or reordered. Int fields go through toLong for bindLong, and the Long fields
 * lastComputedAt and totalPoints go in as they are.
 */
package com.selvivia.forcescore.stats.database

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

// Insert and update halves of the upsert adapters StatsDao_Impl builds. The insert fails on an
// existing key, and the upsert then runs the update, which binds the keys last for its WHERE.

internal class StatsSnapshotEntityInsertAdapter : EntityInsertAdapter<StatsSnapshotEntity>() {
  /**
   * The placeholder count and column order here fix the parameter indices that bind uses, and
   * SQLite parameter indices start at 1.
   */
  override fun createQuery(): String =
      "INSERT INTO `stats_snapshot` (`id`,`totalRosterCount`,`lastComputedAt`) VALUES (?,?,?)"

  override fun bind(statement: SQLiteStatement, entity: StatsSnapshotEntity) {
    statement.bindLong(1, entity.id.toLong())
    statement.bindLong(2, entity.totalRosterCount.toLong())
    statement.bindLong(3, entity.lastComputedAt)
  }
}

internal class StatsSnapshotEntityDeleteOrUpdateAdapter : EntityDeleteOrUpdateAdapter<StatsSnapshotEntity>() {
  /**
   * Parameters 1 and 4 both come from entity.id, so setting id rewrites the key to the value it
   * already has, and the key never changes through this update.
   */
  override fun createQuery(): String =
      "UPDATE `stats_snapshot` SET `id` = ?,`totalRosterCount` = ?,`lastComputedAt` = ? WHERE `id` = ?"

  override fun bind(statement: SQLiteStatement, entity: StatsSnapshotEntity) {
    statement.bindLong(1, entity.id.toLong())
    statement.bindLong(2, entity.totalRosterCount.toLong())
    statement.bindLong(3, entity.lastComputedAt)
    // The fourth parameter feeds the WHERE clause. For an entity with id 1, only the row with id 1
    // gets the new count and time, and no row changes if none has that id.
    statement.bindLong(4, entity.id.toLong())
  }
}

internal class GameSystemStatEntityInsertAdapter : EntityInsertAdapter<GameSystemStatEntity>() {
  override fun createQuery(): String =
      "INSERT INTO `game_system_stats` (`gameSystemName`,`rosterCount`,`totalPoints`) VALUES (?,?,?)"

  override fun bind(statement: SQLiteStatement, entity: GameSystemStatEntity) {
    statement.bindText(1, entity.gameSystemName)
    statement.bindLong(2, entity.rosterCount.toLong())
    statement.bindLong(3, entity.totalPoints)
  }
}

internal class GameSystemStatEntityDeleteOrUpdateAdapter : EntityDeleteOrUpdateAdapter<GameSystemStatEntity>() {
  /**
   * The WHERE clause matches on the game system name alone, so there is one totals row per name.
   * The SET and WHERE clauses take the same name, so a rename cannot be done through this update.
   */
  override fun createQuery(): String =
      "UPDATE `game_system_stats` SET `gameSystemName` = ?,`rosterCount` = ?,`totalPoints` = ? WHERE `gameSystemName` = ?"

  override fun bind(statement: SQLiteStatement, entity: GameSystemStatEntity) {
    statement.bindText(1, entity.gameSystemName)
    statement.bindLong(2, entity.rosterCount.toLong())
    statement.bindLong(3, entity.totalPoints)
    statement.bindText(4, entity.gameSystemName)
  }
}

internal class UnitStatEntityInsertAdapter : EntityInsertAdapter<UnitStatEntity>() {
  override fun createQuery(): String =
      "INSERT INTO `unit_stats` (`unitName`,`gameSystemName`,`timesUsed`) VALUES (?,?,?)"

  override fun bind(statement: SQLiteStatement, entity: UnitStatEntity) {
    statement.bindText(1, entity.unitName)
    statement.bindText(2, entity.gameSystemName)
    statement.bindLong(3, entity.timesUsed.toLong())
  }
}

internal class UnitStatEntityDeleteOrUpdateAdapter : EntityDeleteOrUpdateAdapter<UnitStatEntity>() {
  /**
   * The WHERE clause matches unitName and gameSystemName together. An update for one game system
   * leaves the row for the same unit name under another system untouched.
   */
  override fun createQuery(): String =
      "UPDATE `unit_stats` SET `unitName` = ?,`gameSystemName` = ?,`timesUsed` = ? WHERE `unitName` = ? AND `gameSystemName` = ?"

  override fun bind(statement: SQLiteStatement, entity: UnitStatEntity) {
    statement.bindText(1, entity.unitName)
    statement.bindText(2, entity.gameSystemName)
    // The count is set, not added. For Scouts in SystemA with timesUsed 4, the parameters are
    // Scouts, SystemA, 4, Scouts, SystemA, so the row keeps its key and its count becomes 4
    // whatever it was before.
    statement.bindLong(3, entity.timesUsed.toLong())
    statement.bindText(4, entity.unitName)
    statement.bindText(5, entity.gameSystemName)
  }
}

internal class FactionStatEntityInsertAdapter : EntityInsertAdapter<FactionStatEntity>() {
  override fun createQuery(): String =
      "INSERT INTO `faction_stats` (`factionName`,`gameSystemName`,`timesUsed`) VALUES (?,?,?)"

  override fun bind(statement: SQLiteStatement, entity: FactionStatEntity) {
    statement.bindText(1, entity.factionName)
    statement.bindText(2, entity.gameSystemName)
    statement.bindLong(3, entity.timesUsed.toLong())
  }
}

internal class FactionStatEntityDeleteOrUpdateAdapter : EntityDeleteOrUpdateAdapter<FactionStatEntity>() {
  /**
   * Same pattern as unit_stats: one row per faction name and game system pair, with the count
   * replaced on update.
   */
  override fun createQuery(): String =
      "UPDATE `faction_stats` SET `factionName` = ?,`gameSystemName` = ?,`timesUsed` = ? WHERE `factionName` = ? AND `gameSystemName` = ?"

  override fun bind(statement: SQLiteStatement, entity: FactionStatEntity) {
    statement.bindText(1, entity.factionName)
    statement.bindText(2, entity.gameSystemName)
    statement.bindLong(3, entity.timesUsed.toLong())
    statement.bindText(4, entity.factionName)
    statement.bindText(5, entity.gameSystemName)
  }
}

internal class BattlefieldRoleStatEntityInsertAdapter : EntityInsertAdapter<BattlefieldRoleStatEntity>() {
  override fun createQuery(): String =
      "INSERT INTO `battlefield_role_stats` (`gameSystemName`,`roleName`,`totalPoints`) VALUES (?,?,?)"

  override fun bind(statement: SQLiteStatement, entity: BattlefieldRoleStatEntity) {
    statement.bindText(1, entity.gameSystemName)
    statement.bindText(2, entity.roleName)
    statement.bindLong(3, entity.totalPoints)
  }
}

internal class BattlefieldRoleStatEntityDeleteOrUpdateAdapter : EntityDeleteOrUpdateAdapter<BattlefieldRoleStatEntity>() {
  /**
   * Here the key order is gameSystemName then roleName, unlike the tables above that put the name
   * first, and parameters 4 and 5 follow that order.
   */
  override fun createQuery(): String =
      "UPDATE `battlefield_role_stats` SET `gameSystemName` = ?,`roleName` = ?,`totalPoints` = ? WHERE `gameSystemName` = ? AND `roleName` = ?"

  override fun bind(statement: SQLiteStatement, entity: BattlefieldRoleStatEntity) {
    statement.bindText(1, entity.gameSystemName)
    statement.bindText(2, entity.roleName)
    statement.bindLong(3, entity.totalPoints)
    statement.bindText(4, entity.gameSystemName)
    statement.bindText(5, entity.roleName)
  }
}

internal class WeaponStatEntityInsertAdapter : EntityInsertAdapter<WeaponStatEntity>() {
  override fun createQuery(): String =
      "INSERT INTO `weapon_stats` (`weaponName`,`gameSystemName`,`timesUsed`) VALUES (?,?,?)"

  override fun bind(statement: SQLiteStatement, entity: WeaponStatEntity) {
    statement.bindText(1, entity.weaponName)
    statement.bindText(2, entity.gameSystemName)
    statement.bindLong(3, entity.timesUsed.toLong())
  }
}

internal class WeaponStatEntityDeleteOrUpdateAdapter : EntityDeleteOrUpdateAdapter<WeaponStatEntity>() {
  /**
   * Same pattern as unit_stats: the weapon name and game system pair is the key, and timesUsed is
   * replaced.
   */
  override fun createQuery(): String =
      "UPDATE `weapon_stats` SET `weaponName` = ?,`gameSystemName` = ?,`timesUsed` = ? WHERE `weaponName` = ? AND `gameSystemName` = ?"

  override fun bind(statement: SQLiteStatement, entity: WeaponStatEntity) {
    statement.bindText(1, entity.weaponName)
    statement.bindText(2, entity.gameSystemName)
    statement.bindLong(3, entity.timesUsed.toLong())
    statement.bindText(4, entity.weaponName)
    statement.bindText(5, entity.gameSystemName)
  }
}
