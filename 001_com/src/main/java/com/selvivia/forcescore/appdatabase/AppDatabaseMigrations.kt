/*
 * Holds the chain of Room schema migrations that moves an on-device SQLite database from version 2
 * up to version 30, one version per step. Each Migration object runs raw SQL on the
 * SQLiteConnection it is given. A step either adds columns with ALTER TABLE, creates tables and
 * indices, or rebuilds a table by creating a copy, moving the rows across, dropping the old table
 * and renaming the copy. Later steps read columns that earlier steps added, so a database upgraded
 * across several versions needs every step in between to have run in version order. allMigrations
 * gathers every step into one array.
 */
package com.selvivia.forcescore.appdatabase

import androidx.room.migration.Migration
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

/**
 * Room compares the tables a migration leaves behind with the schema its entities expect. Column
 * names, types, nullability, defaults and index names written here must therefore match those
 * entities for the upgraded database to open.
 */
object AppDatabaseMigrations {

    // Migration from version 2 to 3: Add cost column
    val MIGRATION_2_3 = object : Migration(2, 3) {
        override fun migrate(connection: SQLiteConnection) {
            // No default is given, so every existing roster_metas row gets NULL for cost. SQLite
            // lets ADD COLUMN skip the default only for a column that may hold NULL.
            connection.execSQL("ALTER TABLE roster_metas ADD COLUMN cost TEXT")
        }
    }

    // Migration from version 3 to 4: Add stratagem tables
    val MIGRATION_3_4 = object : Migration(3, 4) {
        // The foreign key is on mappedFactionId only. Deleting a factions row deletes the
        // stratagems whose mappedFactionId matches it, rows with NULL there are tied to no
        // faction, and factionId carries no constraint at all.
        override fun migrate(connection: SQLiteConnection) {
            // Create factions table
            connection.execSQL("""
                CREATE TABLE IF NOT EXISTS factions (
                    id TEXT PRIMARY KEY NOT NULL,
                    name TEXT NOT NULL,
                    link TEXT NOT NULL,
                    stratagemPrefixes TEXT NOT NULL,
                    lastUpdated INTEGER NOT NULL,
                    version TEXT
                )
            """)

            // Create stratagems table
            connection.execSQL("""
                CREATE TABLE IF NOT EXISTS stratagems (
                    id TEXT PRIMARY KEY NOT NULL,
                    factionId TEXT NOT NULL,
                    factionPrefix TEXT NOT NULL,
                    mappedFactionId TEXT,
                    name TEXT NOT NULL,
                    type TEXT NOT NULL,
                    cpCost INTEGER NOT NULL,
                    legend TEXT NOT NULL,
                    turn TEXT NOT NULL,
                    phase TEXT NOT NULL,
                    detachment TEXT,
                    descriptionHtml TEXT NOT NULL,
                    descriptionPlain TEXT NOT NULL,
                    whenText TEXT,
                    targetText TEXT,
                    effectText TEXT,
                    restrictionsText TEXT,
                    lastUpdated INTEGER NOT NULL,
                    version TEXT,
                    searchText TEXT NOT NULL,
                    FOREIGN KEY(mappedFactionId) REFERENCES factions(id) ON DELETE CASCADE
                )
            """)

            // Create indices
            connection.execSQL("CREATE INDEX IF NOT EXISTS index_stratagems_mappedFactionId ON stratagems(mappedFactionId)")
            // These single-column indices let lookups and sorts by factionPrefix, phase, type or
            // cpCost avoid a full table scan. The mappedFactionId index above also lets a cascade
            // delete from factions find child rows without scanning stratagems.
            connection.execSQL("CREATE INDEX IF NOT EXISTS index_stratagems_factionPrefix ON stratagems(factionPrefix)")
            connection.execSQL("CREATE INDEX IF NOT EXISTS index_stratagems_phase ON stratagems(phase)")
            connection.execSQL("CREATE INDEX IF NOT EXISTS index_stratagems_type ON stratagems(type)")
            connection.execSQL("CREATE INDEX IF NOT EXISTS index_stratagems_cpCost ON stratagems(cpCost)")
        }
    }

