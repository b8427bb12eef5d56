/*
 * Holds the text, leading-icon and trailing-icon content for entries in a synced roster row's more
 * menu, each as a composable lambda stored in a top-level val. The vals are created once, so every
 * caller gets the same lambda instance. Most actions come as a text_X and leadingIcon_X pair, and
 * only Ai also has a trailing icon. Every icon passes a null contentDescription, which leaves the
 * item's Text as its only spoken label.
 */
package com.selvivia.forcescore.rosters

import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.symbol_arrow_back_24
import forces.forcescore.generated.resources.symbol_chevron_right_24
import forces.forcescore.generated.resources.symbol_delete_24
import forces.forcescore.generated.resources.symbol_edit_note
import forces.forcescore.generated.resources.symbol_globe_24
import forces.forcescore.generated.resources.symbol_info_24
import forces.forcescore.generated.resources.symbol_instant_mix_24
import forces.forcescore.generated.resources.symbol_link_24
import forces.forcescore.generated.resources.symbol_network_intelligence_24
import forces.forcescore.generated.resources.symbol_share_24
import forces.forcescore.generated.resources.symbol_text_snippet_24
import org.jetbrains.compose.resources.painterResource

// ── Menu item slots for the synced roster row's more menu ────────────────────

internal val singleton_SyncedRosterRowMoreMenu_text_Back: @Composable () -> Unit = {
    Text("Back", color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/**
 * Tinted onSurfaceVariant, the same colour as the Back text slot, so both parts of this entry
 * share one colour that differs from the default-coloured entries below.
 */
internal val singleton_SyncedRosterRowMoreMenu_leadingIcon_Back: @Composable () -> Unit = {
    Icon(
        painterResource(Res.drawable.symbol_arrow_back_24),
        contentDescription = null,
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

internal val singleton_SyncedRosterRowMoreMenu_text_AiSummarize: @Composable () -> Unit = {
    Text("AI Summary")
}

/**
 * Uses the same symbol_network_intelligence_24 drawable as the AiGenerate and Ai icons, so only
 * their text tells these three entries apart.
 */
internal val singleton_SyncedRosterRowMoreMenu_leadingIcon_AiSummarize: @Composable () -> Unit = {
    Icon(painterResource(Res.drawable.symbol_network_intelligence_24), contentDescription = null)
}

internal val singleton_SyncedRosterRowMoreMenu_text_AiGenerate: @Composable () -> Unit = {
    Text("Generate Game Plan")
}

internal val singleton_SyncedRosterRowMoreMenu_leadingIcon_AiGenerate: @Composable () -> Unit = {
    Icon(painterResource(Res.drawable.symbol_network_intelligence_24), contentDescription = null)
}

internal val singleton_SyncedRosterRowMoreMenu_text_Edit: @Composable () -> Unit = {
    Text("Edit")
}

/**
 * Edit is paired with symbol_instant_mix_24, while the notes entry below uses symbol_edit_note.
 */
internal val singleton_SyncedRosterRowMoreMenu_leadingIcon_Edit: @Composable () -> Unit = {
    Icon(painterResource(Res.drawable.symbol_instant_mix_24), contentDescription = null)
}

internal val singleton_SyncedRosterRowMoreMenu_text_EditRosterInfo: @Composable () -> Unit = {
    Text("Info")
}

/**
 * The label is just "Info" even though the val is named EditRosterInfo.
 */
internal val singleton_SyncedRosterRowMoreMenu_leadingIcon_EditRosterInfo: @Composable () -> Unit = {
    Icon(painterResource(Res.drawable.symbol_info_24), contentDescription = null)
}

internal val singleton_SyncedRosterRowMoreMenu_text_EditRosterNotes: @Composable () -> Unit = {
    Text("Edit Notes")
}

internal val singleton_SyncedRosterRowMoreMenu_leadingIcon_EditRosterNotes: @Composable () -> Unit = {
    Icon(painterResource(Res.drawable.symbol_edit_note), contentDescription = null)
}

/**
 * The label is the bare "AI", and it is the only entry whose slots include a trailingIcon.
 */
internal val singleton_SyncedRosterRowMoreMenu_text_Ai: @Composable () -> Unit = {
    Text("AI")
}

internal val singleton_SyncedRosterRowMoreMenu_leadingIcon_Ai: @Composable () -> Unit = {
    Icon(painterResource(Res.drawable.symbol_network_intelligence_24), contentDescription = null)
}

/**
 * This is the only trailingIcon slot in this set. It draws a right-pointing chevron after the AI
 * label.
 */
internal val singleton_SyncedRosterRowMoreMenu_trailingIcon_Ai: @Composable () -> Unit = {
    Icon(painterResource(Res.drawable.symbol_chevron_right_24), contentDescription = null)
}

internal val singleton_SyncedRosterRowMoreMenu_text_ShareFile: @Composable () -> Unit = {
    Text("Share File\u2026")
}

internal val singleton_SyncedRosterRowMoreMenu_leadingIcon_ShareFile: @Composable () -> Unit = {
    Icon(painterResource(Res.drawable.symbol_share_24), contentDescription = null)
}

/**
 * Also ends with the single ellipsis character, and it reads "Export Roster" although the val is
 * named ExportFile.
 */
internal val singleton_SyncedRosterRowMoreMenu_text_ExportFile: @Composable () -> Unit = {
    Text("Export Roster\u2026")
}

internal val singleton_SyncedRosterRowMoreMenu_leadingIcon_ExportFile: @Composable () -> Unit = {
    Icon(painterResource(Res.drawable.symbol_text_snippet_24), contentDescription = null)
}

internal val singleton_SyncedRosterRowMoreMenu_text_OpenListForge: @Composable () -> Unit = {
    Text("Open in ListForge")
}

/**
 * Shares symbol_link_24 with the CopyLink icon, so these two entries differ only in their text.
 */
internal val singleton_SyncedRosterRowMoreMenu_leadingIcon_OpenListForge: @Composable () -> Unit = {
    Icon(painterResource(Res.drawable.symbol_link_24), contentDescription = null)
}

internal val singleton_SyncedRosterRowMoreMenu_text_Publish: @Composable () -> Unit = {
    Text("Publish")
}

/**
 * Publish and Unpublish use the same globe drawable. Only Unpublish has the error tint, which sets
 * the two entries apart visually.
 */
internal val singleton_SyncedRosterRowMoreMenu_leadingIcon_Publish: @Composable () -> Unit = {
    Icon(painterResource(Res.drawable.symbol_globe_24), contentDescription = null)
}

internal val singleton_SyncedRosterRowMoreMenu_text_CopyLink: @Composable () -> Unit = {
    Text("Copy Link")
}

internal val singleton_SyncedRosterRowMoreMenu_leadingIcon_CopyLink: @Composable () -> Unit = {
    Icon(painterResource(Res.drawable.symbol_link_24), contentDescription = null)
}

// Destructive actions use the error colour.

internal val singleton_SyncedRosterRowMoreMenu_text_Unpublish: @Composable () -> Unit = {
    Text("Unpublish", color = MaterialTheme.colorScheme.error)
}

/**
 * The error tint on this icon matches the error colour of the Unpublish text, so both slots of the
 * entry are coloured alike.
 */
internal val singleton_SyncedRosterRowMoreMenu_leadingIcon_Unpublish: @Composable () -> Unit = {
    Icon(
        painterResource(Res.drawable.symbol_globe_24),
        contentDescription = null,
        tint = MaterialTheme.colorScheme.error
    )
}

/**
 * Delete is the other entry coloured with colorScheme.error, here on its text.
 */
internal val singleton_SyncedRosterRowMoreMenu_text_Delete: @Composable () -> Unit = {
    Text("Delete", color = MaterialTheme.colorScheme.error)
}

/**
 * Uses the same error tint as the Delete text, so the icon and label of the destructive entry
 * share one colour.
 */
internal val singleton_SyncedRosterRowMoreMenu_leadingIcon_Delete: @Composable () -> Unit = {
    Icon(
        painterResource(Res.drawable.symbol_delete_24),
        contentDescription = null,
        tint = MaterialTheme.colorScheme.error
    )
}
