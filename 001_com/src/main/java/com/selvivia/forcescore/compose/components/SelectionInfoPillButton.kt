/*
 * Shows a 36dp info icon button that calls the caller's click handler, with a content description
 * built from PortalCopy.SINGULAR_LOWER.
 */
package com.selvivia.forcescore.compose.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun SelectionInfoPillButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier is extended with the fixed size rather than replaced.
    IconButton(
        onClick = onClick,
        modifier = modifier.size(36.dp),
    ) {
        // A 20dp icon inside the 36dp button leaves 8dp on each side.
        Icon(
            imageVector = Icons.Filled.Info,
            contentDescription = "View ${PortalCopy.SINGULAR_LOWER}",
            modifier = Modifier.size(20.dp),
        )
    }
}