    // Migration from version 4 to 5: Add unit thumbnails table
    val MIGRATION_4_5 = object : Migration(4, 5) {
        // The very next step drops this table again, so a database moving from 4 through 6 creates
        // it, removes it, and ends with no unit_thumbnails. The unique index allows one row per
        // pair of normalizedName and gameSystemId, and an insert that repeats a pair fails unless
        // the statement resolves the conflict.
        override fun migrate(connection: SQLiteConnection) {
            // Create unit_thumbnails table
            connection.execSQL("""
                CREATE TABLE IF NOT EXISTS unit_thumbnails (
                    id TEXT PRIMARY KEY NOT NULL,
                    unitName TEXT NOT NULL,
                    normalizedName TEXT NOT NULL,
                    gameSystemId TEXT NOT NULL,
                    sourceUrl TEXT,
                    thumbnailData BLOB,
                    lastUpdated INTEGER NOT NULL,
                    searchQuery TEXT,
                    status TEXT NOT NULL
                )
            """)

            // Create indices
            connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_unit_thumbnails_normalizedName_gameSystemId ON unit_thumbnails(normalizedName, gameSystemId)")
        }
    }

    // Migration from version 5 to 6: Drop unit thumbnails table
    val MIGRATION_5_6 = object : Migration(5, 6) {
        // IF EXISTS lets this step succeed whether or not the table was ever created, and dropping
        // the table also removes its unique index.
        override fun migrate(connection: SQLiteConnection) {
            // Drop unit_thumbnails table
            connection.execSQL("DROP TABLE IF EXISTS unit_thumbnails")
        }
    }

    // Migration from version 6 to 7: Add app update news and alert news tables
    val MIGRATION_6_7 = object : Migration(6, 7) {
        // is_read defaults to 0 in both tables, so a row inserted without that column has is_read
        // 0 and still meets NOT NULL. The date indices and the alert_id index serve lookups and
        // ordering by those columns.
        override fun migrate(connection: SQLiteConnection) {
            // Create app_update_news table
            connection.execSQL("""
                CREATE TABLE IF NOT EXISTS app_update_news (
                    id TEXT PRIMARY KEY NOT NULL,
                    title TEXT NOT NULL,
                    date INTEGER NOT NULL,
                    version TEXT NOT NULL,
                    changes TEXT NOT NULL,
                    platform_changes TEXT NOT NULL,
                    is_read INTEGER NOT NULL DEFAULT 0,
                    cached_at INTEGER NOT NULL
                )
            """)

            // Create alert_news table
            connection.execSQL("""
                CREATE TABLE IF NOT EXISTS alert_news (
                    id TEXT PRIMARY KEY NOT NULL,
                    title TEXT NOT NULL,
                    date INTEGER NOT NULL,
                    alert_id TEXT NOT NULL,
                    alert_name TEXT NOT NULL,
                    source_url TEXT NOT NULL,
                    preview_image_url TEXT,
                    snippet TEXT,
                    group_name TEXT,
                    is_read INTEGER NOT NULL DEFAULT 0,
                    cached_at INTEGER NOT NULL
                )
            """)

            // Create indices
            connection.execSQL("CREATE INDEX IF NOT EXISTS index_app_update_news_date ON app_update_news(date)")
            connection.execSQL("CREATE INDEX IF NOT EXISTS index_alert_news_date ON alert_news(date)")
            connection.execSQL("CREATE INDEX IF NOT EXISTS index_alert_news_alert_id ON alert_news(alert_id)")
        }
    }

    // Migration from version 7 to 8: Add thumbnail_url and steam_game_url to alert_news
    val MIGRATION_7_8 = object : Migration(7, 8) {
        // ADD COLUMN raises an error when the column already exists. Each statement has its own
        // try, so an error on thumbnail_url does not stop steam_game_url from being tried. Both
        // columns are nullable, so existing alert rows hold NULL in them.
        override fun migrate(connection: SQLiteConnection) {
            // Add the new thumbnail_url column
            try {
                // Any exception here is discarded and the step carries on to the next column.
                connection.execSQL("ALTER TABLE alert_news ADD COLUMN thumbnail_url TEXT")
            } catch (e: Exception) {
                // Column might already exist
            }

            // Add the steam_game_url column
            try {
                connection.execSQL("ALTER TABLE alert_news ADD COLUMN steam_game_url TEXT")
            } catch (e: Exception) {
                // Column might already exist
            }
        }
    }

