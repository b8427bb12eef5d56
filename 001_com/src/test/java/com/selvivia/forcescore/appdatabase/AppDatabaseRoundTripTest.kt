/*
 * Exercises the app database end to end. The first three tests build it with the real builder and
 * every migration under a temporary user.home, store rows through the DAOs or
 * GameScoringRepository, and read them back. The last test creates a bare schema on an in-memory
 * connection and runs single migrations by hand. Each test closes its database and then deletes
 * its home in finally, so no file outlives the test.
 */
package com.selvivia.forcescore.appdatabase

import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import androidx.sqlite.execSQL
import com.selvivia.forcescore.appdatabase.games.GamePhotoVO
import com.selvivia.forcescore.appdatabase.games.GameVO
import com.selvivia.forcescore.appdatabase.scoring.GameScoringRepository
import com.selvivia.forcesmodels.scoring.ManualScoringConfiguration
import com.selvivia.forcesmodels.scoring.ScoringPlayer
import com.selvivia.forcesmodels.scoring.ScoringSession
import com.selvivia.forcesmodels.scoring.UndoableAction
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class AppDatabaseRoundTripTest {
    @Test
    fun photoOfAGameIsStoredAndReadBackThroughTheRealBuilder(): Unit = runBlocking {
        val home = Files.createTempDirectory("forces-home").toFile()
        System.setProperty("user.home", home.absolutePath)
        // Pointing user.home at a fresh directory first makes the builder create the database file
        // under .forces there, which the file check below relies on.
        val db = getAppDatabaseBuilder().addMigrations(*AppDatabaseMigrations.allMigrations).build()
        try {
            val gameId = db.gameDAO().insert(GameVO())
            assertTrue(File(home, ".forces/${AppDatabase.DATABASE_NAME}").isFile)
            val bytes = byteArrayOf(1, 2, 3, 4)
            val photoId = db.gamePhotoDAO().insert(GamePhotoVO(gameId = gameId, imageData = bytes, tags = "a,b"))
            // updateTags replaces the tags string, so the read below expects "c" alone rather than
            // the original "a,b".
            db.gamePhotoDAO().updateTags(photoId, "c")

            // The refs give id and tags while photoBytes gives the stored image, so both read
            // paths are checked against what was written.
            val refs = db.gamePhotoDAO().observeRefsForGame(gameId).first()
            assertEquals(listOf(photoId to "c"), refs.map { it.id to it.tags })
            assertContentEquals(bytes, db.gamePhotoDAO().photoBytes(photoId))
            // Counts come back grouped per game; single picks this game's row, which must count
            // the one photo.
            assertEquals(1, db.gamePhotoDAO().observePhotoCounts().first().single { it.gameId == gameId }.count)
        } finally {
            db.close()
            home.deleteRecursively()
        }
    }

    @Test
    fun scoredTurnsAndAnUndoneScoreAreStoredAndReadBackForRedo(): Unit = runBlocking {
        val home = Files.createTempDirectory("forces-home").toFile()
        System.setProperty("user.home", home.absolutePath)
        val db = getAppDatabaseBuilder().addMigrations(*AppDatabaseMigrations.allMigrations).build()
        try {
            val gameId = db.gameDAO().insert(GameVO())
            val scoring = GameScoringRepository(db.scoringSessionDAO(), db.gameDAO())
            val config = ManualScoringConfiguration.build("t", "Made-Up Skirmish", "Made-up", 3, listOf(ManualScoringConfiguration.Category("Objectives")))
            val category = config.categories.single().id
            // Worked case: player a scores 5 at time 1000, then b scores 3 at 2000. An undo should
            // drop the last score, leaving events [5] and putting the 3 on the redo stack.
            val session = ScoringSession(id = gameId.toString(), configuration = config, players = listOf(ScoringPlayer("a", "A"), ScoringPlayer("b", "B")))
                .start().score("a", category, 5, 1_000L).score("b", category, 3, 2_000L)
            scoring.saveSession(gameId, session)
            // The undo runs through mutateSession on the stored copy, so the stored session must
            // equal session.undo() computed in memory.
            scoring.mutateSession(gameId) { it.undo() }

            val stored = scoring.session(gameId)!!
            assertEquals(listOf(5), stored.events.map { it.points })
            assertEquals(listOf(3), stored.redoStack.map { (it as UndoableAction.Scored).event.points })
            assertEquals(session.undo(), stored)
            // A redo through the repository must restore exactly the session saved before the
            // undo; the let reads it back after mutateSession returns.
            assertEquals(session, scoring.mutateSession(gameId) { it.redo() }.let { scoring.session(gameId) })
        } finally {
            db.close()
            home.deleteRecursively()
        }
    }

    @Test
    fun aRenamedPlayerOfAStoredSessionIsSaved(): Unit = runBlocking {
        val home = Files.createTempDirectory("forces-home").toFile()
        System.setProperty("user.home", home.absolutePath)
        val db = getAppDatabaseBuilder().addMigrations(*AppDatabaseMigrations.allMigrations).build()
        try {
            val gameId = db.gameDAO().insert(GameVO())
            val scoring = GameScoringRepository(db.scoringSessionDAO(), db.gameDAO())
            val config = ManualScoringConfiguration.build("t", "Made-Up Skirmish", "Made-up", 3, listOf(ManualScoringConfiguration.Category("Objectives")))
            val session = ScoringSession(id = gameId.toString(), configuration = config, players = listOf(ScoringPlayer("a", "A"), ScoringPlayer("b", "B"))).start()
            scoring.saveSession(gameId, session)
            // Saving again under the same game id must overwrite the stored players rather than
            // add a second session.
            scoring.saveSession(gameId, session.copy(players = listOf(ScoringPlayer("a", "Ann"), ScoringPlayer("b", "B"))))

            assertEquals(listOf("Ann", "B"), scoring.session(gameId)!!.players.map { it.name })
        } finally {
            db.close()
            home.deleteRecursively()
        }
    }

    @Test
    fun handChangesAndRedoOrderOfAScoringSessionSurviveTheUpgradeFrom27() {
        // An in-memory connection with a one-column games table, plus only migrations 20_21 and
        // 26_27, gives just enough of the version-27 schema for the scoring row below.
        val connection = BundledSQLiteDriver().open(":memory:")
        try {
            connection.execSQL("CREATE TABLE games (`id` INTEGER NOT NULL, PRIMARY KEY(`id`))")
            AppDatabaseMigrations.MIGRATION_20_21.migrate(connection)
            AppDatabaseMigrations.MIGRATION_26_27.migrate(connection)
            connection.execSQL("INSERT INTO games (id) VALUES (1)")
            // The row fills handChangesJson and redoOrderJson with marker arrays, so whether they
            // survive MIGRATION_27_28 can be read back verbatim.
            connection.execSQL("INSERT INTO game_scoring_sessions (gameId, configJson, playersJson, playerStatesJson, currentRound, status, updatedAt, handChangesJson, redoOrderJson) VALUES (1, '{}', '[]', '{}', 1, 'IN_PROGRESS', 0, '[\"hand\"]', '[\"redo\"]')")
            AppDatabaseMigrations.MIGRATION_27_28.migrate(connection)

            connection.prepare("SELECT handChangesJson, redoOrderJson FROM game_scoring_sessions").use { row ->
                assertTrue(row.step())
                assertEquals(listOf("[\"hand\"]", "[\"redo\"]"), listOf(row.getText(0), row.getText(1)))
            }
        } finally {
            connection.close()
        }
    }
}
