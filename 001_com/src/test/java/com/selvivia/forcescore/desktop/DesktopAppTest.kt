package com.selvivia.forcescore.desktop

import kotlin.test.Test
import kotlin.test.assertEquals

class DesktopAppTest {
    @Test
    fun startCreatesTheProgramsClassesHeadless() {
        val app = DesktopApp()
        val sections = desktopSections(app)
        assertEquals(
            listOf("Game-system data", "Rosters", "Reference", "Games", "Meta and statistics", "App services"),
            sections.map { it.title },
        )
    }
}
