/*
 * Shows one mission's rules in a read-only alert dialog whose text area is a vertically scrolling
 * column. The column holds, in order, the markdown description, a scoring section, a mission
 * actions section and a dimmed note. Each part appears only when it has content or its check
 * passes. Both sections are drawn by InfoSection. The caller controls whether the dialog is shown,
 * because closing only calls onDismiss.
 */
package com.selvivia.forcescore.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.selvivia.forcescore.compose.components.SharedMarkdownText
import com.selvivia.forcesmodels.missions.PrimaryMissionData
import com.selvivia.forcesmodels.missions.W40k11eMatrix

/**
 * Read-only rules dialog for a Warhammer 40,000 11th Edition mission: the description plus the
 * mission's scoring and mission actions.
 */
@Composable
fun W40k11eMissionInfoDialog(
    mission: PrimaryMissionData,
    onDismiss: () -> Unit
) {
    // The Close button and a dismiss request both call onDismiss, so the caller must stop
    // composing this dialog there, or it stays open.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Close") }
        },
        title = {
            Text(mission.name, style = MaterialTheme.typography.headlineSmall)
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // A blank description is skipped, so the 14.dp spacing never opens an empty gap at
                // the top.
                if (mission.description.isNotBlank()) {
                    SharedMarkdownText(
                        markdown = mission.description,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                // The scoring method is shown when set; otherwise the objectives text is
                // shown under the same label. Actions are rendered only when there are any.
                val scoring = mission.scoringMethod.takeIf { !it.isNullOrBlank() }
                    ?: mission.objectives?.takeIf { !it.isBlank() }
                // For example, a scoringMethod of "  " with objectives "Hold 2" shows "Hold 2". If
                // both are null or blank, the Scoring section is left out.
                scoring?.let { InfoSection(label = "Scoring", body = it) }
                // Each action is prefixed with a bullet and joined by newlines, so ["A", "B"]
                // becomes "• A\n• B" before it is rendered as markdown.
                mission.actions?.takeIf { it.isNotEmpty() }?.let { actions ->
                    InfoSection(
                        label = "Mission Actions",
                        body = actions.joinToString(separator = "\n") { "• $it" }
                    )
                }
                // The note is placed last and appears only when
                // W40k11eMatrix.isMatrixFallbackMission returns true for this mission.
                if (W40k11eMatrix.isMatrixFallbackMission(mission)) {
                    Text(
                        text = "Objective-by-objective scoring and mission actions come from the Warhammer 40,000 11th Edition mission pack — download it in Settings → Data.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.75f),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    )
}

/**
 * Draws an uppercased primary-colour label above its markdown body, 4.dp apart, filling the dialog
 * width.
 */
@Composable
private fun InfoSection(label: String, body: String) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(
            text = label.uppercase(),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium
        )
        // The body uses onSurface, while the description uses the softer onSurfaceVariant.
        SharedMarkdownText(
            markdown = body,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