    // Migration from version 8 to 9: Rebuild news tables and their indices
    val MIGRATION_8_9 = object : Migration(8, 9) {
        // SQLite's ALTER TABLE cannot rewrite an existing column's definition, so both news tables
        // are rebuilt. A _new table gets exactly the layout written here, every row is copied into
        // it, the old table is dropped, and the copy is renamed into its place.
        override fun migrate(connection: SQLiteConnection) {
            // 1. CLEANUP: Drop indices so we don't hit "index already exists" errors later
            try { connection.execSQL("DROP INDEX IF EXISTS index_app_update_news_date") } catch (e: Exception) {}

            // 2. APP UPDATE NEWS: Create new table and copy rows
            connection.execSQL("""
                CREATE TABLE IF NOT EXISTS app_update_news_new (
                    id TEXT PRIMARY KEY NOT NULL,
                    title TEXT NOT NULL,
                    date INTEGER NOT NULL,
                    version TEXT NOT NULL,
                    changes TEXT NOT NULL,
                    platform_changes TEXT NOT NULL,
                    is_read INTEGER NOT NULL DEFAULT 0,
                    cached_at INTEGER NOT NULL
                )
            """)
            // INSERT ... SELECT pairs columns by position, so both lists must name the same
            // columns in the same order. If any copied row breaks a NOT NULL in the new table, the
            // whole statement fails.
            connection.execSQL("""
                INSERT INTO app_update_news_new (id, title, date, version, changes, platform_changes, is_read, cached_at)
                SELECT id, title, date, version, changes, platform_changes, is_read, cached_at FROM app_update_news
            """)
            // Dropping the old table also drops every index still attached to it. RENAME then puts
            // the copied rows under the old name, but the copy has no indices yet.
            connection.execSQL("DROP TABLE IF EXISTS app_update_news")
            // The rename succeeds only because the drop just above freed the name app_update_news.
            connection.execSQL("ALTER TABLE app_update_news_new RENAME TO app_update_news")

            // Sync Indices for AppUpdate
            try { connection.execSQL("DROP INDEX IF EXISTS index_app_update_news_date") } catch (e: Exception) {}
            // Each index statement is wrapped on its own and its error is thrown away, so this
            // step finishes even if one of them fails.
            try { connection.execSQL("CREATE INDEX IF NOT EXISTS index_app_update_news_date ON app_update_news(date)") } catch (e: Exception) {}

            // 3. CLEANUP: Alert News Indices
            try { connection.execSQL("DROP INDEX IF EXISTS index_alert_news_date") } catch (e: Exception) {}
            // These drops run before alert_news is rebuilt, the same way the date index was
            // dropped before app_update_news was rebuilt.
            try { connection.execSQL("DROP INDEX IF EXISTS index_alert_news_alert_id") } catch (e: Exception) {}

            // 4. ALERT NEWS: Create new table and copy rows
            connection.execSQL("""
                CREATE TABLE IF NOT EXISTS alert_news_new (
                    id TEXT PRIMARY KEY NOT NULL,
                    title TEXT NOT NULL,
                    date INTEGER NOT NULL,
                    alert_id TEXT NOT NULL,
                    alert_name TEXT NOT NULL,
                    source_url TEXT NOT NULL,
                    preview_image_url TEXT,
                    thumbnail_url TEXT,
                    snippet TEXT,
                    group_name TEXT,
                    steam_game_url TEXT,
                    is_read INTEGER NOT NULL DEFAULT 0,
                    cached_at INTEGER NOT NULL
                )
            """)
            // This SELECT reads thumbnail_url and steam_game_url, which exist only once the 7 to 8
            // step has run. For example, an alert cached before that step has NULL in both, and
            // the copy keeps NULL.
            connection.execSQL("""
                INSERT INTO alert_news_new (id, title, date, alert_id, alert_name, source_url, preview_image_url, thumbnail_url, snippet, group_name, steam_game_url, is_read, cached_at)
                SELECT id, title, date, alert_id, alert_name, source_url, preview_image_url, thumbnail_url, snippet, group_name, steam_game_url, is_read, cached_at FROM alert_news
            """)
            // The drop takes the old alert_news indices with it, so the renamed copy has none
            // until the CREATE INDEX statements below.
            connection.execSQL("DROP TABLE IF EXISTS alert_news")
            connection.execSQL("ALTER TABLE alert_news_new RENAME TO alert_news")

            // Sync Indices for AlertNews; failures here are ignored
            try { connection.execSQL("DROP INDEX IF EXISTS index_alert_news_date") } catch (e: Exception) {}
            // By this point the drops usually find nothing, because DROP TABLE already removed
            // both indices. IF EXISTS makes them succeed either way.
            try { connection.execSQL("DROP INDEX IF EXISTS index_alert_news_alert_id") } catch (e: Exception) {}
            // The two CREATE INDEX statements give the rebuilt alert_news its date and alert_id
            // indices back, under the same names.
            try { connection.execSQL("CREATE INDEX IF NOT EXISTS index_alert_news_date ON alert_news(date)") } catch (e: Exception) {}
            try { connection.execSQL("CREATE INDEX IF NOT EXISTS index_alert_news_alert_id ON alert_news(alert_id)") } catch (e: Exception) {}
        }
    }
    // Migration from version 9 to 10: Recreate news indices
    val MIGRATION_9_10 = object : Migration(9, 10) {
        // The drops are wrapped, so their errors are ignored. The three CREATE INDEX statements
        // are not wrapped, so an error while creating an index, for instance because
        // app_update_news or alert_news is missing, aborts this step.
        override fun migrate(connection: SQLiteConnection) {
            // Drop news indices
            try { connection.execSQL("DROP INDEX IF EXISTS index_app_update_news_date") } catch (e: Exception) {}
            try { connection.execSQL("DROP INDEX IF EXISTS index_alert_news_date") } catch (e: Exception) {}
            try { connection.execSQL("DROP INDEX IF EXISTS index_alert_news_alert_id") } catch (e: Exception) {}

            // Recreate them
            connection.execSQL("CREATE INDEX IF NOT EXISTS index_app_update_news_date ON app_update_news(date)")
            connection.execSQL("CREATE INDEX IF NOT EXISTS index_alert_news_date ON alert_news(date)")
            connection.execSQL("CREATE INDEX IF NOT EXISTS index_alert_news_alert_id ON alert_news(alert_id)")
        }
    }

