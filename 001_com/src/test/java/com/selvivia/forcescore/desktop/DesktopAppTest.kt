package com.selvivia.forcescore.desktop

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class DesktopAppTest {
    @Test
    fun startCreatesTheProgramsClassesHeadless() {
        System.setProperty("user.home", Files.createTempDirectory("forces-start").toString())
        val app = DesktopApp()
        listOf(app.settings, app.appDatabase, app.gamesRepository, app.thumbnailDatabase, app.unitThumbnails)
        val sections = desktopSections(app)
        assertEquals(
            listOf("Game-system data", "Rosters", "Reference", "Games", "Meta and statistics", "App services"),
            sections.map { it.title },
        )
        assertTrue(sections.first { it.title == "Reference" }.jobs.any { it.title == "Mathhammer" })
    }
}
