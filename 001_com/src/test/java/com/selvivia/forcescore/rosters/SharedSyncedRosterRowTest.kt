/*
 * Renders one SharedSyncedRosterRow inside MaterialTheme through a Compose test rule, using a
 * roster that has no local file, and checks the row's texts and its click callback.
 */
package com.selvivia.forcescore.rosters

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import kotlin.test.Test
import kotlin.test.assertTrue

/** The synced rosters' row: a synced roster not yet on this machine, offered for download. */
class SharedSyncedRosterRowTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun aRosterNotDownloadedOffersItsDownload() {
        // Set only by onClick; the other callbacks do nothing.
        var clicked = false
        compose.setContent {
            MaterialTheme {
                SharedSyncedRosterRow(
                    roster = SyncedRoster(SyncedRosterSummaryDTO("r1", "Made-Up Warband", "Kill Team 1st Edition", notes = "Bring dice"), localFile = null),
                    isDownloading = false,
                    onClick = { clicked = true },
                    onPublishSelected = {},
                    onCopyLinkSelected = {},
                    onUnpublishSelected = {},
                    onDeleteSelected = {},
                )
            }
        }
        compose.onNodeWithText("Bring dice").assertExists()
        // With localFile null, the row shows the download hint.
        compose.onNodeWithText("Tap to download").assertExists()
        // Clicking the roster's name reaches the row's onClick.
        compose.onNodeWithText("Made-Up Warband").performClick()
        assertTrue(clicked)
    }
}