    // Migration from version 10 to 11: Add notes column to roster_metas
    val MIGRATION_10_11 = object : Migration(10, 11) {
        override fun migrate(connection: SQLiteConnection) {
            // The column is nullable with no default, so every existing roster gets NULL for
            // notes.
            connection.execSQL("ALTER TABLE roster_metas ADD COLUMN notes TEXT")
        }
    }

    // Migration from version 11 to 12: Add syncedRosterId column to roster_metas
    val MIGRATION_11_12 = object : Migration(11, 12) {
        override fun migrate(connection: SQLiteConnection) {
            // Nullable with no default, so existing rosters start with syncedRosterId NULL.
            connection.execSQL("ALTER TABLE roster_metas ADD COLUMN syncedRosterId TEXT")
        }
    }

    // Migration from version 12 to 13: Add syncPushFailed flag to roster_metas
    val MIGRATION_12_13 = object : Migration(12, 13) {
        override fun migrate(connection: SQLiteConnection) {
            // SQLite accepts ADD COLUMN with NOT NULL only when a non-null default is given. Every
            // existing roster_metas row therefore gets syncPushFailed 0.
            connection.execSQL("ALTER TABLE roster_metas ADD COLUMN syncPushFailed INTEGER NOT NULL DEFAULT 0")
        }
    }

    // Migration from version 13 to 14: Add syncedUpdatedAt column to roster_metas
    val MIGRATION_13_14 = object : Migration(13, 14) {
        override fun migrate(connection: SQLiteConnection) {
            // Nullable, so existing rosters hold NULL in syncedUpdatedAt until a value is written.
            connection.execSQL("ALTER TABLE roster_metas ADD COLUMN syncedUpdatedAt TEXT")
        }
    }

    // Migration from version 14 to 15: Add pending_analytics_events table
    val MIGRATION_14_15 = object : Migration(14, 15) {
        override fun migrate(connection: SQLiteConnection) {
            // AUTOINCREMENT makes SQLite hand out ids larger than any id the table has ever used,
            // so the ids of deleted events are never reused. Only name, platform, occurredAt and
            // queuedAt must be set on insert.
            connection.execSQL("""
                CREATE TABLE IF NOT EXISTS pending_analytics_events (
                    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    name TEXT NOT NULL,
                    paramsJson TEXT,
                    deviceId TEXT,
                    platform TEXT NOT NULL,
                    appVersion TEXT,
                    occurredAt INTEGER NOT NULL,
                    queuedAt INTEGER NOT NULL
                )
            """)
            // The index lets queries that filter or order events by queuedAt avoid a full table
            // scan.
            connection.execSQL("CREATE INDEX IF NOT EXISTS index_pending_analytics_events_queuedAt ON pending_analytics_events(queuedAt)")
        }
    }

