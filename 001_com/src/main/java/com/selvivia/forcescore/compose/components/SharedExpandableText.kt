/*
 * Shows text cut to an estimated number of lines, with a toggle button that reveals the whole text
 * and a size animation when it grows or shrinks.
 */
package com.selvivia.forcescore.compose.components

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

@Composable
fun SharedExpandableText(
    text: String,
    lineLimit: Int,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.bodyMedium,
    color: Color = MaterialTheme.colorScheme.onSurface,
    expandButtonColor: Color = MaterialTheme.colorScheme.tertiary,
) {
    // Remembered across recompositions and starts collapsed, so long text first shows truncated.
    var isExpanded by remember { mutableStateOf(false) }

    // Approximate chars per line for detection and truncation
    val charactersPerLine = 80
    // Integer division rounds down, so 250 characters estimate 3 lines and anything under 80
    // characters estimates 0.
    val estimatedLines = text.length / charactersPerLine
    // A lineLimit of zero or below turns truncation and the button off.
    val shouldShowButton = lineLimit > 0 && estimatedLines > lineLimit

    // When collapsed, truncate, preferring a word boundary
    val displayMarkdown = if (!isExpanded && shouldShowButton) {
        val maxChars = lineLimit * charactersPerLine
        if (text.length > maxChars) {
            val truncated = text.take(maxChars)
            // Find last space for a clean break
            val lastSpace = truncated.lastIndexOf(' ')
            // With lineLimit 3, maxChars is 240; the cut moves back to the last space only if that
            // space sits past index 192, otherwise it cuts mid-word.
            if (lastSpace > maxChars * 0.8) truncated.take(lastSpace) + "..."
            else truncated + "..."
        } else {
            text
        }
    } else {
        text
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .animateContentSize(),
    ) {
        SharedMarkdownText(
            markdown = displayMarkdown,
            color = color,
            style = style,
        )

        if (shouldShowButton) {
            SharedShowMoreButton(
                isExpanded = isExpanded,
                onToggle = { isExpanded = !isExpanded },
                modifier = Modifier.padding(top = 6.dp),
                expandButtonColor = expandButtonColor,
            )
        }
    }
}
