/*
 * Renders one level of the header's more menu, the clickable tag label and the emoji tag choices.
 * Submenu navigation is a stack of item lists in submenuStack: the back item pops the top list, an
 * item with a nested list pushes it, and a leaf item runs its action and then closes everything
 * through closeAll. The tag label only opens the menu through showMenu, and each tag item passes a
 * string to onSaveTag before closing it.
 */
package com.selvivia.forcescore.compose.unitdetail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import com.selvivia.forcesmodels.EmojiTags

// Submenu list, tag picker label and emoji tag items of the header's more menu.
// Uses these members declared elsewhere in this file:
//   @Composable private fun FallbackBackMenuItem(onClick: () -> Unit)
//   private fun closeAll(showMenu: MutableState<Boolean>, showTagSubmenu: MutableState<Boolean>, submenuStack: MutableState<List<List<UnitMenuItem>>>)
//   @Composable private fun SubmenuItemText(sub: UnitMenuItem)
//   @Composable private fun ClearTagLabel()

@Composable
private fun ColumnScope.SubmenuContent(
    activeSubmenu: List<UnitMenuItem>,
    submenuStack: MutableState<List<List<UnitMenuItem>>>,
    showMenu: MutableState<Boolean>,
    showTagSubmenu: MutableState<Boolean>
) {
    // Back removes only the top level; dropLast on an empty stack yields an empty list rather than
    // failing.
    FallbackBackMenuItem { submenuStack.value = submenuStack.value.dropLast(1) }
    HorizontalDivider()
    activeSubmenu.forEach { sub ->
        DropdownMenuItem(
            text = { SubmenuItemText(sub) },
            onClick = {
                if (!sub.isLocked) {
                    // Locked items ignore clicks; a null or empty submenu counts as a leaf, so it
                    // runs the action instead of pushing.
                    val nested = sub.submenu
                    if (!nested.isNullOrEmpty()) {
                        // Appending makes the nested list the new top level shown.
                        submenuStack.value = (submenuStack.value + listOf(nested))
                    } else {
                        sub.onClick.invoke()
                        closeAll(showMenu, showTagSubmenu, submenuStack)
                    }
                }
            },
            leadingIcon = sub.leadingIcon
        )
    }
}

@Composable
private fun TagPickerButtonLabel(tag: String, showMenu: MutableState<Boolean>) {
    // Clicking only sets showMenu to true; the menu items reset it.
    Text(
        text = tag,
        modifier = Modifier
            .pointerHoverIcon(PointerIcon.Hand)
            .clickable { showMenu.value = true },
        style = MaterialTheme.typography.headlineMedium
    )
}

@Composable
private fun EmojiTagText(emojiTag: EmojiTags.EmojiTag) {
    Text(text = "${emojiTag.emoji}  ${emojiTag.label}")
}

@Composable
private fun ColumnScope.TagPickerMenuItems(
    onSaveTag: (String) -> Unit,
    showMenu: MutableState<Boolean>,
) {
    // Each item saves the tag's emoji, not its label, then closes only showMenu.
    EmojiTags.tags.forEach { emojiTag ->
        DropdownMenuItem(
            text = { EmojiTagText(emojiTag) },
            onClick = {
                onSaveTag.invoke(emojiTag.emoji)
                showMenu.value = false
            }
        )
    }
    HorizontalDivider()
    // Passes an empty string to onSaveTag, then closes the menu.
    DropdownMenuItem(
        text = { ClearTagLabel() },
        onClick = {
            onSaveTag.invoke("")
            showMenu.value = false
        }
    )
}
