/*
 * Draws one fixed example of a file list row for onboarding, built only from hard-coded text and
 * resource icons, with no data source. An outer row splits the width between a weighted content
 * area and the trailing menu. The menu keeps its fixed size while the text column takes whatever
 * width remains. Note colour and font come from the theme's extended values, with fallbacks, so
 * the sample follows the active theme.
 */
package com.selvivia.forcescore.compose.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvivia.forcescore.compose.theme.forcesExtendedColors
import com.selvivia.forcescore.compose.theme.forcesExtendedFontInfo
import com.selvivia.forcesmodels.viewmodels.OnboardingMenuHints
import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.symbol_edit_note
import forces.forcescore.generated.resources.symbol_file_open_24
import org.jetbrains.compose.resources.painterResource

/**
 * A static sample list row shown during onboarding: a file entry with its size, date and note,
 * followed by the row's overflow menu.
 */
@Composable
fun OnboardingShowcase() {
    // The outer row centres the content block and the menu vertically against each other.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) makes this inner row take all the width left after the menu is measured, so a
        // long title cannot push the menu off the row.
        Row(
            modifier = Modifier
                .weight(1f)
                .padding(start = 24.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is decorative, so its contentDescription is null and accessibility services
            // skip it.
            Icon(
                painter = painterResource(Res.drawable.symbol_file_open_24),
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 8.dp)
                    .size(24.dp),
                tint = MaterialTheme.colorScheme.onSurface,
            )
            Column(modifier = Modifier.fillMaxWidth()) {
                // The title is limited to one line and cut with an ellipsis, so a long name never
                // changes the row height.
                Text(
                    text = "Iron Hands \u00b7 Ironstorm 2000",
                    color = MaterialTheme.colorScheme.onSurface,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // The size and date labels sit 12dp apart in one line under the title.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The size and date labels are dimmed to 60% alpha of onSurface to give them
                    // less emphasis than the title.
                    Text(
                        text = "14 KB",
                        color = MaterialTheme.colorScheme.onSurface.copy(0.6f),
                        fontSize = 12.sp,
                    )
                    Text(
                        text = "Today",
                        color = MaterialTheme.colorScheme.onSurface.copy(0.6f),
                        fontSize = 12.sp,
                    )
                }
                // Falls back to the scheme's secondary colour when the theme defines no notes
                // colour; the note icon and text share this value, so they always match.
                val notesColor =
                    MaterialTheme.forcesExtendedColors.notes ?: MaterialTheme.colorScheme.secondary
                Row(
                    modifier = Modifier.padding(top = 4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The 14dp icon aligns to the top of the note text, so it stays beside the
                    // first line when the note wraps.
                    Icon(
                        painter = painterResource(Res.drawable.symbol_edit_note),
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = notesColor,
                    )
                    // The note may wrap to three lines before it is cut with an ellipsis.
                    Text(
                        text = "\u2694\ufe0f Tournament list. Needs a second Gladiator.",
                        modifier = Modifier.padding(start = 4.dp),
                        color = notesColor,
                        fontFamily = if (MaterialTheme.forcesExtendedFontInfo.notesMonospaced) {
                            // Monospace is used only when the theme marks notes as monospaced;
                            // null lets the labelSmall style's own font family apply.
                            FontFamily.Monospace
                        } else {
                            null
                        },
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 3,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
        // Overflow menu of the sample row, using the roster row's menu hints.
        SampleMoreMenu(
            OnboardingMenuHints.rosterRow,
            MaterialTheme.colorScheme.onSurface,
            48.dp,
            24.dp,
        )
    }
}
