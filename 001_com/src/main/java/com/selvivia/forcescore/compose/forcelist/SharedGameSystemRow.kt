/*
 * Draws a full-width row with a game system's badge and display name, followed by a themed
 * divider. When a menu builder is passed, the badge-and-name group becomes clickable, shows a
 * down-arrow marker and opens a dropdown beside it. The builder receives a dismiss callback that
 * closes the menu. Menu visibility is held in remembered local state, so it survives recomposition
 * but resets when the row leaves composition.
 */
package com.selvivia.forcescore.compose.forcelist

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenu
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
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.compose.components.SharedThemedDivider
import com.selvivia.forcesmodels.GameSystem

@Composable
fun SharedGameSystemRow(
    gameSystem: GameSystem,
    shape: Shape = CircleShape,
    menuContent: (@Composable ColumnScope.(dismiss: () -> Unit) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    var showMenu by remember { mutableStateOf(false) }
    // The dismiss lambda is remembered once, so the same instance goes to both onDismissRequest
    // and the menu builder, letting menu items close the menu after they act.
    val dismiss: () -> Unit = remember { { showMenu = false } }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The Box wraps only the badge-and-name group, so the DropdownMenu is positioned against
        // that group rather than the full-width outer row.
        Box {
            Row(
                modifier = Modifier
                    .padding(start = 16.dp)
                    .then(
                        if (menuContent != null) Modifier.clickable { showMenu = true }
                        else Modifier
                    ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SharedGameSystemCircleBadge(
                    gameSystem = gameSystem,
                    size = 24.dp,
                    shape = shape,
                    modifier = Modifier.padding(end = 8.dp),
                )
                Text(
                    text = gameSystem.displayName,
                    style = MaterialTheme.typography.bodyMedium,
                )
                if (menuContent != null) {
                    Text(
                        text = " \u25be",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            if (menuContent != null) {
                DropdownMenu(
                    expanded = showMenu,
                    onDismissRequest = dismiss,
                ) {
                    menuContent(dismiss)
                }
            }
        }
    }

    // The divider sits outside the padded row and is drawn after every row, with or without a
    // menu.
    SharedThemedDivider()
}
