/*
 * Defines the concrete Room database for this package: it creates the SQLite schema at version 30,
 * checks an existing schema against the entity model, lists the tables whose changes are tracked,
 * and hands out one DAO object per data area. The delegate returned by createOpenDelegate carries
 * all schema work: createAllTables and dropAllTables write the DDL, onOpen turns on foreign keys
 * and starts invalidation tracking, and onValidateSchema compares each table, in a fixed order,
 * with what SQLite reports. The table names must agree in three places: the CREATE statements, the
 * expected TableInfo objects and the names passed to InvalidationTracker. DAO objects are built
 * lazily, take this database as their only argument, and are then returned by the abstract
 * accessors of AppDatabase.
 */
package com.selvivia.forcescore.appdatabase

import androidx.compose.runtime.internal.StabilityInferred
import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import com.selvivia.forcescore.appdatabase.gameplans.GamePlanRecordDAO
import com.selvivia.forcescore.appdatabase.gameplans.GamePlanRecordDAO_Impl
import com.selvivia.forcescore.appdatabase.games.GameDAO
import com.selvivia.forcescore.appdatabase.games.GameDAO_Impl
import com.selvivia.forcescore.appdatabase.games.GamePhotoDAO
import com.selvivia.forcescore.appdatabase.games.GamePhotoDAO_Impl
import com.selvivia.forcescore.appdatabase.news.NewsDao
import com.selvivia.forcescore.appdatabase.news.NewsDao_Impl
import com.selvivia.forcescore.appdatabase.scoring.ScoringSessionDAO
import com.selvivia.forcescore.appdatabase.scoring.ScoringSessionDAO_Impl
import com.selvivia.forcescore.appdatabase.stratagems.FactionDao
import com.selvivia.forcescore.appdatabase.stratagems.FactionDao_Impl
import com.selvivia.forcescore.appdatabase.stratagems.StratagemDao
import com.selvivia.forcescore.appdatabase.stratagems.StratagemDao_Impl
import kotlin.reflect.KClass

/**
 * Room subclass of AppDatabase that holds every piece of schema and DAO wiring in one place;
 * callers reach tables only through the DAO accessors at the end of the class, never through the
 * delegate directly.
 */
@Suppress("ktlint:standard:property-naming")
@StabilityInferred(parameters = 0)
class AppDatabase_Impl : AppDatabase() {
    /**
     * Each DAO is built on first access with this database and then reused, because Kotlin's
     * default lazy is synchronized and runs its initializer once. RosterMetaDAO_Impl and
     * PendingAnalyticsEventDAO_Impl are used without an import, so they resolve from this same
     * package.
     */
    private val _rosterMetaDAO by lazy { RosterMetaDAO_Impl(this) }

    private val _factionDao by lazy { FactionDao_Impl(this) }

    private val _stratagemDao by lazy { StratagemDao_Impl(this) }

    private val _newsDao by lazy { NewsDao_Impl(this) }

    private val _pendingAnalyticsEventDAO by lazy { PendingAnalyticsEventDAO_Impl(this) }

    private val _gamePlanRecordDAO by lazy { GamePlanRecordDAO_Impl(this) }

    private val _gameDAO by lazy { GameDAO_Impl(this) }

    private val _gamePhotoDAO by lazy { GamePhotoDAO_Impl(this) }

    private val _scoringSessionDAO by lazy { ScoringSessionDAO_Impl(this) }

