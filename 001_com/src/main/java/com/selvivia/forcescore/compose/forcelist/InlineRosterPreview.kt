package com.selvivia.forcescore.compose.forcelist

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/** The units a child force brings, read-only, and a button that adds it. */
@Composable
internal fun InlineRosterPreview(
    units: List<String>,
    onAdd: () -> Unit,
) {
    Column {
        Text(
            text = units.joinToString(" · "),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        TextButton(onClick = onAdd) { Text("Add to army") }
    }
}
