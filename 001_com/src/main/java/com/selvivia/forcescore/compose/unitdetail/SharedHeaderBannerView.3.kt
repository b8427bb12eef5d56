/*
 * Shows a unit's tag as a large headline that becomes an editable picker only when a save callback
 * is supplied. Tapping the edit button sets a remembered flag that opens a dropdown of fixed tag
 * choices. Each choice hands a literal string to onSaveTag and then clears the flag so the menu
 * closes. Two private helpers supply a small chevron icon and a back menu item built from the same
 * resources.
 */
package com.selvivia.forcescore.compose.unitdetail

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.edit_tag
import forces.forcescore.generated.resources.menu_back
import forces.forcescore.generated.resources.symbol_arrow_back_24
import forces.forcescore.generated.resources.symbol_chevron_right_24
import forces.forcescore.generated.resources.symbol_close_24
import forces.forcescore.generated.resources.symbol_edit_24
import forces.forcescore.generated.resources.tag_alpha_strike
import forces.forcescore.generated.resources.tag_assault
import forces.forcescore.generated.resources.tag_experimental
import forces.forcescore.generated.resources.tag_non_viable
import forces.forcescore.generated.resources.tag_remove
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * Chevron drawn at 14dp in onSurfaceVariant, the same size and tint as the edit icon below, with a
 * null contentDescription so accessibility services treat it as decoration.
 */
@Composable
private fun FallbackSubmenuChevron() {
    Icon(
        painter = painterResource(Res.drawable.symbol_chevron_right_24),
        contentDescription = null,
        modifier = Modifier.size(14.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * Back entry labelled from menu_back with a leading arrow; what going back does is left entirely
 * to the caller's onClick.
 */
@Composable
private fun FallbackBackMenuItem(onClick: () -> Unit) {
    DropdownMenuItem(
        text = { Text(stringResource(Res.string.menu_back)) },
        onClick = onClick,
        leadingIcon = {
            Icon(
                painter = painterResource(Res.drawable.symbol_arrow_back_24),
                contentDescription = null,
            )
        },
    )
}

/**
 * A null onSaveTag makes the tag read-only: plain text is shown with no button, tooltip or menu.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TagPickerButton(
    tag: String,
    onSaveTag: ((String) -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // The open flag is kept with remember, so it survives recomposition but not leaving the
    // composition; it starts closed each time.
    val showMenu = remember { mutableStateOf(false) }
    // The DropdownMenu is composed inside this Box, so it is anchored to it and opens at the
    // label's top-start corner.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        if (onSaveTag != null) {
            TooltipBox(
                positionProvider = TooltipDefaults.rememberTooltipPositionProvider(),
                tooltip = { PlainTooltip { Text(stringResource(Res.string.edit_tag)) } },
                state = rememberTooltipState(),
            ) {
                // Tight padding of 2dp by 4dp keeps the button close to the size of the plain
                // headline text in the read-only branch.
                TextButton(
                    onClick = { showMenu.value = true },
                    contentPadding =
                        PaddingValues(vertical = 2.dp, horizontal = 4.dp),
                ) {
                    Text(
                        text = tag,
                        style = MaterialTheme.typography.headlineMedium,
                    )
                    // This icon carries the edit_tag description, so the button is announced as an
                    // edit action rather than only by the tag text.
                    Icon(
                        painter = painterResource(Res.drawable.symbol_edit_24),
                        contentDescription = stringResource(Res.string.edit_tag),
                        modifier = Modifier.size(14.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        } else {
            Text(
                text = tag,
                style = MaterialTheme.typography.headlineMedium,
            )
        }
        // This second null check keeps the menu out of the read-only layout, so showMenu is only
        // ever set true while editing is possible.
        if (onSaveTag != null) {
            DropdownMenu(expanded = showMenu.value, onDismissRequest = { showMenu.value = false }) {
                // The label comes from a localized string resource, but the value saved is the
                // fixed English literal, so the stored tag does not change with the device
                // language.
                DropdownMenuItem(
                    text = {
                        Text(stringResource(Res.string.tag_assault))
                    },
                    onClick = {
                        onSaveTag("Assault")
                        showMenu.value = false
                    },
                    leadingIcon = { TagDot(TagAssault) },
                )
                DropdownMenuItem(
                    text = { Text(stringResource(Res.string.tag_alpha_strike)) },
                    onClick = {
                        onSaveTag("Alpha Strike")
                        showMenu.value = false
                    },
                    leadingIcon = { TagDot(TagAlphaStrike) },
                )
                DropdownMenuItem(
                    text = { Text(stringResource(Res.string.tag_experimental)) },
                    onClick = {
                        onSaveTag("Experimental")
                        showMenu.value = false
                    },
                    leadingIcon = { TagDot(TagExperimental) },
                )
                DropdownMenuItem(
                    text = { Text(stringResource(Res.string.tag_non_viable)) },
                    onClick = {
                        onSaveTag("Non-Viable")
                        showMenu.value = false
                    },
                    leadingIcon = { TagDot(TagNonViable) },
                )
                // The divider sets the removal entry apart from the four tag choices above it.
                HorizontalDivider()
                // Removal saves an empty string through the same callback and uses a close icon
                // instead of a TagDot.
                DropdownMenuItem(
                    text = { Text(stringResource(Res.string.tag_remove)) },
                    onClick = {
                        onSaveTag("")
                        showMenu.value = false
                    },
                    leadingIcon = {
                        Icon(
                            painter = painterResource(Res.drawable.symbol_close_24),
                            contentDescription = null,
                        )
                    },
                )
            }
        }
    }
}
