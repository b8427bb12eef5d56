/*
 * Draws a card with a coloured title bar above an optional body text. The title bar shows the
 * title. When a source label is given, it follows the title after an en dash, in its own colour. A
 * non-blank body goes to SharedExpandableText together with the line limit, body typography and
 * body colour. The body background sits on the column, so it lies under both the title bar and the
 * body.
 */
package com.selvivia.forcescore.compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

/**
 * lineLimit is passed unchanged to SharedExpandableText. The colour defaults come from Material
 * theme roles, read when the card composes.
 */
@Composable
fun ForcesAbilityCard(
    title: String,
    body: String,
    lineLimit: Int = 0,
    modifier: Modifier = Modifier,
    titleColor: Color = MaterialTheme.colorScheme.primary,
    titleTextColor: Color = MaterialTheme.colorScheme.onPrimary,
    bodyBackground: Color = MaterialTheme.colorScheme.surface,
    bodyTextColor: Color = MaterialTheme.colorScheme.onSurface,
    sourceLabel: String? = null,
    sourceLabelColor: Color = MaterialTheme.colorScheme.tertiary,
) {
    // The 8dp padding is added to the caller's modifier outside the coloured column, so it leaves
    // a margin around the card.
    Box(
        modifier = modifier
            .padding(8.dp)
    ) {
        Column(
            modifier = Modifier
                .background(bodyBackground)
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(titleColor)
                    .padding(horizontal = 8.dp, vertical = 8.dp)
            ) {
                Text(
                    text = buildAnnotatedString {
                        append(title)
                        // For title "Charge" and label "Core", the text reads "Charge – Core", and
                        // only " – Core" takes sourceLabelColor.
                        sourceLabel?.let {
                            withStyle(
                                style = SpanStyle(color = sourceLabelColor)
                            ) {
                                append(" \u2013 $it")
                            }
                        }
                    },
                    color = titleTextColor,
                    style = MaterialTheme.typography.titleMedium
                )
            }
            // This column keeps its 16dp of vertical padding even when the body is skipped, so a
            // blank body still leaves space below the title.
            Column (
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
            ) {
                // isNotBlank also skips a body made only of whitespace.
                if (body.isNotBlank()) {
                    SharedExpandableText(
                        body,
                        lineLimit,
                        style = MaterialTheme.typography.bodyMedium,
                        color = bodyTextColor
                    )
                }
            }
        }
    }
}
