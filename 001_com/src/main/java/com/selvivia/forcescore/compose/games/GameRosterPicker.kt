/*
 * Shows a dialog for choosing which saved roster a game form is linked to, along with helpers that
 * turn roster metadata into display text. The dialog keeps only rosters whose game system matches
 * the form's, ordered by last-opened time, newest first, and puts a "No roster" row above them.
 * Each row is marked selected by comparing the leaf of its file path with the form's stored roster
 * file name. Tapping a row calls `selectRoster` or `clearRoster` on the shared `GameFormState` and
 * then `onDismiss`, so every pick also closes the dialog.
 */
package com.selvivia.forcescore.compose.games

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.painterResource
import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.symbol_edit_note
import com.selvivia.forcescore.appdatabase.RosterMetaVO
import com.selvivia.forcescore.compose.components.SharedThemedDivider
import com.selvivia.forcescore.compose.theme.forcesExtendedColors
import com.selvivia.forcescore.compose.theme.forcesExtendedFontInfo
import com.selvivia.forcescore.utils.FileDateFormat
import com.selvivia.forcescore.utils.RosterPaths
import com.selvivia.forcesmodels.AppCopy
import com.selvivia.forcesmodels.games.GameWizard
import kotlin.time.Clock
import kotlin.time.ExperimentalTime

/** The roster's own name, or its file name without extension when the name is blank. */
fun rosterDisplayName(meta: RosterMetaVO): String =
    meta.name?.takeIf { it.isNotBlank() }
        ?: RosterPaths.leafName(meta.filePath).substringBeforeLast('.')

/** Humanized last-opened label, falling back to the platform's absolute date. */
@OptIn(ExperimentalTime::class)
fun rosterLastOpenedLabel(meta: RosterMetaVO, platform: GamesPlatform): String =
    FileDateFormat.relativeOrNull(meta.lastOpened, Clock.System.now().toEpochMilliseconds())
        ?: platform.formatAbsoluteDate(meta.lastOpened)

/** One-line summary: the army (if any) followed by the last-opened text. */
fun rosterContextLine(meta: RosterMetaVO, platform: GamesPlatform): String {
    // The relative or absolute date is wrapped in the shared "last opened" copy, so this line and
    // the picker rows word the date the same way.
    val opened = AppCopy.gamesRosterLastOpened(rosterLastOpenedLabel(meta, platform))
    // A blank catalogue list counts as no army, so the result is only the opened text; otherwise
    // the two are joined by a middle dot, for example "Orks · " followed by the opened text.
    val army = meta.catalogueNames.takeIf { it.isNotBlank() }
    return if (army != null) "$army \u00b7 $opened" else opened
}

/**
 * Add-game roster picker.
 *
 * A dialog listing the saved rosters whose `gameSystemName` matches the chosen system,
 * most recently opened first. Each row shows the name and cost, a one-line army
 * subtitle, the humanized last-opened date and up to two lines of notes. A leading
 * "None" row clears the choice. Read-only — it picks an existing roster, it does not
 * author one.
 */
