/*
 * Shows a small overflow button that opens a dropdown of edit, duplicate and delete actions,
 * listing only those whose callbacks are given. The open state is held locally, and each item
 * closes the menu before it calls its callback.
 */
package com.selvivia.forcescore.compose

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun PlatformOptionsMenuButton(
    onEdit: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null,
    onDuplicate: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    background: Color = MaterialTheme.colorScheme.background
) {
    // Kept with remember, so it survives recomposition, but callers cannot open or close the menu.
    var isExpanded by remember { mutableStateOf(false) }

    TextButton(
        onClick = { isExpanded = true },
        modifier = modifier.size(32.dp),
        enabled = enabled,
        contentPadding = PaddingValues(0.dp),
    ) {
        Text("⋯", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.headlineMedium)

        DropdownMenu(isExpanded, { isExpanded = false }) {
            // Items keep the order Edit, Duplicate, Delete whatever order the parameters are
            // passed in.
            onEdit?.let {
                DropdownMenuItem(text = { Text("Edit") }, onClick = { isExpanded = false; onEdit() })
            }
            onDuplicate?.let {
                DropdownMenuItem(text = { Text("Duplicate") }, onClick = { isExpanded = false; onDuplicate() })
            }
            onDelete?.let {
                // The divider is added only with Delete, and it still appears when Delete is the
                // only item.
                HorizontalDivider()
                DropdownMenuItem(text = { Text("Delete") }, onClick = { isExpanded = false; onDelete() } )
            }
        }
    }
}
