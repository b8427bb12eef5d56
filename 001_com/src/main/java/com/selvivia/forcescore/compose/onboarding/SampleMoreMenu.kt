/*
 * Shows a look-alike overflow menu for the onboarding samples. Its only state is whether the menu
 * is open, remembered per call site. No hint carries an action of its own.
 */
package com.selvivia.forcescore.compose.onboarding

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.selvivia.forcesmodels.viewmodels.OnboardingMenuHint

/**
 * The overflow button of an onboarding sample row: it opens a menu that lists each entry the real
 * row's menu has, with a line on what it does. Picking a hint only closes the menu.
 */
@Composable
internal fun SampleMoreMenu(hints: List<OnboardingMenuHint>, tint: Color, buttonSize: Dp, iconSize: Dp) {
    // Starts closed each time the menu enters composition.
    var expanded by remember { mutableStateOf(false) }
    Box {
        // The sizes come from the caller so the button matches the row it sits in; tapping it only
        // opens the menu.
        IconButton(onClick = { expanded = true }, modifier = Modifier.size(buttonSize)) {
            Icon(Icons.Filled.MoreVert, contentDescription = "More", modifier = Modifier.size(iconSize), tint = tint)
        }
        // Tapping outside the menu dismisses it through onDismissRequest, which resets expanded.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Each hint becomes one two-line item, title over description, in list order.
            hints.forEach { hint ->
                DropdownMenuItem(
                    text = {
                        Column {
                            Text(hint.title, style = MaterialTheme.typography.bodyLarge)
                            Text(hint.description, style = MaterialTheme.typography.bodySmall)
                        }
                    },
                    onClick = { expanded = false },
                )
            }
        }
    }
}
