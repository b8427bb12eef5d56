/*
 * Renders the overflow menu for a roster row, showing each optional action only when its callback
 * is non-null. Whether the popup is open belongs to the caller: the menu reads showMenu and
 * reports false through onShowMenuChanged on dismiss and before running an action. The only state
 * held here is aiSubmenuOpen, which swaps the main rows for the AI rows inside the same popup. The
 * share rows depend only on whether shareToken is null, and Delete always comes last in the main
 * view.
 */
package com.selvivia.forcescore.rosters

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Notes
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/**
 * Passing null for one of the eight nullable callbacks hides that row. The publish, copy-link,
 * unpublish and delete callbacks are non-null, so the rows that use them can always appear.
 */
@Composable
fun SyncedRosterRowMoreMenu(
    onEditSelected: (() -> Unit)?,
    onInfoSelected: (() -> Unit)?,
    onEditNotesSelected: (() -> Unit)?,
    onAISummarySelected: (() -> Unit)?,
    onGenerateGameplanSelected: (() -> Unit)?,
    onShareSelected: (() -> Unit)?,
    onExportTextSelected: (() -> Unit)?,
    onOpenInListForgeSelected: (() -> Unit)?,
    shareToken: String?,
    onPublishSelected: () -> Unit,
    onCopyLinkSelected: () -> Unit,
    onUnpublishSelected: () -> Unit,
    onDeleteSelected: () -> Unit,
    showMenu: Boolean,
    onShowMenuChanged: (Boolean) -> Unit,
) {
    // This is true when any optional row will be drawn, and it only decides the divider before the
    // share section. For example, with all eight nullable callbacks null, the menu opens on
    // Publish with no divider above it.
    val hasEditOrInfo = onEditSelected != null || onInfoSelected != null ||
            onEditNotesSelected != null || onAISummarySelected != null ||
            onGenerateGameplanSelected != null || onShareSelected != null ||
            onExportTextSelected != null || onOpenInListForgeSelected != null
    // Tracks whether the AI sub-section is showing its inner rows or the parent row —
    // a nested drawer inside the popup instead of a second popup on top.
    var aiSubmenuOpen by remember { mutableStateOf(false) }

    // Reset the inner AI submenu view whenever the outer popup closes — otherwise a
    // later reopen would show the inner rows directly (since aiSubmenuOpen persists
    // across opens) without any click-through required
    if (!showMenu && aiSubmenuOpen) aiSubmenuOpen = false

    // A dismiss (a tap outside or back) only asks the caller to close the popup. The submenu flag
    // is cleared by the reset check above on the next composition where showMenu is false.
    DropdownMenu(expanded = showMenu, onDismissRequest = { onShowMenuChanged(false) }) {
        // While the submenu is open, the main rows, share rows and Delete are not composed at all.
        // The popup shows only Back and whichever AI actions exist.
        if (aiSubmenuOpen) {
            // Back only clears the local flag, so the popup stays open and returns to the main
            // rows.
            DropdownMenuItem(
                text = { Text("Back") },
                leadingIcon = {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                },
                onClick = { aiSubmenuOpen = false },
            )
            // The submenu flag is cleared before the popup is closed and the callback runs. This
            // makes the next open start on the main rows even before the reset check runs.
            if (onAISummarySelected != null) {
                DropdownMenuItem(
                    text = { Text(Strings.Rosters.ROSTER_DETAIL_AI_STATS) },
                    leadingIcon = { Icon(Icons.Default.AutoAwesome, contentDescription = null) },
                    onClick = {
                        aiSubmenuOpen = false
                        onShowMenuChanged(false)
                        onAISummarySelected()
                    },
                )
            }
            // This follows the same order as the summary row: clear the flag, close the popup,
            // then run the callback.
            if (onGenerateGameplanSelected != null) {
                DropdownMenuItem(
                    text = { Text(Strings.Games.GAMEPLAN_GENERATE_BUTTON) },
                    leadingIcon = { Icon(Icons.Default.RecordVoiceOver, contentDescription = null) },
                    onClick = {
                        aiSubmenuOpen = false
                        onShowMenuChanged(false)
                        onGenerateGameplanSelected()
                    },
                )
            }
        } else {
        // Each optional main row closes the popup first and then calls its callback. The callback
        // therefore runs with showMenu already reported as false to the caller.
        if (onEditSelected != null) {
            DropdownMenuItem(
                text = { Text(Strings.Rosters.ROSTER_DETAIL_EDIT_LIST) },
                leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) },
                onClick = {
                    onShowMenuChanged(false)
                    onEditSelected()
                },
            )
        }
        if (onInfoSelected != null) {
            DropdownMenuItem(
                text = { Text(Strings.Rosters.ROSTER_DETAIL_VIEW_INFO) },
                leadingIcon = { Icon(Icons.Default.Info, contentDescription = null) },
                onClick = {
                    onShowMenuChanged(false)
                    onInfoSelected()
                },
            )
        }
        if (onEditNotesSelected != null) {
            DropdownMenuItem(
                text = { Text(Strings.Notes.ROSTER_EDIT_NOTES_MENU) },
                leadingIcon = { Icon(Icons.Default.Notes, contentDescription = null) },
                onClick = {
                    onShowMenuChanged(false)
                    onEditNotesSelected()
                },
            )
        }
        // The parent row appears when at least one AI callback exists. Clicking it opens the inner
        // view without closing the popup. For example, if only onGenerateGameplanSelected is
        // non-null, the inner view shows Back and the gameplan row.
        if (onAISummarySelected != null || onGenerateGameplanSelected != null) {
            DropdownMenuItem(
                text = { Text(Strings.Rosters.ROSTER_DETAIL_AI_SECTION) },
                leadingIcon = { Icon(Icons.Default.AutoAwesome, contentDescription = null) },
                onClick = { aiSubmenuOpen = true },
                trailingIcon = {
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
                },
            )
        }
        if (onShareSelected != null) {
            DropdownMenuItem(
                text = { Text(Strings.Rosters.ROSTER_DETAIL_SHARE_IMAGE) },
                leadingIcon = { Icon(Icons.Default.Share, contentDescription = null) },
                onClick = {
                    onShowMenuChanged(false)
                    onShareSelected()
                },
            )
        }
        if (onExportTextSelected != null) {
            DropdownMenuItem(
                text = { Text(Strings.Rosters.ROSTER_DETAIL_EXPORT_TEXT) },
                leadingIcon = { Icon(Icons.Default.ContentCopy, contentDescription = null) },
                onClick = {
                    onShowMenuChanged(false)
                    onExportTextSelected()
                },
            )
        }
        if (onOpenInListForgeSelected != null) {
            DropdownMenuItem(
                text = { Text(Strings.Rosters.OPEN_IN_LIST_FORGE) },
                leadingIcon = { Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = null) },
                onClick = {
                    onShowMenuChanged(false)
                    onOpenInListForgeSelected()
                },
            )
        }
        // This divider separates the optional rows from the share section. It is skipped when
        // hasEditOrInfo is false, so it never sits at the top of the menu.
        if (hasEditOrInfo) {
            HorizontalDivider()
        }

        // Share-publish section. Mutually exclusive on shareToken —
        // exactly one of "Publish" or "Copy Link/Unpublish" applies.
        if (shareToken == null) {
            // A null shareToken means the roster is treated as unpublished, so only Publish is
            // offered. The token's contents are never read here.
            DropdownMenuItem(
                text = { Text(Strings.Rosters.SHARE_PUBLISH_PUBLISH) },
                leadingIcon = { Icon(Icons.Default.CloudUpload, contentDescription = null) },
                onClick = { onShowMenuChanged(false); onPublishSelected() },
            )
        } else {
            // Any non-null shareToken puts the menu in the published state, which offers Copy Link
            // and then Unpublish in place of Publish.
            DropdownMenuItem(
                text = { Text(Strings.Rosters.SHARE_PUBLISH_COPY_LINK) },
                leadingIcon = { Icon(Icons.Default.ContentCopy, contentDescription = null) },
                onClick = { onShowMenuChanged(false); onCopyLinkSelected() },
            )
            // Unpublish closes the popup before the callback runs, like every other action row.
            DropdownMenuItem(
                text = { Text(Strings.Rosters.SHARE_PUBLISH_UNPUBLISH) },
                leadingIcon = { Icon(Icons.Default.CloudOff, contentDescription = null) },
                onClick = { onShowMenuChanged(false); onUnpublishSelected() },
            )
        }
        // This divider is always drawn in the main view, so Delete stays set apart even when no
        // optional rows exist.
        HorizontalDivider()
        // Delete is always present in the main view, whatever the other parameters are. The menu
        // itself shows no confirmation step.
        DropdownMenuItem(
            text = { Text(Strings.Rosters.ROSTER_DETAIL_DELETE_LIST) },
            leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null) },
            onClick = { onShowMenuChanged(false); onDeleteSelected() },
        )
        }
    }
}