@Composable
fun GameRosterPickerDialog(
    state: GameFormState,
    rosterMetas: List<RosterMetaVO>,
    platform: GamesPlatform,
    onDismiss: () -> Unit,
) {
    // Only rosters for this game's system, most recently worked first.
    val candidates = remember(rosterMetas, state.gameSystem) {
        // The list is filtered before it is sorted, and `remember` recomputes it only when the
        // meta list or the chosen system changes. Because `sortedByDescending` is stable, rosters
        // with equal `lastOpened` values keep their input order.
        rosterMetas
            .filter { GameWizard.rosterMatches(state.gameSystem, it.gameSystemName) }
            .sortedByDescending { it.lastOpened }
    }
    // The Close button only dismisses the dialog, so the form's current roster choice is left
    // unchanged.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        title = { Text("Pick a roster") },
        text = {
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 440.dp)) {
                // "None" — the way to drop an existing association; sits first so it is
                // reachable without scrolling.
                item(key = "__none") {
                    // This row counts as selected whenever the form holds no roster file name,
                    // which is also the state `clearRoster` is expected to produce.
                    RosterPickerNoneRow(
                        selected = state.rosterFileName == null,
                        onClick = {
                            state.clearRoster()
                            onDismiss()
                        },
                    )
                    // A zero-padding divider separates the "None" row from the candidates, the
                    // same way each candidate row is separated from the next.
                    SharedThemedDivider(0.dp)
                }
                // The empty message is added below the "None" row rather than replacing it, so
                // clearing an existing link still works when no roster matches.
                if (candidates.isEmpty()) {
                    item(key = "__empty") {
                        Text(
                            AppCopy.gamesRosterPickerEmpty,
                            modifier = Modifier.padding(vertical = 12.dp),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                        )
                    }
                }
                // `LazyColumn` requires unique item keys, so each candidate's `filePath` must be
                // distinct within the filtered list.
                items(candidates, key = { it.filePath }) { meta ->
                    val selected = RosterPaths.leafName(meta.filePath) == state.rosterFileName
                    // Selection is matched on the leaf file name alone, because that is the form
                    // of the name compared against `state.rosterFileName`.
                    RosterPickerRow(
                        meta = meta,
                        selected = selected,
                        platform = platform,
                        onClick = {
                            state.selectRoster(meta)
                            onDismiss()
                        },
                    )
                    SharedThemedDivider(0.dp)
                }
            }
        },
    )
}

/** The leading "None" row — clears the roster association. */
@Composable
private fun RosterPickerNoneRow(selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Passing `onClick = null` keeps the radio button from handling taps itself, so the whole
        // clickable row is the single tap target.
        RadioButton(selected = selected, onClick = null)
        Text(
            "No roster",
            modifier = Modifier.padding(start = 8.dp),
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

/**
 * One picker row: a radio + (name, cost) header, a one-line army subtitle (truncated),
 * the humanized last-opened, and the notes (up to two lines, truncated).
 */
@Composable
private fun RosterPickerRow(
    meta: RosterMetaVO,
    selected: Boolean,
    platform: GamesPlatform,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // As in the "None" row, the radio button only shows state, and taps go to the row's
        // `clickable`.
        RadioButton(selected = selected, onClick = null)
        Column(
            Modifier.weight(1f).padding(start = 8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // `weight(1f)` gives the name the width left over after the cost label, so a long
                // name is cut off with an ellipsis instead of pushing the cost out of view.
                Text(
                    rosterDisplayName(meta),
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // A cost that is null or blank is treated as absent, and no cost label is drawn.
                val cost = meta.cost?.takeIf { it.isNotBlank() }
                if (cost != null) {
                    Text(
                        cost,
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.padding(start = 8.dp),
                    )
                }
            }
            // The army subtitle follows the same blank-means-absent rule as `rosterContextLine`,
            // but here it gets its own single truncated line.
            val army = meta.catalogueNames.takeIf { it.isNotBlank() }
            if (army != null) {
                Text(
                    army,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.75f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            // The last-opened text is always shown, even when the roster has no army or notes.
            Text(
                AppCopy.gamesRosterLastOpened(rosterLastOpenedLabel(meta, platform)),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
            )
            val notes = meta.notes?.takeIf { it.isNotBlank() }
            if (notes != null) {
                // The theme's extended notes colour may be null, and then the scheme's secondary
                // colour is used; the icon and the notes text share whichever colour results.
                val notesColor = MaterialTheme.forcesExtendedColors.notes
                    ?: MaterialTheme.colorScheme.secondary
                Row(Modifier.padding(top = 2.dp), verticalAlignment = Alignment.Top) {
                    // The icon is decorative, so it has no content description and the notes text
                    // carries the meaning.
                    Icon(
                        painter = painterResource(Res.drawable.symbol_edit_note),
                        contentDescription = null,
                        modifier = Modifier.padding(top = 2.dp).size(12.dp),
                        tint = notesColor,
                    )
                    Text(
                        notes,
                        style = MaterialTheme.typography.labelSmall,
                        color = notesColor,
                        fontFamily = if (MaterialTheme.forcesExtendedFontInfo.notesMonospaced) {
                            FontFamily.Monospace
                        } else null,
                        modifier = Modifier.padding(start = 4.dp),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                }
            }
        }
    }
}
