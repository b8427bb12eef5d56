/*
 * Builds pieces of the header's more-menu: a tag submenu and the row shown for each nested menu
 * item. The tag submenu lists every entry of EmojiTags.tags plus a "No Tag" option, and each
 * choice sends a string to onSaveTag before closing the menus through the shared showMenu,
 * showTagSubmenu and submenuStack states. The back item only clears showTagSubmenu. SubmenuItemRow
 * dims locked items and adds a chevron to items with children.
 */
package com.selvivia.forcescore.compose.unitdetail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selvivia.forcesmodels.EmojiTags

@Composable
private fun EmojiTagItemText(emojiTag: EmojiTags.EmojiTag) {
    Text(emojiTag.emoji + "  " + emojiTag.label)
}

/** Contents of the emoji tag submenu: a back item, one item per tag and a "no tag" item. */
@Composable
private fun ColumnScope.TagSubmenuContent(
    onSaveTag: (String) -> Unit,
    showTagSubmenu: MutableState<Boolean>,
    showMenu: MutableState<Boolean>,
    submenuStack: MutableState<List<List<UnitMenuItem>>>
) {
    FallbackBackMenuItem(onClick = { setShowTagSubmenu(showTagSubmenu, false)})
    HorizontalDivider()
    // Each click lambda is remembered per onSaveTag and tag, so it is rebuilt only when either
    // changes.
    EmojiTags.tags.forEach { tag ->
        DropdownMenuItem(
            text = {
                EmojiTagItemText(tag) },
            onClick = remember(onSaveTag, tag) {
                {
                    onSaveTag(tag.emoji)
                    // The save runs first, then the whole menu closes rather than returning to the
                    // parent level.
                    StateMachineHeaderMoreMenuCloseAll(showMenu, showTagSubmenu, submenuStack)
                }
            }
        )
    }
    HorizontalDivider()
    DropdownMenuItem(
        text = { Text("No Tag") },
        onClick = remember(onSaveTag) {
            {
                // Clearing the tag sends an empty string through the same callback used for real
                // emojis.
                onSaveTag("")
                StateMachineHeaderMoreMenuCloseAll(showMenu, showTagSubmenu, submenuStack)
            }
        }
    )
}

@Composable
private fun SubmenuItemRow(sub: UnitMenuItem) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            text     = sub.label,
            modifier = Modifier.weight(1f, fill = false),
            color    = if (sub.isLocked) MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f)
            else MaterialTheme.colorScheme.onSurface
        )
        // Items that open a further submenu get a chevron
        if (!sub.submenu.isNullOrEmpty()) FallbackSubmenuChevron()
    }
}
