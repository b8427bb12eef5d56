/*
 * Draws one synced roster as a list row: a leading faction or game-system badge, a weighted text
 * column with the name, a status subtitle and an optional notes preview, a trailing status icon,
 * and a button that opens an overflow menu. The roster's summary and its flags (isStale,
 * isDownloaded, isOutOfSync), together with the caller's isDownloading, decide which subtitle,
 * badge and icon appear. The private date helper turns the summary's ISO timestamp into the
 * subtitle text for downloaded rosters. The only local state is showMenu: the button toggles it,
 * and SyncedRosterRowMoreMenu reads it and writes it back through onShowMenuChanged.
 */
package com.selvivia.forcescore.rosters

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.selvivia.forcescore.compose.components.FactionBadgePalette
import com.selvivia.forcescore.compose.components.SharedFactionBadge
import com.selvivia.forcescore.compose.forcelist.SharedGameSystemCircleBadge
import com.selvivia.forcescore.compose.theme.forcesExtendedColors
import com.selvivia.forcescore.compose.theme.forcesExtendedFontInfo
import com.selvivia.forcescore.models.KeywordDetectedSnippet
import com.selvivia.forcescore.utils.FileDateFormat
import com.selvivia.forcescore.utils.GameSystemUtils

import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.symbol_download_24
import forces.forcescore.generated.resources.symbol_edit_note
import forces.forcescore.generated.resources.symbol_warning_24

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.time.Instant

import org.jetbrains.compose.resources.painterResource

/**
 * Returns null when the timestamp is null or Instant.parse throws; runCatching turns the exception
 * into null, so a bad value drops the subtitle instead of failing composition.
 */
private fun formattedSyncedDate(isoTimestamp: String?): String? {
    isoTimestamp ?: return null
    val instant = runCatching { Instant.parse(isoTimestamp) }.getOrNull() ?: return null
    val millis = instant.toEpochMilliseconds()
    // Relative text from FileDateFormat wins when it returns non-null. Otherwise a new
    // SimpleDateFormat with the "MMM d, yyyy" pattern in the device's default locale formats the
    // same epoch millis.
    return FileDateFormat.relativeOrNull(millis, System.currentTimeMillis())
        ?: SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(Date(millis))
}

/**
 * Shared composable for a synced roster list row.
 *
 * [catalogueNames] — used when the roster summary carries no catalogue names. When
 * [groupedInFolder] is set and a primary faction can be derived, the row shows a faction
 * badge; otherwise it falls back to the game-system emblem.
 */
