/*
 * Draws a 20 dp add icon for one option, tinted with the given primary color, or with the theme's
 * on-surface-variant color while busy.
 */
package com.selvivia.forcescore.compose.forcelist

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.symbol_add_24
import org.jetbrains.compose.resources.painterResource

/**
 * Add icon for a child force option; muted while busy.
 */
@Composable
private fun AddIconContent(
    name: String,
    busy: Boolean,
    primary: Color,
) {
    // The content description reads "Add " followed by the name, so accessibility services
    // announce which option the icon adds.
    Icon(
        painter = painterResource(Res.drawable.symbol_add_24),
        contentDescription = "Add $name",
        modifier = Modifier.size(20.dp),
        tint = if (busy) MaterialTheme.colorScheme.onSurfaceVariant else primary,
    )
}
