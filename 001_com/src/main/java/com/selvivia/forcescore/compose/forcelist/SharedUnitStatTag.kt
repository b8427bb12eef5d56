/*
 * Renders a stat tag as an icon followed by a text label in a vertically centered row, and renders
 * nothing when the label is blank. One large flag switches the icon size, text style and end
 * padding together, while an optional color tints both the icon and the text.
 */
package com.selvivia.forcescore.compose.forcelist

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

@Composable
@Suppress("CyclomaticComplexMethod")
fun SharedUnitStatTag(
    icon: DrawableResource,
    name: String,
    color: Color? = null,
    large: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // A blank or whitespace-only name returns before anything is emitted, so no empty tag or stray
    // padding appears in the row.
    if (name.isBlank()) {
        return
    }

    // Large tags get a 20 dp icon with labelLarge text, and small ones get 16 dp with labelSmall.
    val size =
        if (large) {
            20.dp
        } else {
            16.dp
        }

    val style =
        if (large) {
            MaterialTheme.typography.labelLarge
        } else {
            MaterialTheme.typography.labelSmall
        }

    // End padding spaces out neighboring tags: 7 dp when large, 2 dp when small.
    val rightPadding =
        if (large) {
            7.dp
        } else {
            2.dp
        }

    // Without a color, the theme's tertiary color is used, and the same value also colors the text
    // so the two always match.
    val iconTint = color ?: MaterialTheme.colorScheme.tertiary

    Row(
        modifier = modifier
            .padding(end = rightPadding)
            .padding(bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            modifier = Modifier
                .size(size),
            painter = painterResource(icon),
            contentDescription = null,
            tint = iconTint,
        )
        Spacer(
            modifier = Modifier
                .width(4.dp),
        )
        Text(
            text = name,
            color = iconTint,
            textAlign = TextAlign.Center,
            style = style,
        )
    }
}
