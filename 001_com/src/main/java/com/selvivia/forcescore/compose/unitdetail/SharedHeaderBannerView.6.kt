/*
 * Builds a header "more" dropdown with an optional tag row, a list of unit menu items, edit-name
 * and edit-notes entries, and three popups anchored inside the outer menu: the main menu, one
 * submenu level and an emoji tag picker. Three remembered states decide which popup is open:
 * showMenu, showTagSubmenu and submenuStack. Tapping a leaf entry runs its callback and then calls
 * closeAll, which hides every popup but does not call onDismiss. onDismiss runs only when the
 * outer menu itself is dismissed.
 */
package com.selvivia.forcescore.compose.unitdetail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.symbol_lock_24
import forces.forcescore.generated.resources.symbol_pencil_24
import forces.forcescore.generated.resources.symbol_square_and_pencil_24
import org.jetbrains.compose.resources.painterResource

/**
 * Each optional callback that is null hides its row. The Set Tag row appears only when onSaveTag
 * is given.
 */
@Composable
private fun StateMachineHeaderMoreMenu(
    menuItems: List<UnitMenuItem>,
    onEditNameTapped: (() -> Unit)?,
    onEditNotesTapped: (() -> Unit)?,
    tag: String?,
    onSaveTag: ((String?) -> Unit)?,
    onDismiss: () -> Unit,
) {
    // The menu starts expanded, so it opens as soon as the caller composes it. After closeAll, it
    // stays collapsed until this composable leaves composition and is composed again.
    var showMenu by remember { mutableStateOf(true) }
    var showTagSubmenu by remember { mutableStateOf(false) }
    // Every push replaces the whole list with a single level, so the stack never holds more than
    // one list.
    var submenuStack by remember { mutableStateOf(listOf<List<UnitMenuItem>>()) }

    // Resets all three states together, so no child popup stays open after the outer menu
    // collapses.
    fun closeAll() {
        showTagSubmenu = false
        submenuStack = emptyList()
        showMenu = false
    }

    // Tapping outside or pressing back resets local state and then tells the caller. A leaf tap
    // goes through closeAll alone.
    DropdownMenu(expanded = showMenu, onDismissRequest = { closeAll(); onDismiss() }) {

        // ── Set Tag ──────────────────────────────────────────────────────────
        if (onSaveTag != null) {
            DropdownMenuItem(
                text = { Text(if (tag != null) "Set Tag $tag" else "Set Tag") },
                onClick = { showTagSubmenu = true }
            )
            // The divider is drawn only when at least one row follows Set Tag, so there is no
            // trailing rule. For example, with no menu items and no edit callbacks, no divider
            // appears.
            val hasItemsBelow = menuItems.isNotEmpty() || onEditNameTapped != null || onEditNotesTapped != null
            if (hasItemsBelow) HorizontalDivider()
        }

        // ── Menu items ───────────────────────────────────────────────────────
        menuItems.forEach { item ->
            DropdownMenuItem(
                text = {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The label weight uses fill = false so a long label shrinks instead of
                        // pushing the lock icon or chevron out of the row. A short label keeps its
                        // natural width.
                        Text(
                            text = item.label,
                            modifier = Modifier.weight(1f, fill = false),
                            color = if (item.isLocked)
                                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f)
                            else
                                MaterialTheme.colorScheme.onSurface,
                        )
                        if (item.isLocked) {
                            // Locked items still show but ignore taps. Their dimmed label and lock
                            // icon show why.
                            Icon(
                                painter = painterResource(Res.drawable.symbol_lock_24),
                                contentDescription = "Requires Forces Pro",
                                modifier = Modifier.size(14.dp),
                                tint = MaterialTheme.colorScheme.primary.copy(alpha = 0.6f),
                            )
                        }
                        // A null submenu and an empty submenu both count as a leaf, with no
                        // chevron and a direct onClick.
                        if (!item.submenu.isNullOrEmpty()) FallbackSubmenuChevron()
                    }
                },
                leadingIcon = item.leadingIcon,
                onClick = {
                    if (item.isLocked) return@DropdownMenuItem
                    val sub = item.submenu
                    if (!sub.isNullOrEmpty()) {
                        // Opens the submenu popup by making the stack non-empty. The main menu
                        // stays expanded underneath it.
                        submenuStack = listOf(sub)
                    } else {
                        // The item callback runs before the popups close.
                        item.onClick()
                        closeAll()
                    }
                }
            )
        }

        // ── Submenu ──────────────────────────────────────────────────────────
        DropdownMenu(
            expanded = submenuStack.isNotEmpty(),
            onDismissRequest = { submenuStack = submenuStack.dropLast(1) }
        ) {
            // Only the top level is drawn, and each row shows just its label and icon. Because the
            // stack holds one level, dismissing with dropLast(1) closes this popup completely.
            submenuStack.lastOrNull()?.forEach { subItem ->
                DropdownMenuItem(
                    text = { Text(subItem.label) },
                    leadingIcon = subItem.leadingIcon,
                    onClick = {
                        if (subItem.isLocked) return@DropdownMenuItem
                        val nested = subItem.submenu
                        if (!nested.isNullOrEmpty()) {
                            // A deeper level replaces the current one, so the same popup redraws
                            // in place with the nested items.
                            submenuStack = listOf(nested)
                        } else {
                            subItem.onClick()
                            closeAll()
                        }
                    }
                )
            }
        }

        // ── Tag submenu ──────────────────────────────────────────────────────
        DropdownMenu(expanded = showTagSubmenu, onDismissRequest = { showTagSubmenu = false }) {
            // Whatever value the emoji items choose is passed to onSaveTag, and then every popup
            // closes.
            EmojiTagMenuItems { onSaveTag?.invoke(it); closeAll() }
        }

        // ── Edit Name / Edit Notes ───────────────────────────────────────────
        if (onEditNameTapped != null) {
            // Each edit entry calls its callback first and then closeAll, the same order as the
            // leaf items.
            DropdownMenuItem(
                text = { Text("Edit Name") },
                leadingIcon = { Icon(painterResource(Res.drawable.symbol_square_and_pencil_24), contentDescription = null) },
                onClick = { onEditNameTapped(); closeAll() }
            )
        }
        if (onEditNotesTapped != null) {
            DropdownMenuItem(
                text = { Text("Edit Notes") },
                leadingIcon = { Icon(painterResource(Res.drawable.symbol_pencil_24), contentDescription = null) },
                onClick = { onEditNotesTapped(); closeAll() }
            )
        }
    }
}

@Composable
private fun FallbackSubmenuChevron() {
    // A plain text glyph marks rows that open a submenu.
    Text("›", style = MaterialTheme.typography.bodyLarge)
}