    // Migration from version 15 to 16: Add name column to roster_metas
    val MIGRATION_15_16 = object : Migration(15, 16) {
        override fun migrate(connection: SQLiteConnection) {
            // Nullable with no default, so existing rosters get NULL for name.
            connection.execSQL("ALTER TABLE roster_metas ADD COLUMN name TEXT")
        }
    }

    /**
     * games is created before the two tables whose gameId columns reference games(id). At this
     * version a plan record may have no game, and deleting a game sets the plan's gameId to NULL.
     * Deleting a game deletes its photos through ON DELETE CASCADE.
     */
    val MIGRATION_16_17 = object : Migration(16, 17) {
        override fun migrate(connection: SQLiteConnection) {
            // Only createdAt and outcome must be set when a game is inserted. detailsSchemaVersion
            // falls back to 1 when an insert leaves it out.
            connection.execSQL("""
                CREATE TABLE IF NOT EXISTS games (
                    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    rosterFilePath TEXT,
                    rosterFileName TEXT,
                    gameSystem TEXT,
                    createdAt INTEGER NOT NULL,
                    playedAt INTEGER,
                    outcome TEXT NOT NULL,
                    myScore INTEGER,
                    opponentScore INTEGER,
                    opponentName TEXT,
                    opponentFaction TEXT,
                    opponentContactId TEXT,
                    opponentDiscordId TEXT,
                    missionName TEXT,
                    pointsLimit INTEGER,
                    address TEXT,
                    notes TEXT,
                    detailsJson TEXT,
                    detailsSchemaVersion INTEGER NOT NULL DEFAULT 1
                )
            """)
            // This index serves lookups of games by rosterFileName.
            connection.execSQL("CREATE INDEX IF NOT EXISTS index_games_rosterFileName ON games(rosterFileName)")

            // planSchemaVersion falls back to 1 when an insert leaves it out. gameId is nullable
            // at this version, which the 19 to 20 rebuild later changes.
            connection.execSQL("""
                CREATE TABLE IF NOT EXISTS game_plan_records (
                    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    rosterFilePath TEXT NOT NULL,
                    rosterFileName TEXT NOT NULL,
                    createdAt INTEGER NOT NULL,
                    gameSystem TEXT NOT NULL,
                    armyFaction TEXT NOT NULL,
                    detachment TEXT,
                    missionName TEXT NOT NULL,
                    deploymentMapName TEXT,
                    enemyArmy TEXT NOT NULL,
                    pointsLimit INTEGER NOT NULL,
                    model TEXT,
                    planJson TEXT NOT NULL,
                    rawResponse TEXT NOT NULL,
                    planSchemaVersion INTEGER NOT NULL DEFAULT 1,
                    rosterFingerprint TEXT,
                    rosterLastModified INTEGER,
                    gameId INTEGER,
                    FOREIGN KEY(gameId) REFERENCES games(id) ON UPDATE NO ACTION ON DELETE SET NULL
                )
            """)
            connection.execSQL("CREATE INDEX IF NOT EXISTS index_game_plan_records_rosterFileName ON game_plan_records(rosterFileName)")
            connection.execSQL("CREATE INDEX IF NOT EXISTS index_game_plan_records_createdAt ON game_plan_records(createdAt)")
            // The gameId index lets the SET NULL action on deleting a game find matching plan
            // records without a full scan.
            connection.execSQL("CREATE INDEX IF NOT EXISTS index_game_plan_records_gameId ON game_plan_records(gameId)")

            // imageData is NOT NULL, so every photo row must carry its image bytes inline, and
            // each photo must name a game.
            connection.execSQL("""
                CREATE TABLE IF NOT EXISTS game_photos (
                    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    gameId INTEGER NOT NULL,
                    imageData BLOB NOT NULL,
                    caption TEXT,
                    createdAt INTEGER NOT NULL,
                    FOREIGN KEY(gameId) REFERENCES games(id) ON UPDATE NO ACTION ON DELETE CASCADE
                )
            """)
            // This index serves lookups of photos by game and lets the cascade delete find a
            // game's photos without a full scan.
            connection.execSQL("CREATE INDEX IF NOT EXISTS index_game_photos_gameId ON game_photos(gameId)")
        }
    }

