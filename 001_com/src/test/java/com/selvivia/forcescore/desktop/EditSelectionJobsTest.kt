/*
 * Opens the unit editor on the Guards of a decoded roster held in a roster edit view model. Its
 * callback hands the edited selection back through onSelectionUpdated. The test then toggles the
 * Captain's attachment twice through the window.
 */
package com.selvivia.forcescore.desktop

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.selvivia.bsparse.BSParseK
import com.selvivia.forcescore.helpers.MadeUpGameSystem
import com.selvivia.forcescore.helpers.MadeUpHome
import com.selvivia.forcescore.viewmodels.EditSelectionViewModel
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.Rule

/** The unit editor as the roster editor opens it and takes the edited unit back, on the 10th-edition made-up army. */
class EditSelectionJobsTest {
    @get:Rule
    val madeUpHome = MadeUpHome()

    @get:Rule
    val compose = createComposeRule()

    @Test
    fun theCaptainIsAttachedToTheGuardsAndDetachedAgainWithTheRosterFollowing() {
        val data = File(System.getProperty("basedir") ?: ".", "stubs/data")
        // Installed before the roster is decoded, so the force's resources can be loaded for the
        // editor below.
        MadeUpGameSystem.install(madeUpHome.dir, "wh40k-10e", "gamesystem-10e")
        val edit = rosterEditViewModel(BSParseK().decode(File(data, "rosters/Made-Up Tenth Army.ros").readText()))
        val force = edit.state.value.forces.single()
        val guards = edit.state.value.selectionsPerForce[force.id]!!.single { it.name == "Guards" }
        val unit = EditSelectionViewModel(guards, edit.getOrLoadResourcesForForce(force)!!, edit.roster)
        compose.setContent { EditSelectionScreen(unit) { edit.onSelectionUpdated(force.id, unit.state.value.selection) } }
        // Reads the roster afresh on each call, so it sees what the Done callback wrote back.
        fun captainAttachedTo() = edit.roster!!.forces!!.single().selections!!.single { it.name == "Captain" }.attached

        // The ○ marker is expected on an unattached leader and ● on an attached one; both are
        // matched by substring.
        compose.onNodeWithText("○ Captain", substring = true).performClick()
        compose.onNodeWithText("Done").performClick()
        assertEquals(guards.id, captainAttachedTo())
        compose.onNodeWithText("● Captain", substring = true).performClick()
        compose.onNodeWithText("Done").performClick()
        assertEquals(null, captainAttachedTo())
    }
}