    /**
     * Builds the delegate Room uses to create, drop, migrate and validate the database file; the
     * schema is described only here, so a change to an entity needs matching edits in the CREATE
     * statement, the validation block and the version number.
     */
    override fun createOpenDelegate(): RoomOpenDelegate {
        // The first argument is the schema version, 30. The first string is the identity written
        // into room_master_table by createAllTables; the second is also passed to Room, which
        // compares these strings with the stored identity when the file is opened.
        val _openDelegate =
            object : RoomOpenDelegate(30, "1b013bb47eae20b1906c60ccc9a36143", "33c5bf7194ebfb9687952d0e3d79d7ec") {
                // Runs when the database file is new. Every statement uses IF NOT EXISTS, so a
                // rerun on a partly built file skips tables that are already present instead of
                // failing.
                override fun createAllTables(connection: SQLiteConnection) {
                    // roster_metas is keyed by filePath, so one row exists per roster file path,
                    // and writing a second row for the same path collides with the first.
                    // syncPushFailed is stored as INTEGER with a default of 0, so rows inserted
                    // without it start at 0.
                    connection.execSQL("CREATE TABLE IF NOT EXISTS `roster_metas` (`filePath` TEXT NOT NULL, `gameSystemName` TEXT NOT NULL, `catalogueNames` TEXT NOT NULL, `lastOpened` INTEGER NOT NULL, `cost` TEXT, `notes` TEXT, `syncedRosterId` TEXT, `syncPushFailed` INTEGER NOT NULL DEFAULT 0, `syncedUpdatedAt` TEXT, `name` TEXT, PRIMARY KEY(`filePath`))")
                    // factions is keyed by a text id; stratagems point at this id through
                    // mappedFactionId, so deleting a faction row removes the stratagems mapped to
                    // it once foreign keys are on.
                    connection.execSQL("CREATE TABLE IF NOT EXISTS `factions` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `link` TEXT NOT NULL, `stratagemPrefixes` TEXT NOT NULL, `lastUpdated` INTEGER NOT NULL, `version` TEXT, PRIMARY KEY(`id`))")
                    // mappedFactionId is nullable and carries the only foreign key; factionId is a
                    // plain NOT NULL column with no constraint. A stratagem with a null
                    // mappedFactionId is not tied to any faction and survives faction deletes,
                    // while one with a value is cascaded away when that faction is deleted.
                    connection.execSQL("CREATE TABLE IF NOT EXISTS `stratagems` (`id` TEXT NOT NULL, `factionId` TEXT NOT NULL, `factionPrefix` TEXT NOT NULL, `mappedFactionId` TEXT, `name` TEXT NOT NULL, `type` TEXT NOT NULL, `cpCost` INTEGER NOT NULL, `legend` TEXT NOT NULL, `turn` TEXT NOT NULL, `phase` TEXT NOT NULL, `detachment` TEXT, `descriptionHtml` TEXT NOT NULL, `descriptionPlain` TEXT NOT NULL, `whenText` TEXT, `targetText` TEXT, `effectText` TEXT, `restrictionsText` TEXT, `lastUpdated` INTEGER NOT NULL, `version` TEXT, `searchText` TEXT NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`mappedFactionId`) REFERENCES `factions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
                    // Five single-column, non-unique indexes on stratagems cover the columns the
                    // filters use; each index name must match the one expected in onValidateSchema
                    // exactly, or validation reports a mismatch.
                    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_stratagems_mappedFactionId` ON `stratagems` (`mappedFactionId`)")
                    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_stratagems_factionPrefix` ON `stratagems` (`factionPrefix`)")
                    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_stratagems_phase` ON `stratagems` (`phase`)")
                    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_stratagems_type` ON `stratagems` (`type`)")
                    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_stratagems_cpCost` ON `stratagems` (`cpCost`)")
                    // is_read defaults to 0, so a cached app update item inserted without a read
                    // flag counts as unread. date and cached_at are INTEGER columns, and date also
                    // gets its own index next.
                    connection.execSQL("CREATE TABLE IF NOT EXISTS `app_update_news` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `date` INTEGER NOT NULL, `version` TEXT NOT NULL, `changes` TEXT NOT NULL, `platform_changes` TEXT NOT NULL, `is_read` INTEGER NOT NULL DEFAULT 0, `cached_at` INTEGER NOT NULL, PRIMARY KEY(`id`))")
                    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_app_update_news_date` ON `app_update_news` (`date`)")
                    // alert_news mirrors app_update_news for read state and caching, and adds the
                    // alert id and name plus optional image, snippet and link columns; only the
                    // three url-free text columns after the id and title are required.
                    connection.execSQL("CREATE TABLE IF NOT EXISTS `alert_news` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `date` INTEGER NOT NULL, `alert_id` TEXT NOT NULL, `alert_name` TEXT NOT NULL, `source_url` TEXT NOT NULL, `preview_image_url` TEXT, `thumbnail_url` TEXT, `snippet` TEXT, `group_name` TEXT, `steam_game_url` TEXT, `is_read` INTEGER NOT NULL DEFAULT 0, `cached_at` INTEGER NOT NULL, PRIMARY KEY(`id`))")
                    // Two indexes on alert_news, one on date and one on alert_id, let rows be
                    // ordered by date or grouped by alert without a full table scan.
                    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_alert_news_date` ON `alert_news` (`date`)")
                    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_alert_news_alert_id` ON `alert_news` (`alert_id`)")
                    // AUTOINCREMENT makes SQLite hand out ids larger than any id ever used in this
                    // table, so ids of deleted events are not reused. queuedAt is required and
                    // indexed next, which supports reading the queue in time order.
                    connection.execSQL("CREATE TABLE IF NOT EXISTS `pending_analytics_events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `paramsJson` TEXT, `deviceId` TEXT, `platform` TEXT NOT NULL, `appVersion` TEXT, `occurredAt` INTEGER NOT NULL, `environment` TEXT, `queuedAt` INTEGER NOT NULL)")
                    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_pending_analytics_events_queuedAt` ON `pending_analytics_events` (`queuedAt`)")
                    // gameId is NOT NULL and references games with ON DELETE CASCADE, so every
                    // plan belongs to exactly one game and disappears with it. The games table is
                    // created further down; SQLite resolves foreign-key targets when rows are
                    // written, not when the table is declared, so this order works.
                    connection.execSQL("CREATE TABLE IF NOT EXISTS `game_plan_records` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `rosterFilePath` TEXT NOT NULL, `rosterFileName` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `gameSystem` TEXT NOT NULL, `armyFaction` TEXT NOT NULL, `detachment` TEXT, `missionName` TEXT NOT NULL, `deploymentMapName` TEXT, `enemyArmy` TEXT NOT NULL, `pointsLimit` INTEGER NOT NULL, `model` TEXT, `planJson` TEXT NOT NULL, `rawResponse` TEXT NOT NULL, `planSchemaVersion` INTEGER NOT NULL DEFAULT 1, `rosterFingerprint` TEXT, `rosterLastModified` INTEGER, `gameId` INTEGER NOT NULL, FOREIGN KEY(`gameId`) REFERENCES `games`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
                    // Three non-unique indexes on game_plan_records: by roster file name, by
                    // creation time and by gameId, the last one also serving the cascade lookup
                    // when a game is deleted.
                    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_game_plan_records_rosterFileName` ON `game_plan_records` (`rosterFileName`)")
                    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_game_plan_records_createdAt` ON `game_plan_records` (`createdAt`)")
                    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_game_plan_records_gameId` ON `game_plan_records` (`gameId`)")
                    // games is the parent of plans, photos, scoring sessions and score events.
                    // status defaults to the text PLANNED, played to 0, detailsSchemaVersion to 1
                    // and reportStatus to the text NONE; outcome is required but has no default,
                    // so every insert must supply it.
                    connection.execSQL("CREATE TABLE IF NOT EXISTS `games` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `rosterFilePath` TEXT, `rosterFileName` TEXT, `gameSystem` TEXT, `createdAt` INTEGER NOT NULL, `playedAt` INTEGER, `status` TEXT NOT NULL DEFAULT 'PLANNED', `played` INTEGER NOT NULL DEFAULT 0, `outcome` TEXT NOT NULL, `myScore` INTEGER, `opponentScore` INTEGER, `opponentName` TEXT, `opponentFaction` TEXT, `opponentForceDisposition` TEXT, `myForceDisposition` TEXT, `myName` TEXT, `opponentContactId` TEXT, `opponentDiscordId` TEXT, `missionName` TEXT, `pointsLimit` INTEGER, `address` TEXT, `notes` TEXT, `detailsJson` TEXT, `detailsSchemaVersion` INTEGER NOT NULL DEFAULT 1, `reportId` TEXT, `reportedAt` INTEGER, `reportStatus` TEXT NOT NULL DEFAULT 'NONE', `mySecondaryMode` TEXT, `opponentSecondaryMode` TEXT)")
                    // Only rosterFileName is indexed on games; the column is nullable, and rows
                    // with a null name still appear in the index.
                    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_games_rosterFileName` ON `games` (`rosterFileName`)")
                    // Photos are stored inline as BLOB in imageData, so each row carries the full
                    // image bytes. The gameId foreign key cascades deletes from games, and the
                    // index created next keeps that lookup from scanning every photo.
                    connection.execSQL("CREATE TABLE IF NOT EXISTS `game_photos` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `gameId` INTEGER NOT NULL, `imageData` BLOB NOT NULL, `caption` TEXT, `tags` TEXT, `createdAt` INTEGER NOT NULL, FOREIGN KEY(`gameId`) REFERENCES `games`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
                    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_game_photos_gameId` ON `game_photos` (`gameId`)")
                    // gameId is both the primary key and the foreign key, so each game has at most
                    // one scoring session, and deleting the game deletes it. handChangesJson and
                    // redoOrderJson default to the text [] so rows inserted without them hold an
                    // empty JSON array.
                    connection.execSQL("CREATE TABLE IF NOT EXISTS `game_scoring_sessions` (`gameId` INTEGER NOT NULL, `configJson` TEXT NOT NULL, `playersJson` TEXT NOT NULL, `playerStatesJson` TEXT NOT NULL, `currentRound` INTEGER NOT NULL, `currentTurn` INTEGER, `currentPhase` TEXT, `status` TEXT NOT NULL, `schemaVersion` INTEGER NOT NULL DEFAULT 1, `updatedAt` INTEGER NOT NULL, `handChangesJson` TEXT NOT NULL DEFAULT '[]', `redoOrderJson` TEXT NOT NULL DEFAULT '[]', PRIMARY KEY(`gameId`), FOREIGN KEY(`gameId`) REFERENCES `games`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
                    // Score events use a text id as primary key and keep deletedAt as a nullable
                    // timestamp next to updatedAt, so a row can be marked deleted while staying in
                    // the table. redoable defaults to 0.
                    connection.execSQL("CREATE TABLE IF NOT EXISTS `game_score_events` (`id` TEXT NOT NULL, `gameId` INTEGER NOT NULL, `playerId` TEXT NOT NULL, `categoryId` TEXT NOT NULL, `points` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `sourceId` TEXT, `conditionId` TEXT, `round` INTEGER, `turn` INTEGER, `phase` TEXT, `description` TEXT, `updatedAt` INTEGER NOT NULL, `deletedAt` INTEGER, `redoable` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`), FOREIGN KEY(`gameId`) REFERENCES `games`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
                    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_game_score_events_gameId` ON `game_score_events` (`gameId`)")
                    // The composite index on gameId and playerId serves lookups for one player in
                    // one game; the single-column gameId index before it serves whole-game lookups
                    // and the cascade from games.
                    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_game_score_events_gameId_playerId` ON `game_score_events` (`gameId`, `playerId`)")
                    // room_master_table holds the schema identity Room checks on later opens; it
                    // is not an entity and is absent from dropAllTables and the invalidation
                    // tracker.
                    connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                    // Row id 42 is the single fixed slot; INSERT OR REPLACE overwrites it, so the
                    // table never holds more than one identity row. The hash literal must equal
                    // the first string passed to RoomOpenDelegate above.
                    connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '1b013bb47eae20b1906c60ccc9a36143')")
                }

                // Drops the eleven entity tables; SQLite removes each table's indexes along with
                // it. room_master_table is left in place, and createAllTables overwrites its
                // identity row when the tables are rebuilt.
                override fun dropAllTables(connection: SQLiteConnection) {
                    connection.execSQL("DROP TABLE IF EXISTS `roster_metas`")
                    connection.execSQL("DROP TABLE IF EXISTS `factions`")
                    connection.execSQL("DROP TABLE IF EXISTS `stratagems`")
                    connection.execSQL("DROP TABLE IF EXISTS `app_update_news`")
                    connection.execSQL("DROP TABLE IF EXISTS `alert_news`")
                    connection.execSQL("DROP TABLE IF EXISTS `pending_analytics_events`")
                    connection.execSQL("DROP TABLE IF EXISTS `game_plan_records`")
                    connection.execSQL("DROP TABLE IF EXISTS `games`")
                    connection.execSQL("DROP TABLE IF EXISTS `game_photos`")
                    connection.execSQL("DROP TABLE IF EXISTS `game_scoring_sessions`")
                    connection.execSQL("DROP TABLE IF EXISTS `game_score_events`")
                }

                // No extra work after the first creation of the schema; any seed data would have
                // to be inserted elsewhere.
                override fun onCreate(connection: SQLiteConnection) {
                }

                // Runs on every open of a connection through this delegate, after creation or
                // migration has finished.
                override fun onOpen(connection: SQLiteConnection) {
                    connection.execSQL("PRAGMA foreign_keys = ON")
                    // Prepares Room's change tracking on this connection so that queries observing
                    // the tables listed in createInvalidationTracker are refreshed after writes.
                    internalInitInvalidationTracker(connection)
                }

                // Runs before any migration step; the Room helper removes FTS sync triggers so
                // that migrations can alter tables without those triggers firing, and Room
                // restores what it needs afterwards.
                override fun onPreMigrate(connection: SQLiteConnection) {
                    dropFtsSyncTriggers(connection)
                }

                // Nothing runs after migrations; validation of the migrated schema happens in
                // onValidateSchema.
                override fun onPostMigrate(connection: SQLiteConnection) {
                }

                // Checks the live schema one table at a time: it builds the expected TableInfo
                // from column, foreign-key and index descriptions, reads the real one with
                // read(connection, name) and compares them with equals. The first mismatch ends
                // the check with a failed result, so later tables are not inspected; only when all
                // eleven match does it return success.
                override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
                    // Column map for roster_metas, keyed by column name; the order of put calls
                    // does not matter for the comparison because the key names the column.
                    val _columnsRosterMetas =
                        mutableMapOf<String, TableInfo.Column>()
                    // Column arguments are name, SQL type, not-null flag, primary-key position,
                    // default text and origin. Here filePath is TEXT, not null, and position 1 of
                    // the primary key; a position of 0 means the column is not part of the key.
                    _columnsRosterMetas.put("filePath", TableInfo.Column("filePath", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsRosterMetas.put("gameSystemName", TableInfo.Column("gameSystemName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsRosterMetas.put("catalogueNames", TableInfo.Column("catalogueNames", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsRosterMetas.put("lastOpened", TableInfo.Column("lastOpened", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsRosterMetas.put("cost", TableInfo.Column("cost", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsRosterMetas.put("notes", TableInfo.Column("notes", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsRosterMetas.put("syncedRosterId", TableInfo.Column("syncedRosterId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    // The default is given as the text 0, matching DEFAULT 0 in the CREATE
                    // statement; if the SQL default changes, this text has to change with it or
                    // validation fails.
                    _columnsRosterMetas.put("syncPushFailed", TableInfo.Column("syncPushFailed", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
                    _columnsRosterMetas.put("syncedUpdatedAt", TableInfo.Column("syncedUpdatedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsRosterMetas.put("name", TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    // Empty sets state that roster_metas has no foreign keys and no indexes; a
                    // stray index on this table in the file would make the comparison fail.
                    val _foreignKeysRosterMetas = mutableSetOf<TableInfo.ForeignKey>()
                    val _indicesRosterMetas = mutableSetOf<TableInfo.Index>()
                    val _infoRosterMetas =
                        TableInfo("roster_metas", _columnsRosterMetas, _foreignKeysRosterMetas, _indicesRosterMetas)
                    val _existingRosterMetas =
                        read(connection, "roster_metas")
                    // If any column, type, nullability, key position, default, foreign key or
                    // index differs, the open stops with this table's report and no further tables
                    // are compared.
                    if (!_infoRosterMetas.equals(_existingRosterMetas)) {
                        // The message names the table and its entity class, then prints the
                        // expected description followed by the one found in the database, so a
                        // failing open shows both side by side.
                        return RoomOpenDelegate.ValidationResult(
                            false,
                            """
                                |roster_metas(com.selvivia.forcescore.appdatabase.RosterMetaVO).
                                | Expected:
                                |""".trimMargin() + _infoRosterMetas + """
                                |
                                | Found:
                                |""".trimMargin() + _existingRosterMetas,
                        )
                    }
                    // Expected shape of factions: a text primary key id, four required columns and
                    // a nullable version, with no foreign keys and no indexes.
                    val _columnsFactions =
                        mutableMapOf<String, TableInfo.Column>()
                    _columnsFactions.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsFactions.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsFactions.put("link", TableInfo.Column("link", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsFactions.put("stratagemPrefixes", TableInfo.Column("stratagemPrefixes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsFactions.put("lastUpdated", TableInfo.Column("lastUpdated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsFactions.put("version", TableInfo.Column("version", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    val _foreignKeysFactions = mutableSetOf<TableInfo.ForeignKey>()
                    val _indicesFactions = mutableSetOf<TableInfo.Index>()
                    val _infoFactions = TableInfo("factions", _columnsFactions, _foreignKeysFactions, _indicesFactions)
                    val _existingFactions =
                        read(connection, "factions")
                    if (!_infoFactions.equals(_existingFactions)) {
                        return RoomOpenDelegate.ValidationResult(
                            false,
                            """
                                |factions(com.selvivia.forcescore.appdatabase.stratagems.Faction).
                                | Expected:
                                |""".trimMargin() + _infoFactions + """
                                |
                                | Found:
                                |""".trimMargin() + _existingFactions,
                        )
                    }
                    // Expected shape of stratagems: text id at key position 1, required text and
                    // integer columns for name, type, cost, timing and descriptions, and nullable
                    // columns for mapped faction, detachment, the split rule texts and version.
                    val _columnsStratagems =
                        mutableMapOf<String, TableInfo.Column>()
                    _columnsStratagems.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsStratagems.put("factionId", TableInfo.Column("factionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsStratagems.put("factionPrefix", TableInfo.Column("factionPrefix", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsStratagems.put("mappedFactionId", TableInfo.Column("mappedFactionId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsStratagems.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsStratagems.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsStratagems.put("cpCost", TableInfo.Column("cpCost", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsStratagems.put("legend", TableInfo.Column("legend", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsStratagems.put("turn", TableInfo.Column("turn", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsStratagems.put("phase", TableInfo.Column("phase", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsStratagems.put("detachment", TableInfo.Column("detachment", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsStratagems.put("descriptionHtml", TableInfo.Column("descriptionHtml", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsStratagems.put("descriptionPlain", TableInfo.Column("descriptionPlain", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsStratagems.put("whenText", TableInfo.Column("whenText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsStratagems.put("targetText", TableInfo.Column("targetText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsStratagems.put("effectText", TableInfo.Column("effectText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsStratagems.put("restrictionsText", TableInfo.Column("restrictionsText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsStratagems.put("lastUpdated", TableInfo.Column("lastUpdated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsStratagems.put("version", TableInfo.Column("version", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsStratagems.put("searchText", TableInfo.Column("searchText", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    val _foreignKeysStratagems = mutableSetOf<TableInfo.ForeignKey>()
                    // ForeignKey arguments are the referenced table, the on-delete action, the
                    // on-update action, the local columns and the referenced columns; CASCADE and
                    // NO ACTION here match the ON DELETE and ON UPDATE clauses of the CREATE
                    // statement.
                    _foreignKeysStratagems.add(TableInfo.ForeignKey("factions", "CASCADE", "NO ACTION", listOf("mappedFactionId"), listOf("id")))
                    val _indicesStratagems = mutableSetOf<TableInfo.Index>()
                    // Index arguments are the name, the unique flag, the columns and their sort
                    // orders; false and ASC match the plain CREATE INDEX statements, which create
                    // non-unique ascending indexes.
                    _indicesStratagems.add(TableInfo.Index("index_stratagems_mappedFactionId", false, listOf("mappedFactionId"), listOf("ASC")))
                    _indicesStratagems.add(TableInfo.Index("index_stratagems_factionPrefix", false, listOf("factionPrefix"), listOf("ASC")))
                    _indicesStratagems.add(TableInfo.Index("index_stratagems_phase", false, listOf("phase"), listOf("ASC")))
                    _indicesStratagems.add(TableInfo.Index("index_stratagems_type", false, listOf("type"), listOf("ASC")))
                    _indicesStratagems.add(TableInfo.Index("index_stratagems_cpCost", false, listOf("cpCost"), listOf("ASC")))
                    val _infoStratagems = TableInfo("stratagems", _columnsStratagems, _foreignKeysStratagems, _indicesStratagems)
                    val _existingStratagems =
                        read(connection, "stratagems")
                    if (!_infoStratagems.equals(_existingStratagems)) {
                        return RoomOpenDelegate.ValidationResult(
                            false,
                            """
                                |stratagems(com.selvivia.forcescore.appdatabase.stratagems.Stratagem).
                                | Expected:
                                |""".trimMargin() + _infoStratagems + """
                                |
                                | Found:
                                |""".trimMargin() + _existingStratagems,
                        )
                    }
                    // Expected shape of app_update_news: text id key, required title, date,
                    // version, changes, platform_changes and cached_at, plus is_read with its
                    // default.
                    val _columnsAppUpdateNews =
                        mutableMapOf<String, TableInfo.Column>()
                    _columnsAppUpdateNews.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsAppUpdateNews.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsAppUpdateNews.put("date", TableInfo.Column("date", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsAppUpdateNews.put("version", TableInfo.Column("version", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsAppUpdateNews.put("changes", TableInfo.Column("changes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsAppUpdateNews.put("platform_changes", TableInfo.Column("platform_changes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    // is_read expects the default text 0, matching DEFAULT 0 in the CREATE
                    // statement for this table.
                    _columnsAppUpdateNews.put("is_read", TableInfo.Column("is_read", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
                    _columnsAppUpdateNews.put("cached_at", TableInfo.Column("cached_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    val _foreignKeysAppUpdateNews = mutableSetOf<TableInfo.ForeignKey>()
                    val _indicesAppUpdateNews = mutableSetOf<TableInfo.Index>()
                    // The one date index is the only index this table may have for the comparison
                    // to pass.
                    _indicesAppUpdateNews.add(TableInfo.Index("index_app_update_news_date", false, listOf("date"), listOf("ASC")))
                    val _infoAppUpdateNews = TableInfo("app_update_news", _columnsAppUpdateNews, _foreignKeysAppUpdateNews, _indicesAppUpdateNews)
                    val _existingAppUpdateNews =
                        read(connection, "app_update_news")
                    if (!_infoAppUpdateNews.equals(_existingAppUpdateNews)) {
                        return RoomOpenDelegate.ValidationResult(
                            false,
                            """
                                |app_update_news(com.selvivia.forcescore.appdatabase.news.AppUpdateNewsEntity).
                                | Expected:
                                |""".trimMargin() + _infoAppUpdateNews + """
                                |
                                | Found:
                                |""".trimMargin() + _existingAppUpdateNews,
                        )
                    }
                    // Expected shape of alert_news: text id key, required title, date, alert id
                    // and name, source url and cached_at, and five nullable presentation columns.
                    val _columnsAlertNews =
                        mutableMapOf<String, TableInfo.Column>()
                    _columnsAlertNews.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsAlertNews.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsAlertNews.put("date", TableInfo.Column("date", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsAlertNews.put("alert_id", TableInfo.Column("alert_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsAlertNews.put("alert_name", TableInfo.Column("alert_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsAlertNews.put("source_url", TableInfo.Column("source_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsAlertNews.put("preview_image_url", TableInfo.Column("preview_image_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsAlertNews.put("thumbnail_url", TableInfo.Column("thumbnail_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsAlertNews.put("snippet", TableInfo.Column("snippet", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsAlertNews.put("group_name", TableInfo.Column("group_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsAlertNews.put("steam_game_url", TableInfo.Column("steam_game_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    // As in app_update_news, is_read expects the default text 0.
                    _columnsAlertNews.put("is_read", TableInfo.Column("is_read", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
                    _columnsAlertNews.put("cached_at", TableInfo.Column("cached_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    val _foreignKeysAlertNews = mutableSetOf<TableInfo.ForeignKey>()
                    val _indicesAlertNews = mutableSetOf<TableInfo.Index>()
                    // Both alert_news indexes must be present with these exact names and columns,
                    // one on date and one on alert_id.
                    _indicesAlertNews.add(TableInfo.Index("index_alert_news_date", false, listOf("date"), listOf("ASC")))
                    _indicesAlertNews.add(TableInfo.Index("index_alert_news_alert_id", false, listOf("alert_id"), listOf("ASC")))
                    val _infoAlertNews = TableInfo("alert_news", _columnsAlertNews, _foreignKeysAlertNews, _indicesAlertNews)
                    val _existingAlertNews = read(connection, "alert_news")
                    if (!_infoAlertNews.equals(_existingAlertNews)) {
                        return RoomOpenDelegate.ValidationResult(
                            false,
                            """
                                |alert_news(com.selvivia.forcescore.appdatabase.news.AlertNewsEntity).
                                | Expected:
                                |""".trimMargin() + _infoAlertNews + """
                                |
                                | Found:
                                |""".trimMargin() + _existingAlertNews,
                        )
                    }
                    // Expected shape of pending_analytics_events: integer id key, required name,
                    // platform, occurredAt and queuedAt, and nullable params, device, app version
                    // and environment.
                    val _columnsPendingAnalyticsEvents =
                        mutableMapOf<String, TableInfo.Column>()
                    // The id column is INTEGER at key position 1; AUTOINCREMENT in the CREATE
                    // statement is not part of this description, so the comparison only sees an
                    // integer primary key.
                    _columnsPendingAnalyticsEvents.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsPendingAnalyticsEvents.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsPendingAnalyticsEvents.put("paramsJson", TableInfo.Column("paramsJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsPendingAnalyticsEvents.put("deviceId", TableInfo.Column("deviceId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsPendingAnalyticsEvents.put("platform", TableInfo.Column("platform", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsPendingAnalyticsEvents.put("appVersion", TableInfo.Column("appVersion", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsPendingAnalyticsEvents.put("occurredAt", TableInfo.Column("occurredAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsPendingAnalyticsEvents.put("environment", TableInfo.Column("environment", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsPendingAnalyticsEvents.put("queuedAt", TableInfo.Column("queuedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    val _foreignKeysPendingAnalyticsEvents = mutableSetOf<TableInfo.ForeignKey>()
                    val _indicesPendingAnalyticsEvents = mutableSetOf<TableInfo.Index>()
                    // The queuedAt index is the only index expected on the event queue table.
                    _indicesPendingAnalyticsEvents.add(TableInfo.Index("index_pending_analytics_events_queuedAt", false, listOf("queuedAt"), listOf("ASC")))
                    val _infoPendingAnalyticsEvents = TableInfo("pending_analytics_events", _columnsPendingAnalyticsEvents, _foreignKeysPendingAnalyticsEvents, _indicesPendingAnalyticsEvents)
                    val _existingPendingAnalyticsEvents = read(connection, "pending_analytics_events")
                    if (!_infoPendingAnalyticsEvents.equals(_existingPendingAnalyticsEvents)) {
                        return RoomOpenDelegate.ValidationResult(
                            false,
                            """
                                |pending_analytics_events(com.selvivia.forcescore.appdatabase.PendingAnalyticsEventVO).
                                | Expected:
                                |""".trimMargin() + _infoPendingAnalyticsEvents + """
                                |
                                | Found:
                                |""".trimMargin() + _existingPendingAnalyticsEvents,
                        )
                    }
                    // Expected shape of game_plan_records, eighteen columns: integer id key,
                    // required roster, system, faction, mission, enemy, points, plan text and
                    // response text, and nullable detachment, map, model and roster fingerprint
                    // fields.
                    val _columnsGamePlanRecords =
                        mutableMapOf<String, TableInfo.Column>()
                    _columnsGamePlanRecords.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGamePlanRecords.put("rosterFilePath", TableInfo.Column("rosterFilePath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGamePlanRecords.put("rosterFileName", TableInfo.Column("rosterFileName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGamePlanRecords.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGamePlanRecords.put("gameSystem", TableInfo.Column("gameSystem", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGamePlanRecords.put("armyFaction", TableInfo.Column("armyFaction", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGamePlanRecords.put("detachment", TableInfo.Column("detachment", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGamePlanRecords.put("missionName", TableInfo.Column("missionName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGamePlanRecords.put("deploymentMapName", TableInfo.Column("deploymentMapName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGamePlanRecords.put("enemyArmy", TableInfo.Column("enemyArmy", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGamePlanRecords.put("pointsLimit", TableInfo.Column("pointsLimit", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGamePlanRecords.put("model", TableInfo.Column("model", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGamePlanRecords.put("planJson", TableInfo.Column("planJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGamePlanRecords.put("rawResponse", TableInfo.Column("rawResponse", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    // planSchemaVersion expects the default text 1, matching DEFAULT 1 in the
                    // CREATE statement.
                    _columnsGamePlanRecords.put("planSchemaVersion", TableInfo.Column("planSchemaVersion", "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY))
                    _columnsGamePlanRecords.put("rosterFingerprint", TableInfo.Column("rosterFingerprint", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGamePlanRecords.put("rosterLastModified", TableInfo.Column("rosterLastModified", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    // gameId is required here; together with the foreign key below, every plan row
                    // must name an existing game.
                    _columnsGamePlanRecords.put("gameId", TableInfo.Column("gameId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    val _foreignKeysGamePlanRecords = mutableSetOf<TableInfo.ForeignKey>()
                    // The foreign key to games must say CASCADE on delete and NO ACTION on update
                    // to match the DDL.
                    _foreignKeysGamePlanRecords.add(TableInfo.ForeignKey("games", "CASCADE", "NO ACTION", listOf("gameId"), listOf("id")))
                    val _indicesGamePlanRecords = mutableSetOf<TableInfo.Index>()
                    // Three indexes are expected; all three, with these exact names, must exist
                    // for the table to pass.
                    _indicesGamePlanRecords.add(TableInfo.Index("index_game_plan_records_rosterFileName", false, listOf("rosterFileName"), listOf("ASC")))
                    _indicesGamePlanRecords.add(TableInfo.Index("index_game_plan_records_createdAt", false, listOf("createdAt"), listOf("ASC")))
                    _indicesGamePlanRecords.add(TableInfo.Index("index_game_plan_records_gameId", false, listOf("gameId"), listOf("ASC")))
                    val _infoGamePlanRecords = TableInfo("game_plan_records", _columnsGamePlanRecords, _foreignKeysGamePlanRecords, _indicesGamePlanRecords)
                    val _existingGamePlanRecords = read(connection, "game_plan_records")
                    if (!_infoGamePlanRecords.equals(_existingGamePlanRecords)) {
                        return RoomOpenDelegate.ValidationResult(
                            false,
                            """
                                |game_plan_records(com.selvivia.forcescore.appdatabase.gameplans.GamePlanRecordVO).
                                | Expected:
                                |""".trimMargin() + _infoGamePlanRecords + """
                                |
                                | Found:
                                |""".trimMargin() + _existingGamePlanRecords,
                        )
                    }
                    // Expected shape of games, twenty-nine columns: integer id key, required
                    // createdAt, status, played, outcome, detailsSchemaVersion and reportStatus,
                    // and every other column nullable.
                    val _columnsGames =
                        mutableMapOf<String, TableInfo.Column>()
                    _columnsGames.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGames.put("rosterFilePath", TableInfo.Column("rosterFilePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGames.put("rosterFileName", TableInfo.Column("rosterFileName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGames.put("gameSystem", TableInfo.Column("gameSystem", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGames.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGames.put("playedAt", TableInfo.Column("playedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    // Text defaults keep their single quotes, so the expected default here is the
                    // quoted word PLANNED, just as it appears in the CREATE statement.
                    _columnsGames.put("status", TableInfo.Column("status", "TEXT", true, 0, "'PLANNED'", TableInfo.CREATED_FROM_ENTITY))
                    // played expects the default text 0, while status above carries its own quoted
                    // default; both come from the same CREATE statement.
                    _columnsGames.put("played", TableInfo.Column("played", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
                    _columnsGames.put("outcome", TableInfo.Column("outcome", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGames.put("myScore", TableInfo.Column("myScore", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGames.put("opponentScore", TableInfo.Column("opponentScore", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGames.put("opponentName", TableInfo.Column("opponentName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGames.put("opponentFaction", TableInfo.Column("opponentFaction", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGames.put("opponentForceDisposition", TableInfo.Column("opponentForceDisposition", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGames.put("myForceDisposition", TableInfo.Column("myForceDisposition", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGames.put("myName", TableInfo.Column("myName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGames.put("opponentContactId", TableInfo.Column("opponentContactId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGames.put("opponentDiscordId", TableInfo.Column("opponentDiscordId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGames.put("missionName", TableInfo.Column("missionName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGames.put("pointsLimit", TableInfo.Column("pointsLimit", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGames.put("address", TableInfo.Column("address", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGames.put("notes", TableInfo.Column("notes", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGames.put("detailsJson", TableInfo.Column("detailsJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    // detailsSchemaVersion expects the default text 1, matching DEFAULT 1 in the
                    // CREATE statement for games.
                    _columnsGames.put("detailsSchemaVersion", TableInfo.Column("detailsSchemaVersion", "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY))
                    _columnsGames.put("reportId", TableInfo.Column("reportId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGames.put("reportedAt", TableInfo.Column("reportedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    // reportStatus expects the quoted default NONE, matching the CREATE statement.
                    _columnsGames.put("reportStatus", TableInfo.Column("reportStatus", "TEXT", true, 0, "'NONE'", TableInfo.CREATED_FROM_ENTITY))
                    _columnsGames.put("mySecondaryMode", TableInfo.Column("mySecondaryMode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGames.put("opponentSecondaryMode", TableInfo.Column("opponentSecondaryMode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    // games references no other table, so its foreign-key set stays empty; the
                    // child tables declare the links to it.
                    val _foreignKeysGames = mutableSetOf<TableInfo.ForeignKey>()
                    val _indicesGames = mutableSetOf<TableInfo.Index>()
                    // The rosterFileName index is the only index expected on games.
                    _indicesGames.add(TableInfo.Index("index_games_rosterFileName", false, listOf("rosterFileName"), listOf("ASC")))
                    val _infoGames = TableInfo("games", _columnsGames, _foreignKeysGames, _indicesGames)
                    val _existingGames =
                        read(connection, "games")
                    if (!_infoGames.equals(_existingGames)) {
                        return RoomOpenDelegate.ValidationResult(
                            false,
                            """
                                |games(com.selvivia.forcescore.appdatabase.games.GameVO).
                                | Expected:
                                |""".trimMargin() + _infoGames + """
                                |
                                | Found:
                                |""".trimMargin() + _existingGames,
                        )
                    }
                    // Expected shape of game_photos: integer id key, required gameId, imageData
                    // and createdAt, and nullable caption and tags.
                    val _columnsGamePhotos =
                        mutableMapOf<String, TableInfo.Column>()
                    _columnsGamePhotos.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGamePhotos.put("gameId", TableInfo.Column("gameId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    // imageData must be BLOB and not null, so a photo row cannot be stored without
                    // image bytes.
                    _columnsGamePhotos.put("imageData", TableInfo.Column("imageData", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGamePhotos.put("caption", TableInfo.Column("caption", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGamePhotos.put("tags", TableInfo.Column("tags", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGamePhotos.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    val _foreignKeysGamePhotos = mutableSetOf<TableInfo.ForeignKey>()
                    // The cascade foreign key to games must match the DDL, or the open fails at
                    // this table.
                    _foreignKeysGamePhotos.add(TableInfo.ForeignKey("games", "CASCADE", "NO ACTION", listOf("gameId"), listOf("id")))
                    val _indicesGamePhotos = mutableSetOf<TableInfo.Index>()
                    // The gameId index on game_photos is the only index expected on this table.
                    _indicesGamePhotos.add(TableInfo.Index("index_game_photos_gameId", false, listOf("gameId"), listOf("ASC")))
                    val _infoGamePhotos = TableInfo("game_photos", _columnsGamePhotos, _foreignKeysGamePhotos, _indicesGamePhotos)
                    val _existingGamePhotos =
                        read(connection, "game_photos")
                    if (!_infoGamePhotos.equals(_existingGamePhotos)) {
                        return RoomOpenDelegate.ValidationResult(
                            false,
                            """
                                |game_photos(com.selvivia.forcescore.appdatabase.games.GamePhotoVO).
                                | Expected:
                                |""".trimMargin() + _infoGamePhotos + """
                                |
                                | Found:
                                |""".trimMargin() + _existingGamePhotos,
                        )
                    }
                    // Expected shape of game_scoring_sessions: gameId key, three required JSON
                    // text columns, round, status, schema version and update time, and nullable
                    // current turn and phase.
                    val _columnsGameScoringSessions =
                        mutableMapOf<String, TableInfo.Column>()
                    // gameId is at key position 1 and is also the foreign-key column, which is
                    // what limits each game to one session row.
                    _columnsGameScoringSessions.put("gameId", TableInfo.Column("gameId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGameScoringSessions.put("configJson", TableInfo.Column("configJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGameScoringSessions.put("playersJson", TableInfo.Column("playersJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGameScoringSessions.put("playerStatesJson", TableInfo.Column("playerStatesJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGameScoringSessions.put("currentRound", TableInfo.Column("currentRound", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGameScoringSessions.put("currentTurn", TableInfo.Column("currentTurn", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGameScoringSessions.put("currentPhase", TableInfo.Column("currentPhase", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGameScoringSessions.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGameScoringSessions.put("schemaVersion", TableInfo.Column("schemaVersion", "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY))
                    _columnsGameScoringSessions.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    // Both JSON list columns expect the quoted default [] in this form, including
                    // the quotes.
                    _columnsGameScoringSessions.put("handChangesJson", TableInfo.Column("handChangesJson", "TEXT", true, 0, "'[]'", TableInfo.CREATED_FROM_ENTITY))
                    _columnsGameScoringSessions.put("redoOrderJson", TableInfo.Column("redoOrderJson", "TEXT", true, 0, "'[]'", TableInfo.CREATED_FROM_ENTITY))
                    val _foreignKeysGameScoringSessions = mutableSetOf<TableInfo.ForeignKey>()
                    // The cascade foreign key to games is the only constraint; no indexes are
                    // expected because the primary key already covers gameId.
                    _foreignKeysGameScoringSessions.add(TableInfo.ForeignKey("games", "CASCADE", "NO ACTION", listOf("gameId"), listOf("id")))
                    val _indicesGameScoringSessions = mutableSetOf<TableInfo.Index>()
                    val _infoGameScoringSessions = TableInfo("game_scoring_sessions", _columnsGameScoringSessions, _foreignKeysGameScoringSessions, _indicesGameScoringSessions)
                    val _existingGameScoringSessions = read(connection, "game_scoring_sessions")
                    if (!_infoGameScoringSessions.equals(_existingGameScoringSessions)) {
                        return RoomOpenDelegate.ValidationResult(
                            false,
                            """
                                |game_scoring_sessions(com.selvivia.forcescore.appdatabase.scoring.ScoringSessionVO).
                                | Expected:
                                |""".trimMargin() + _infoGameScoringSessions + """
                                |
                                | Found:
                                |""".trimMargin() + _existingGameScoringSessions,
                        )
                    }
                    // Expected shape of game_score_events: text id key, required game, player,
                    // category, points, timestamp and updatedAt, and nullable source, condition,
                    // round, turn, phase, description and deletedAt.
                    val _columnsGameScoreEvents =
                        mutableMapOf<String, TableInfo.Column>()
                    _columnsGameScoreEvents.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGameScoreEvents.put("gameId", TableInfo.Column("gameId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGameScoreEvents.put("playerId", TableInfo.Column("playerId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGameScoreEvents.put("categoryId", TableInfo.Column("categoryId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGameScoreEvents.put("points", TableInfo.Column("points", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGameScoreEvents.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGameScoreEvents.put("sourceId", TableInfo.Column("sourceId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGameScoreEvents.put("conditionId", TableInfo.Column("conditionId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGameScoreEvents.put("round", TableInfo.Column("round", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGameScoreEvents.put("turn", TableInfo.Column("turn", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGameScoreEvents.put("phase", TableInfo.Column("phase", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGameScoreEvents.put("description", TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGameScoreEvents.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    _columnsGameScoreEvents.put("deletedAt", TableInfo.Column("deletedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                    // redoable expects the default text 0, matching DEFAULT 0 in the CREATE
                    // statement.
                    _columnsGameScoreEvents.put("redoable", TableInfo.Column("redoable", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
                    val _foreignKeysGameScoreEvents = mutableSetOf<TableInfo.ForeignKey>()
                    // The cascade foreign key to games must match the DDL for this table to pass.
                    _foreignKeysGameScoreEvents.add(TableInfo.ForeignKey("games", "CASCADE", "NO ACTION", listOf("gameId"), listOf("id")))
                    val _indicesGameScoreEvents = mutableSetOf<TableInfo.Index>()
                    _indicesGameScoreEvents.add(TableInfo.Index("index_game_score_events_gameId", false, listOf("gameId"), listOf("ASC")))
                    // The composite index lists two columns and two sort orders, one per column,
                    // in the same order as the CREATE INDEX statement: gameId, then playerId.
                    _indicesGameScoreEvents.add(TableInfo.Index("index_game_score_events_gameId_playerId", false, listOf("gameId", "playerId"), listOf("ASC", "ASC")))
                    val _infoGameScoreEvents = TableInfo("game_score_events", _columnsGameScoreEvents, _foreignKeysGameScoreEvents, _indicesGameScoreEvents)
                    val _existingGameScoreEvents = read(connection, "game_score_events")
                    if (!_infoGameScoreEvents.equals(_existingGameScoreEvents)) {
                        return RoomOpenDelegate.ValidationResult(
                            false,
                            """
                                |game_score_events(com.selvivia.forcescore.appdatabase.scoring.ScoreEventVO).
                                | Expected:
                                |""".trimMargin() + _infoGameScoreEvents + """
                                |
                                | Found:
                                |""".trimMargin() + _existingGameScoreEvents,
                        )
                    }
                    // Reached only when all eleven tables matched; a null message signals that
                    // there is nothing to report.
                    return RoomOpenDelegate.ValidationResult(true, null)
                }
            }
        // Returns the delegate; creation, validation and the other callbacks run when the database
        // is opened, not when this method returns.
        return _openDelegate
    }

    /**
     * Builds the tracker that tells observers which tables changed. The shadow table map and the
     * view map are empty because no FTS tables and no views are declared; the eleven names must
     * equal the created tables, or writes to an unlisted table will not refresh observers.
     */
    override fun createInvalidationTracker(): InvalidationTracker {
        val _shadowTablesMap = mutableMapOf<String, String>()
        val _viewTables = mutableMapOf<String, Set<String>>()
        return InvalidationTracker(
            this,
            _shadowTablesMap,
            _viewTables,
            "roster_metas",
            "factions",
            "stratagems",
            "app_update_news",
            "alert_news",
            "pending_analytics_events",
            "game_plan_records",
            "games",
            "game_photos",
            "game_scoring_sessions",
            "game_score_events",
        )
    }

    /**
     * Maps each DAO interface to the converter classes its implementation reports, so Room can
     * check that every needed type converter has been supplied; the map has nine entries, one per
     * DAO field above.
     */
    override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
        val _typeConvertersMap = mutableMapOf<KClass<*>, List<KClass<*>>>()
        _typeConvertersMap.put(RosterMetaDAO::class, RosterMetaDAO_Impl.getRequiredConverters())
        _typeConvertersMap.put(FactionDao::class, FactionDao_Impl.getRequiredConverters())
        _typeConvertersMap.put(StratagemDao::class, StratagemDao_Impl.getRequiredConverters())
        _typeConvertersMap.put(NewsDao::class, NewsDao_Impl.getRequiredConverters())
        _typeConvertersMap.put(PendingAnalyticsEventDAO::class, PendingAnalyticsEventDAO_Impl.getRequiredConverters())
        _typeConvertersMap.put(GamePlanRecordDAO::class, GamePlanRecordDAO_Impl.getRequiredConverters())
        _typeConvertersMap.put(GameDAO::class, GameDAO_Impl.getRequiredConverters())
        _typeConvertersMap.put(GamePhotoDAO::class, GamePhotoDAO_Impl.getRequiredConverters())
        _typeConvertersMap.put(ScoringSessionDAO::class, ScoringSessionDAO_Impl.getRequiredConverters())
        return _typeConvertersMap
    }

    /**
     * Returns an empty set, so no auto-migration spec classes are required.
     */
    override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
        val _autoMigrationSpecsSet = mutableSetOf<KClass<out AutoMigrationSpec>>()
        return _autoMigrationSpecsSet
    }

    /**
     * Returns no automatic migrations; any move from an older schema version has to come from
     * migrations given to the Room builder.
     */
    override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
        val _autoMigrations = mutableListOf<Migration>()
        return _autoMigrations
    }

    /**
     * Each accessor returns its lazy field, so repeated calls on the same database object get the
     * same DAO instance.
     */
    override fun rosterMetaDAO(): RosterMetaDAO = _rosterMetaDAO

    /**
     * Returns the faction DAO built on first use with this database.
     */
    override fun factionDao(): FactionDao = _factionDao

    /**
     * Returns the stratagem DAO, sharing this database with the faction DAO whose table it
     * references.
     */
    override fun stratagemDao(): StratagemDao = _stratagemDao

    /**
     * One news DAO serves both app_update_news and alert_news, the two news tables created above.
     */
    override fun newsDao(): NewsDao = _newsDao

    /**
     * Returns the DAO over the pending analytics event queue table.
     */
    override fun pendingAnalyticsEventDAO(): PendingAnalyticsEventDAO = _pendingAnalyticsEventDAO

    /**
     * Returns the DAO over game plan records, whose rows depend on games through the cascade key.
     */
    override fun gamePlanRecordDAO(): GamePlanRecordDAO = _gamePlanRecordDAO

    /**
     * Returns the DAO over games, the parent table whose deletes cascade to plans, photos,
     * sessions and score events.
     */
    override fun gameDAO(): GameDAO = _gameDAO

    /**
     * Returns the DAO over game photos, the table that stores images inline as BLOB.
     */
    override fun gamePhotoDAO(): GamePhotoDAO = _gamePhotoDAO

    /**
     * Returns the scoring session DAO; it is the last of the nine lazy DAOs, each created at most
     * once per database object.
     */
    override fun scoringSessionDAO(): ScoringSessionDAO = _scoringSessionDAO
}
