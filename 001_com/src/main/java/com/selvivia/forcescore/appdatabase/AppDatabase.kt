/*
 * Declares the Room database schema: eleven entity tables at version 30, plus nine abstract DAO
 * getters that callers use to reach the tables. Room generates the implementation.
 * AppDatabaseHolder builds the single instance through getAppDatabaseBuilder, which names the file
 * after DATABASE_NAME.
 */
package com.selvivia.forcescore.appdatabase

import androidx.room.ConstructedBy
import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.selvivia.forcescore.appdatabase.gameplans.GamePlanRecordDAO
import com.selvivia.forcescore.appdatabase.gameplans.GamePlanRecordVO
import com.selvivia.forcescore.appdatabase.games.GameDAO
import com.selvivia.forcescore.appdatabase.games.GamePhotoDAO
import com.selvivia.forcescore.appdatabase.games.GamePhotoVO
import com.selvivia.forcescore.appdatabase.games.GameVO
import com.selvivia.forcescore.appdatabase.news.AlertNewsEntity
import com.selvivia.forcescore.appdatabase.news.AppUpdateNewsEntity
import com.selvivia.forcescore.appdatabase.news.NewsDao
import com.selvivia.forcescore.appdatabase.scoring.ScoreEventVO
import com.selvivia.forcescore.appdatabase.scoring.ScoringSessionDAO
import com.selvivia.forcescore.appdatabase.scoring.ScoringSessionVO
import com.selvivia.forcescore.appdatabase.stratagems.Faction
import com.selvivia.forcescore.appdatabase.stratagems.FactionDao
import com.selvivia.forcescore.appdatabase.stratagems.Stratagem
import com.selvivia.forcescore.appdatabase.stratagems.StratagemDao

/**
 * If version is raised without a matching migration in AppDatabaseMigrations, the holder's
 * destructive fallback drops every table. exportSchema makes Room write each version's schema out
 * as JSON.
 */
@Database(
    entities = [
        RosterMetaVO::class,
        Faction::class,
        Stratagem::class,
        AppUpdateNewsEntity::class,
        AlertNewsEntity::class,
        PendingAnalyticsEventVO::class,
        GamePlanRecordVO::class,
        GameVO::class,
        GamePhotoVO::class,
        ScoringSessionVO::class,
        ScoreEventVO::class,
    ],
    version = 30,
    exportSchema = true,
)
/**
 * Converters lets entity fields of type List<String> be stored as one comma-joined text column.
 */
@TypeConverters(Converters::class)
@ConstructedBy(AppDatabaseConstructor::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun rosterMetaDAO(): RosterMetaDAO

    abstract fun factionDao(): FactionDao

    abstract fun stratagemDao(): StratagemDao

    abstract fun newsDao(): NewsDao

    abstract fun pendingAnalyticsEventDAO(): PendingAnalyticsEventDAO

    abstract fun gamePlanRecordDAO(): GamePlanRecordDAO

    abstract fun gameDAO(): GameDAO

    abstract fun gamePhotoDAO(): GamePhotoDAO

    abstract fun scoringSessionDAO(): ScoringSessionDAO

    companion object {
        /**
         * getAppDatabaseBuilder uses this as the database file name inside user.home/.forces.
         */
        const val DATABASE_NAME = "forces-database"
    }
}
