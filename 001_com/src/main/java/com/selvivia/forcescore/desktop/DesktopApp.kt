package com.selvivia.forcescore.desktop

import com.selvivia.forcescore.appdatabase.AppDatabase
import com.selvivia.forcescore.appdatabase.AppDatabaseHolder
import com.selvivia.forcescore.appdatabase.RosterMetaRepository
import com.selvivia.forcescore.appdatabase.scoring.GameScoringRepository
import com.selvivia.forcescore.analytics.AnalyticsService
import com.selvivia.forcescore.helpers.DesktopProSubscription
import com.selvivia.forcescore.settings.SettingsRepository
import com.selvivia.forcescore.thumbnails.database.ThumbnailDatabase
import com.selvivia.forcescore.thumbnails.UnitThumbnailRepositoryImpl
import com.selvivia.forcescore.thumbnails.cache.ThumbnailDatabaseHolder

/**
 * The program's classes, created once at the start and handed to the screens: settings, the
 * databases from their builders (StatsRepositoryImpl opens the stats one), the games, the Pro
 * subscription state, repositories and view models.
 */
class DesktopApp {
    val proSubscription = DesktopProSubscription()
    val settings by lazy { SettingsRepository() }
    val analytics by lazy { appDatabase; AnalyticsService() }
    val unitThumbnails by lazy { thumbnailDatabase; UnitThumbnailRepositoryImpl() }

    val appDatabase: AppDatabase by lazy { AppDatabaseHolder.initialize(); AppDatabaseHolder.database }
    val gamesRepository by lazy { createGamesRepository(this) }
    val rosterMetaRepository by lazy { RosterMetaRepository(appDatabase.rosterMetaDAO()) }
    val gameScoringRepository by lazy { GameScoringRepository(appDatabase.scoringSessionDAO(), appDatabase.gameDAO()) }
    /** The app's knowledge file, read once for the live card's crests and the file info's snippets. */
    val knowledge by lazy { loadKnowledge(this) }
    val thumbnailDatabase: ThumbnailDatabase by lazy { ThumbnailDatabaseHolder.initialize(); ThumbnailDatabaseHolder.database }
}
