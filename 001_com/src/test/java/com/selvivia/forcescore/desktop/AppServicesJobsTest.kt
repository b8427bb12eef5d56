/*
 * UI and helper checks of the App services jobs that run without a server. Each UI test points
 * user.home at a fresh temporary directory, builds a DesktopApp and shows the job picked by its
 * title. The onboarding test saves the two settings it changes and restores them in finally. The
 * last test only compares version strings.
 */
package com.selvivia.forcescore.desktop

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.selvivia.forcescore.helpers.MadeUpGameSystem
import com.selvivia.forcescore.compose.theme.ForcesAppTheme
import com.selvivia.forcescore.helpers.MinVersionChecker
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.Rule

/** The App services jobs that need no server, and the rules they rest on. */
class AppServicesJobsTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun onboardingShowsTheSampleRowAndKeepsThePickedGameSystem() {
        System.setProperty("user.home", Files.createTempDirectory("forces-onboarding").toString())
        val app = DesktopApp()
        val settings = app.settings
        // The original values are read before any change, so finally can put them back even if an
        // assertion fails.
        val (dynamic, primary) = settings.disableDynamicBackgrounds.value to settings.primaryGameSystemRepositoryId.value
        // The ambient background draws every frame, which the test clock never lets settle.
        settings.setDisableDynamicBackgrounds(true)
        // Starting from an empty primary id means the later check sees only the pick made here.
        settings.setPrimaryGameSystemRepositoryId("")
        try {
            compose.setContent { ForcesAppTheme(settings) { appServicesJobs(app).single { it.title == "Onboarding" }.screen() } }
            compose.onNodeWithText("Iron Hands \u00b7 Ironstorm 2000").assertExists()
            compose.onNodeWithContentDescription("More").performClick()
            compose.onNodeWithText("Copy the list to try a variation.").performClick()

            // The option list scrolls, so the wanted row is brought into view before it is
            // clicked.
            compose.onNode(hasScrollAction()).performScrollToNode(hasText("Kill Team"))
            compose.onNodeWithText("Kill Team").performClick()
            compose.onNode(hasScrollAction()).performScrollToNode(hasText("Picked: Kill Team"))
            compose.onNodeWithContentDescription("Selected").assertExists()
            assertEquals("wh40k-killteam", settings.primaryGameSystemRepositoryId.value)
        } finally {
            settings.setDisableDynamicBackgrounds(dynamic)
            settings.setPrimaryGameSystemRepositoryId(primary)
        }
    }

    @Test
    fun openingAUnitKeepsItsCatalogueListAndAnUnreadablePhotoIsTold() {
        val home = Files.createTempDirectory("forces-thumbnails").toFile()
        System.setProperty("user.home", home.absolutePath)
        MadeUpGameSystem.install(home)
        compose.setContent { appServicesJobs(DesktopApp()).single { it.title == "Unit thumbnails" }.screen() }
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Units").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Units").performClick()
        // The list must offer two Open entries, and still two after one is opened, which shows the
        // catalogue list stays in place.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Open").fetchSemanticsNodes().size == 2 }
        compose.onAllNodesWithText("Open")[0].performClick()
        compose.onAllNodesWithText("Open").assertCountEquals(2)
        // This path inside the temp home does not exist, so reading the photo fails and the error
        // text must show.
        compose.onNodeWithText("Photo file").performTextInput(File(home, "no-such-photo.png").path)
        compose.onNodeWithText("Use photo").performClick()
        compose.onNodeWithText("Can't read the photo", substring = true).assertExists()
    }

    @Test
    fun versionsCompareByNumericSegments() {
        // Missing segments count as zero and any suffix after a dash is ignored, so 1.4, 1.4.0 and
        // 1.4.0-beta compare equal. Segments compare as numbers, so 10 > 9 and 2026.10.1 is later
        // than 2026.9.10.
        assertEquals(0, MinVersionChecker.compareVersions("1.4", "1.4.0"))
        assertTrue(MinVersionChecker.compareVersions("2026.10.1", "2026.9.10") > 0)
        assertTrue(MinVersionChecker.compareVersions("2026.9.9", "2026.9.10") < 0)
        assertEquals(0, MinVersionChecker.compareVersions("1.4.0-beta", "1.4"))
    }
}