    val MIGRATION_17_18 = object : Migration(17, 18) {
        override fun migrate(connection: SQLiteConnection) {
            // The ADD COLUMN must run before the UPDATE below, which writes to played. NOT NULL
            // DEFAULT 0 fills every existing game with 0, and the UPDATE leaves that 0 in place
            // wherever playedAt is NULL.
            connection.execSQL("ALTER TABLE games ADD COLUMN played INTEGER NOT NULL DEFAULT 0")
            // Infer played=1 for existing games that have a playedAt date set
            connection.execSQL("UPDATE games SET played = 1 WHERE playedAt IS NOT NULL")
        }
    }

    val MIGRATION_18_19 = object : Migration(18, 19) {
        override fun migrate(connection: SQLiteConnection) {
            // This step depends on the played column added by the 17 to 18 step. For example, a
            // game with played 1 ends with status PLAYED, while one with played 0 keeps the
            // default PLANNED.
            connection.execSQL("ALTER TABLE games ADD COLUMN status TEXT NOT NULL DEFAULT 'PLANNED'")
            // Migrate existing rows: played=1 means the game was played, otherwise it's still planned
            connection.execSQL("UPDATE games SET status = 'PLAYED' WHERE played = 1")
        }
    }

	val MIGRATION_19_20 = object : Migration(19, 20) {
		// ALTER TABLE cannot make gameId NOT NULL or change its delete action, so the table is
		// rebuilt. For example, plan records with gameId 5, NULL and 7 leave two rows in the copy.
		// Those two rows keep their ids, because id is copied across explicitly.
		override fun migrate(connection: SQLiteConnection) {
			// Recreate table with gameId as non-nullable and CASCADE on delete,
			// leaving out rows whose gameId is null
			connection.execSQL("CREATE TABLE IF NOT EXISTS `game_plan_records_new` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `rosterFilePath` TEXT NOT NULL, `rosterFileName` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `gameSystem` TEXT NOT NULL, `armyFaction` TEXT NOT NULL, `detachment` TEXT, `missionName` TEXT NOT NULL, `deploymentMapName` TEXT, `enemyArmy` TEXT NOT NULL, `pointsLimit` INTEGER NOT NULL, `model` TEXT, `planJson` TEXT NOT NULL, `rawResponse` TEXT NOT NULL, `planSchemaVersion` INTEGER NOT NULL DEFAULT 1, `rosterFingerprint` TEXT, `rosterLastModified` INTEGER, `gameId` INTEGER NOT NULL, FOREIGN KEY(`gameId`) REFERENCES `games`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
			// The WHERE clause is what lets this insert satisfy the new NOT NULL on gameId.
			// Without it, the first row whose gameId is NULL would fail the whole statement.
			connection.execSQL("INSERT INTO game_plan_records_new (`id`, `rosterFilePath`, `rosterFileName`, `createdAt`, `gameSystem`, `armyFaction`, `detachment`, `missionName`, `deploymentMapName`, `enemyArmy`, `pointsLimit`, `model`, `planJson`, `rawResponse`, `planSchemaVersion`, `rosterFingerprint`, `rosterLastModified`, `gameId`) SELECT `id`, `rosterFilePath`, `rosterFileName`, `createdAt`, `gameSystem`, `armyFaction`, `detachment`, `missionName`, `deploymentMapName`, `enemyArmy`, `pointsLimit`, `model`, `planJson`, `rawResponse`, `planSchemaVersion`, `rosterFingerprint`, `rosterLastModified`, `gameId` FROM game_plan_records WHERE gameId IS NOT NULL")
			// There is no IF EXISTS here, so this step fails if game_plan_records is missing. The
			// drop also removes the table's old indices.
			connection.execSQL("DROP TABLE game_plan_records")
			connection.execSQL("ALTER TABLE game_plan_records_new RENAME TO game_plan_records")
			// The renamed copy has no indices yet, so all three are created again under the names
			// they had before.
			connection.execSQL("CREATE INDEX IF NOT EXISTS `index_game_plan_records_rosterFileName` ON `game_plan_records` (`rosterFileName`)")
			connection.execSQL("CREATE INDEX IF NOT EXISTS `index_game_plan_records_createdAt` ON `game_plan_records` (`createdAt`)")
			connection.execSQL("CREATE INDEX IF NOT EXISTS `index_game_plan_records_gameId` ON `game_plan_records` (`gameId`)")
		}
	}

	// Live scoring sessions and score event tables.
	val MIGRATION_20_21 = object : Migration(20, 21) {
		override fun migrate(connection: SQLiteConnection) {
			// gameId is the primary key, so a game has at most one scoring session. Deleting a
			// game removes its session through the cascade.
			connection.execSQL("CREATE TABLE IF NOT EXISTS `game_scoring_sessions` (`gameId` INTEGER NOT NULL, `configJson` TEXT NOT NULL, `playersJson` TEXT NOT NULL, `playerStatesJson` TEXT NOT NULL, `currentRound` INTEGER NOT NULL, `currentTurn` INTEGER, `currentPhase` TEXT, `status` TEXT NOT NULL, `schemaVersion` INTEGER NOT NULL DEFAULT 1, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`gameId`), FOREIGN KEY(`gameId`) REFERENCES `games`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
			// Score events are keyed by a text id, and several events can belong to one game.
			// deletedAt is nullable and redoable falls back to 0, and deleting a game removes all
			// of its events.
			connection.execSQL("CREATE TABLE IF NOT EXISTS `game_score_events` (`id` TEXT NOT NULL, `gameId` INTEGER NOT NULL, `playerId` TEXT NOT NULL, `categoryId` TEXT NOT NULL, `points` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `sourceId` TEXT, `conditionId` TEXT, `round` INTEGER, `turn` INTEGER, `phase` TEXT, `description` TEXT, `updatedAt` INTEGER NOT NULL, `deletedAt` INTEGER, `redoable` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`), FOREIGN KEY(`gameId`) REFERENCES `games`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
			connection.execSQL("CREATE INDEX IF NOT EXISTS `index_game_score_events_gameId` ON `game_score_events` (`gameId`)")
			// This two-column index serves queries that filter by game and player together. The
			// single-column index above serves queries by game alone.
			connection.execSQL("CREATE INDEX IF NOT EXISTS `index_game_score_events_gameId_playerId` ON `game_score_events` (`gameId`, `playerId`)")
		}
	}

	val MIGRATION_21_22 = object : Migration(21, 22) {
		override fun migrate(connection: SQLiteConnection) {
			// Nullable with no default, so existing games get NULL for opponentForceDisposition.
			connection.execSQL("ALTER TABLE games ADD COLUMN opponentForceDisposition TEXT")
		}
	}

	val MIGRATION_22_23 = object : Migration(22, 23) {
		override fun migrate(connection: SQLiteConnection) {
			// Nullable, so existing games get NULL for myForceDisposition.
			connection.execSQL("ALTER TABLE games ADD COLUMN myForceDisposition TEXT")
		}
	}

	// Adds report columns to games; games already played are marked SUPPRESSED.
	val MIGRATION_23_24 = object : Migration(23, 24) {
		// The three ADD COLUMNs run before the UPDATE, which writes reportStatus and reads status
		// and played. Existing games get NULL for reportId and reportedAt and NONE for
		// reportStatus, until the UPDATE below changes it.
		override fun migrate(connection: SQLiteConnection) {
			connection.execSQL("ALTER TABLE games ADD COLUMN reportId TEXT")
			connection.execSQL("ALTER TABLE games ADD COLUMN reportedAt INTEGER")
			connection.execSQL("ALTER TABLE games ADD COLUMN reportStatus TEXT NOT NULL DEFAULT 'NONE'")
			// For example, a game with status PLAYED, or with played 1, becomes SUPPRESSED. A game
			// with status PLANNED and played 0 stays NONE.
			connection.execSQL("UPDATE games SET reportStatus = 'SUPPRESSED' WHERE status = 'PLAYED' OR played = 1")
		}
	}

	// Adds a tags column to game_photos.
	val MIGRATION_24_25 = object : Migration(24, 25) {
		override fun migrate(connection: SQLiteConnection) {
			// Nullable, so existing photos get NULL for tags.
			connection.execSQL("ALTER TABLE game_photos ADD COLUMN tags TEXT")
		}
	}

	val MIGRATION_25_26 = object : Migration(25, 26) {
		override fun migrate(connection: SQLiteConnection) {
			// Nullable, so existing games get NULL for myName.
			connection.execSQL("ALTER TABLE games ADD COLUMN myName TEXT")
		}
	}

	val MIGRATION_26_27 = object : Migration(26, 27) {
		override fun migrate(connection: SQLiteConnection) {
			// The default '[]' fills both columns in every existing session. It also fills them
			// for any insert that leaves them out, which keeps NOT NULL satisfied.
			connection.execSQL("ALTER TABLE game_scoring_sessions ADD COLUMN handChangesJson TEXT NOT NULL DEFAULT '[]'")
			connection.execSQL("ALTER TABLE game_scoring_sessions ADD COLUMN redoOrderJson TEXT NOT NULL DEFAULT '[]'")
		}
	}

	val MIGRATION_27_28 = object : Migration(27, 28) {
		override fun migrate(connection: SQLiteConnection) {
			// The copy declares the two JSON columns inline, with the same types and defaults the
			// 26 to 27 step gave them. It keeps gameId as both the primary key and a cascading
			// foreign key to games.
			connection.execSQL("CREATE TABLE game_scoring_sessions_new (`gameId` INTEGER NOT NULL, `configJson` TEXT NOT NULL, `playersJson` TEXT NOT NULL, `playerStatesJson` TEXT NOT NULL, `currentRound` INTEGER NOT NULL, `currentTurn` INTEGER, `currentPhase` TEXT, `status` TEXT NOT NULL, `schemaVersion` INTEGER NOT NULL DEFAULT 1, `updatedAt` INTEGER NOT NULL, `handChangesJson` TEXT NOT NULL DEFAULT '[]', `redoOrderJson` TEXT NOT NULL DEFAULT '[]', PRIMARY KEY(`gameId`), FOREIGN KEY(`gameId`) REFERENCES `games`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE)")
			// The two JSON columns are copied as well, so every session carried over keeps its
			// handChangesJson and redoOrderJson values.
			connection.execSQL("INSERT INTO game_scoring_sessions_new (gameId, configJson, playersJson, playerStatesJson, currentRound, currentTurn, currentPhase, status, schemaVersion, updatedAt, handChangesJson, redoOrderJson) SELECT gameId, configJson, playersJson, playerStatesJson, currentRound, currentTurn, currentPhase, status, schemaVersion, updatedAt, handChangesJson, redoOrderJson FROM game_scoring_sessions")
			// The drop has to come before the rename, because ALTER TABLE RENAME fails while the
			// name game_scoring_sessions is still taken.
			connection.execSQL("DROP TABLE game_scoring_sessions")
			connection.execSQL("ALTER TABLE game_scoring_sessions_new RENAME TO game_scoring_sessions")
		}
	}

	// Adds nullable secondary mission mode columns to games.
	val MIGRATION_28_29 = object : Migration(28, 29) {
		override fun migrate(connection: SQLiteConnection) {
			// Both columns are nullable with no default, so every existing game gets NULL in both.
			connection.execSQL("ALTER TABLE games ADD COLUMN mySecondaryMode TEXT")
			connection.execSQL("ALTER TABLE games ADD COLUMN opponentSecondaryMode TEXT")
		}
	}

	// Adds a nullable environment column to pending_analytics_events.
	val MIGRATION_29_30 = object : Migration(29, 30) {
		override fun migrate(connection: SQLiteConnection) {
			// Nullable, so events already queued get NULL for environment.
			connection.execSQL("ALTER TABLE pending_analytics_events ADD COLUMN environment TEXT")
		}
	}

    /**
     * Each entry starts at the version where the one before it ends, so the array covers 2 to 30
     * without gaps. Room chains the steps to upgrade from any version in that range. For example,
     * a version 25 database runs the 25 to 26 step and then each step up to 29 to 30.
     */
    val allMigrations = arrayOf(
        MIGRATION_2_3,
        MIGRATION_3_4,
        MIGRATION_4_5,
        MIGRATION_5_6,
        MIGRATION_6_7,
        MIGRATION_7_8,
        MIGRATION_8_9,
        MIGRATION_9_10,
        MIGRATION_10_11,
        MIGRATION_11_12,
        MIGRATION_12_13,
        MIGRATION_13_14,
        MIGRATION_14_15,
        MIGRATION_15_16,
        MIGRATION_16_17,
        MIGRATION_17_18,
        MIGRATION_18_19,
        MIGRATION_19_20,
        MIGRATION_20_21,
        MIGRATION_21_22,
        MIGRATION_22_23,
        MIGRATION_23_24,
        MIGRATION_24_25,
        MIGRATION_25_26,
        MIGRATION_26_27,
        MIGRATION_27_28,
        MIGRATION_28_29,
        MIGRATION_29_30,
    )
}
