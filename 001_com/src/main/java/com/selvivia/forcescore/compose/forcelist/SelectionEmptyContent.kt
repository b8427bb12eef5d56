package com.selvivia.forcescore.compose.forcelist

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The placeholder row of a selection that holds nothing further. */
@Composable
fun SelectionEmptyContent(modifier: Modifier = Modifier) {
    Text(
        text = "Nothing selected here yet.",
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = modifier.fillMaxWidth().padding(16.dp),
    )
}
