package com.selvivia.forcescore.appdatabase

import com.selvivia.forcescore.appdatabase.games.GamePhotoVO
import com.selvivia.forcescore.appdatabase.games.GameVO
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
    fun photoOfAGameIsStoredAndReadBackThroughTheRealBuilder() = runBlocking {
        val home = Files.createTempDirectory("forces-home").toFile()
        System.setProperty("user.home", home.absolutePath)
        val db = getAppDatabaseBuilder().addMigrations(*AppDatabaseMigrations.allMigrations).build()
        try {
            val gameId = db.gameDAO().insert(GameVO())
            assertTrue(File(home, ".forces/${AppDatabase.DATABASE_NAME}").isFile)
            val bytes = byteArrayOf(1, 2, 3, 4)
            val photoId = db.gamePhotoDAO().insert(GamePhotoVO(gameId = gameId, imageData = bytes, tags = "a,b"))
            db.gamePhotoDAO().updateTags(photoId, "c")

            val refs = db.gamePhotoDAO().observeRefsForGame(gameId).first()
            assertEquals(listOf(photoId to "c"), refs.map { it.id to it.tags })
            assertContentEquals(bytes, db.gamePhotoDAO().photoBytes(photoId))
            assertEquals(1, db.gamePhotoDAO().observePhotoCounts().first().single { it.gameId == gameId }.count)
        } finally {
            db.close()
            home.deleteRecursively()
        }
    }
}
