/*
 * Shows a close icon inside a clickable icon button, drawn at 20 dp in the theme's primary color.
 * The caller owns the click action and may replace the accessibility label.
 */
package com.selvivia.forcescore.compose.common

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.symbol_close_24
import org.jetbrains.compose.resources.painterResource

@Composable
fun SharedCloseButton(onClick: () -> Unit, modifier: Modifier = Modifier, contentDescription: String? = "Close") {
    IconButton(onClick = onClick, modifier = modifier) {
        val iconId = Res.drawable.symbol_close_24
        // painterResource is composable, so it has to run during composition, as it does here
        // inside the button's content.
        val painter = painterResource(iconId)
        Icon(
            painter = painter,
            contentDescription = contentDescription,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }
}