@Composable
fun SharedSyncedRosterRow(
    roster: SyncedRoster,
    isDownloading: Boolean,
    onClick: () -> Unit,
    onPublishSelected: () -> Unit,
    onCopyLinkSelected: () -> Unit,
    onUnpublishSelected: () -> Unit,
    onDeleteSelected: () -> Unit,
    onEditSelected: (() -> Unit)? = null,
    onInfoSelected: (() -> Unit)? = null,
    onEditNotesSelected: (() -> Unit)? = null,
    onAISummarySelected: (() -> Unit)? = null,
    onGenerateGameplanSelected: (() -> Unit)? = null,
    onShareSelected: (() -> Unit)? = null,
    onExportTextSelected: (() -> Unit)? = null,
    onOpenInListForgeSelected: (() -> Unit)? = null,
    horizontalPadding: Dp = 16.dp,
    badgeShape: Shape? = CircleShape,
    groupedInFolder: Boolean = false,
    catalogueNames: String? = null,
    snippet: ((String) -> KeywordDetectedSnippet)? = null,
    modifier: Modifier = Modifier,
) {
    // Prefer the summary's catalogue names; fall back to what the caller knows.
    val effectiveCatalogueNames = roster.summary.catalogueNames ?: catalogueNames
    // Takes the first non-empty comma-separated entry after trimming. For example, " , Orks,
    // Aeldari" splits into [" ", " Orks", " Aeldari"], trims to ["", "Orks", "Aeldari"] and yields
    // "Orks". The result is null when the names are null or every entry is blank.
    val primaryFaction = effectiveCatalogueNames
        ?.split(",")
        ?.map { it.trim() }
        ?.firstOrNull { it.isNotEmpty() }
    // A null result here means the else-if below draws no game-system badge.
    val gameSystem = GameSystemUtils.gameSystemFromAssociatedRepo(roster.summary.gameSystemName)
    // The snippet callback runs only when the faction badge will be drawn. With no callback,
    // factionSnippet is null and the badge falls back to surfaceVariant with no icon.
    val factionSnippet = if (groupedInFolder && primaryFaction != null) snippet?.invoke(primaryFaction) else null
    // Remembered per row position in the composition and starts closed; nothing resets it when the
    // roster argument changes.
    var showMenu by remember { mutableStateOf(false) }

    // Row taps are disabled while isDownloading is true. The trailing IconButton has its own click
    // handler, so the menu still opens during a download.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable(enabled = !isDownloading, onClick = onClick)
            .padding(horizontal = horizontalPadding, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Leading badge: faction emblem when grouping, system emblem otherwise.
        if (groupedInFolder && primaryFaction != null) {
            // The background comes from the snippet's hex colour through parseHex. When the
            // snippet or its backgroundColor is null, the theme's surfaceVariant is used.
            val bgColor = factionSnippet?.backgroundColor?.let { FactionBadgePalette.parseHex(it) }
                ?: MaterialTheme.colorScheme.surfaceVariant
            // A null badgeShape falls back to CircleShape here and in the system badge, so passing
            // null looks the same as the default.
            SharedFactionBadge(
                color = bgColor,
                iconName = factionSnippet?.imageResourceName,
                modifier = Modifier.padding(end = 12.dp),
                shape = badgeShape ?: CircleShape,
                size = 32.dp
            )
        } else if (gameSystem != null) {
            // When neither branch applies, no leading badge is drawn and the text column starts
            // right at the row's padding.
            SharedGameSystemCircleBadge(
                gameSystem = gameSystem,
                size = 32.dp,
                shape = badgeShape ?: CircleShape,
                modifier = Modifier.padding(end = 12.dp)
            )
        }

        // weight(1f) gives the text column all width left after the fixed-size status icon and
        // menu button, so long names ellipsize instead of pushing those off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // Uses titleMedium's size and spacing with titleLarge's font family.
            Text(
                text = roster.summary.name,
                color = MaterialTheme.colorScheme.onSurface,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.titleMedium.copy(fontFamily = MaterialTheme.typography.titleLarge.fontFamily)
            )

            // Subtitle priority: downloading → stale → synced date → tap-to-download.
            val subtitle = when {
                // The order of the when branches matters. isStale is checked before isDownloaded,
                // so a stale roster shows "Update available" whether or not it is downloaded.
                isDownloading -> "Downloading\u2026"
                roster.isStale -> "Update available"
                roster.isDownloaded -> {
                    // updatedAt is preferred over createdAt. If both are null or unparseable,
                    // syncedDate is null and no subtitle line is drawn.
                    val syncedDate = formattedSyncedDate(roster.summary.updatedAt ?: roster.summary.createdAt)
                    syncedDate
                }
                else -> "Tap to download"
            }
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // Notes preview (icon + colour, up to three lines).
            roster.summary.notes?.takeIf { it.isNotBlank() }?.let { notes ->
                val notesColor = MaterialTheme.forcesExtendedColors.notes
                    ?: MaterialTheme.colorScheme.secondary
                // Top alignment keeps the note icon next to the first line when the notes wrap to
                // up to three lines. The icon's extra 2dp top padding lines it up with the text.
                Row(
                    modifier = Modifier.padding(top = 2.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Icon(
                        painter = painterResource(Res.drawable.symbol_edit_note),
                        contentDescription = "Notes",
                        modifier = Modifier
                            .padding(top = 2.dp)
                            .size(12.dp),
                        tint = notesColor
                    )
                    // Blank notes never reach here because takeIf filters them out.
                    Text(
                        text = notes,
                        modifier = Modifier.padding(start = 4.dp),
                        color = notesColor,
                        fontFamily = if (MaterialTheme.forcesExtendedFontInfo.notesMonospaced) {
                            // Returning null leaves the font family from the labelSmall style in
                            // place.
                            FontFamily.Monospace
                        } else null,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 3,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }

        // Status indicator: progress (downloading), download icon (undownloaded), update
        // icon (stale), or warning (out of sync). Fresh downloads get no indicator.
        if (isDownloading) {
            // The icon chain is checked in this order: downloading, not downloaded, stale, out of
            // sync. Only the first match is drawn, and a downloaded roster with none of these
            // flags gets no icon.
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.dp
            )
        } else if (!roster.isDownloaded) {
            // contentDescription is null, so accessibility services skip this icon. The subtitle's
            // "Tap to download" text carries the meaning.
            Icon(
                painter = painterResource(Res.drawable.symbol_download_24),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.primary
            )
        } else if (roster.isStale) {
            Icon(
                painter = painterResource(Res.drawable.symbol_download_24),
                contentDescription = "Update available",
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.tertiary
            )
        } else if (roster.isOutOfSync) {
            // This icon is reached only for a downloaded, non-stale roster, so a stale or
            // undownloaded roster never shows the out-of-sync warning even when isOutOfSync is
            // set.
            Icon(
                painter = painterResource(Res.drawable.symbol_warning_24),
                contentDescription = "Out of sync — changes couldn't be saved to your Forces account",
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.error
            )
        }

        // The Box holds both the button and the menu, so the menu is laid out in the same
        // container as the button.
        Box {
            // Tapping the button flips showMenu, so a second tap closes an open menu.
            IconButton(onClick = { showMenu = !showMenu }) {
                GoMoreIcon()
            }
            // Optional callbacks the caller left null are passed on unchanged as null. The
            // remaining actions and the roster's shareToken go to the menu as given.
            SyncedRosterRowMoreMenu(
                onEditSelected = onEditSelected,
                onInfoSelected = onInfoSelected,
                onEditNotesSelected = onEditNotesSelected,
                onAISummarySelected = onAISummarySelected,
                onGenerateGameplanSelected = onGenerateGameplanSelected,
                onShareSelected = onShareSelected,
                onExportTextSelected = onExportTextSelected,
                onOpenInListForgeSelected = onOpenInListForgeSelected,
                shareToken = roster.summary.shareToken,
                onPublishSelected = onPublishSelected,
                onCopyLinkSelected = onCopyLinkSelected,
                onUnpublishSelected = onUnpublishSelected,
                onDeleteSelected = onDeleteSelected,
                showMenu = showMenu,
                onShowMenuChanged = { showMenu = it }
            )
        }
    }
}
