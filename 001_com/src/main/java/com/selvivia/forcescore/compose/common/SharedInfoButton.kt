/*
 * Shows an info icon inside a clickable icon button, drawn at 20 dp. Unlike the close button, it
 * lets the caller choose the tint, and the caller also owns the click action and the accessibility
 * label.
 */
package com.selvivia.forcescore.compose.common

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.symbol_info_24
import org.jetbrains.compose.resources.painterResource

@Composable
fun SharedInfoButton(onClick: () -> Unit, modifier: Modifier = Modifier, contentDescription: String? = "Info", tint: Color = MaterialTheme.colorScheme.onSurfaceVariant) {
    IconButton(onClick = onClick, modifier = modifier) {
        val iconId = Res.drawable.symbol_info_24
        val painter = painterResource(iconId)
        Icon(
            painter = painter,
            contentDescription = contentDescription,
            modifier = Modifier.size(20.dp),
            tint = tint
        )
    }
}
