/*
 * Renders a round more-options button that opens one of three dropdowns: the main menu, an Add Tag
 * form or a nested submenu. Three state values decide which dropdown is expanded, and each
 * expanded condition excludes the others, so one click handler can switch views by setting flags.
 * The main menu's Submenu entries start a stack of item lists, and the nested dropdown pushes onto
 * it or pops from it. The tag form hands the caller a single "color:text" string and then closes
 * the menu.
 */
package com.selvivia.forcescore.compose.unitdetail

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * More-options menu of the unit header: its open state, its tag submenu and its nested
 * submenu stack, and the dropdown menus that show them.
 */
@Composable
fun StateMachineHeaderMoreMenu(
    menuItems: List<UnitMenuItem>,
    tag: String? = null,
    onSaveTag: ((String) -> Unit)? = null,
    onEditNameTapped: (() -> Unit)? = null,
    onEditNotesTapped: (() -> Unit)? = null
) {
    // Master open flag; both the tag dropdown and the nested dropdown also require it, so clearing
    // it hides every dropdown at once.
    var showMenu by remember { mutableStateOf(false) }
    var showTagSubmenu by remember { mutableStateOf(false) }
    // Stack of item lists for nested submenus, innermost last; an empty stack means no nested
    // dropdown is showing.
    var submenuStack by remember { mutableStateOf<List<List<UnitMenuItem>>>(emptyList()) }

    // Shared by every dropdown's dismiss handler so that a tap outside resets all three values,
    // and a later open always starts at the main menu.
    fun closeAll() {
        showMenu = false
        showTagSubmenu = false
        submenuStack = emptyList()
    }

    Box(contentAlignment = Alignment.TopStart) {
        // Opening also clears the tag flag and the stack, because the main dropdown is expanded
        // only when both of those are cleared.
        IconButton(
            onClick = {
                showMenu = true
                showTagSubmenu = false
                submenuStack = emptyList()
            },
            modifier = Modifier.size(32.dp)
        ) {
            // Filled circle as the button's icon
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .drawBehind { drawCircle(Color(0xFF1E1522)) }
            )
        }
        // Expanded only at the top level, so it collapses as soon as the tag form or a nested
        // submenu takes over.
        DropdownMenu(
            expanded = showMenu && !showTagSubmenu && submenuStack.isEmpty(),
            onDismissRequest = { closeAll() }
        ) {
            // Main menu
            if (onSaveTag != null) {
                DropdownMenuItem(
                    text = { Text("Add Tag") },
                    onClick = {
                        showTagSubmenu = true
                        submenuStack = emptyList()
                    }
                )
            }
            menuItems.forEach { item ->
                when (item) {
                    is UnitMenuItem.Submenu -> {
                        // Replaces the stack with a single level instead of appending, so the main
                        // menu always starts a fresh nesting chain.
                        DropdownMenuItem(
                            text = { Text(item.label) },
                            onClick = {
                                submenuStack = listOf(item.items)
                                showTagSubmenu = false
                            }
                        )
                    }
                    is UnitMenuItem.Item -> {
                        // Runs the optional action, then closes everything; an item without an
                        // action still closes the menu.
                        DropdownMenuItem(
                            text = { Text(item.label) },
                            onClick = {
                                item.action?.invoke()
                                showMenu = false
                                showTagSubmenu = false
                                submenuStack = emptyList()
                            }
                        )
                    }
                }
            }
            // The divider and the edit entries appear only if at least one edit callback is given.
            // Each entry only invokes its callback and changes no menu state.
            if ((onEditNameTapped) != null || (onEditNotesTapped) != null) {
                HorizontalDivider()
                onEditNameTapped?.let {
                    DropdownMenuItem(
                        text = { Text("Edit Name") },
                        onClick = { it.invoke() }
                    )
                }
                onEditNotesTapped?.let {
                    DropdownMenuItem(
                        text = { Text("Edit Notes") },
                        onClick = { it.invoke() }
                    )
                }
            }
        }

        // Add Tag submenu
        if (onSaveTag != null) {
            // Back just clears the tag flag; showMenu stays set and the stack is empty, so the
            // main dropdown's condition becomes true again and it reappears.
            DropdownMenu(
                expanded = showMenu && showTagSubmenu,
                onDismissRequest = { closeAll() }
            ) {
                DropdownMenuItem(
                    text = { Text("Back") },
                    onClick = { showTagSubmenu = false }
                )
                HorizontalDivider()
                // On save, both flags are cleared. The stack is already empty because Add Tag
                // cleared it.
                TagMenuItemHelper(onSaveTag = { tag ->
                    onSaveTag(tag)
                    showTagSubmenu = false
                    showMenu = false
                })
            }
        }

        // Nested submenu
        val activeSubmenu = submenuStack.lastOrNull()
        // The top of the stack decides what shows. Outside this check, lastOrNull yields null on
        // an empty stack.
        if (showMenu && activeSubmenu != null) {
            DropdownMenu(
                expanded = true,
                onDismissRequest = { closeAll() }
            ) {
                // Pops one level. When that empties the stack, the whole menu closes rather than
                // returning to the main menu: with stack [A, B], Back shows A, and a second Back
                // closes everything.
                DropdownMenuItem(
                    text = { Text("Back") },
                    onClick = {
                        submenuStack = submenuStack.dropLast(1)
                        if (submenuStack.isEmpty()) showMenu = false
                    }
                )
                HorizontalDivider()
                // Items here close the menu after running their action, while Submenu entries push
                // their list and go one level deeper.
                activeSubmenu.forEachIndexed { index, item ->
                    when (item) {
                        is UnitMenuItem.Item -> DropdownMenuItem(
                            text = { Text(item.label) },
                            onClick = {
                                item.action?.invoke()
                                showMenu = false
                                submenuStack = emptyList()
                            }
                        )
                        is UnitMenuItem.Submenu -> DropdownMenuItem(
                            text = { Text(item.label) },
                            onClick = {
                                submenuStack = submenuStack + listOf(item.items)
                            }
                        )
                    }
                    // Dividers go between entries only: three items get dividers after index 0 and
                    // 1, none after the last.
                    if (index < activeSubmenu.size - 1) {
                        HorizontalDivider()
                    }
                }
            }
        }
    }
}

// Tag submenu row
@Composable
private fun TagMenuItemHelper(onSaveTag: (String) -> Unit) {
    var selectedColor by remember { mutableStateOf("#1C1C1C") }
    var text by remember { mutableStateOf("") }
    // Rejects empty or whitespace-only text. The length bound matches the truncation in
    // onValueChange, so typed text never exceeds it.
    val isValid = text.isNotBlank() && text.length <= 10

    Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp)) {
        Spacer(modifier = Modifier.height(4.dp))
        // Reset the fields each time the submenu opens
        LaunchedEffect(Unit) {
            // LaunchedEffect keyed on Unit runs once each time this content enters composition, so
            // each opening of the tag dropdown starts with an empty field and the default color.
            text = ""
            selectedColor = "#1C1C1C"
        }
        // Input is cut to its first 10 characters, so pasting "abcdefghijkl" leaves "abcdefghij".
        TextField(
            value = text,
            onValueChange = { new ->
                text = new.take(10)
            },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(FocusRequester())
                .padding(vertical = 4.dp),
            textStyle = LocalTextStyle.current.copy(fontSize = 14.sp),
            colors = TextFieldDefaults.colors(
                focusedContainerColor = Color(0xFFF2F2F7),
                unfocusedContainerColor = Color(0xFFF2F2F7),
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent
            ),
            shape = RoundedCornerShape(8.dp),
            singleLine = true,
            placeholder = { Text("Tag Text") }
        )
        Spacer(modifier = Modifier.height(4.dp))
        Text("Background Color", fontSize = 12.sp, color = Color(0xFF8E8E93))
        Row(modifier = Modifier.padding(vertical = 4.dp)) {
            // One small button per TagStatuses entry. Selection is an exact string match of bgHex
            // against selectedColor, so the highlight depends on identical hex spelling.
            TagStatuses.entries.forEach { status ->
                val isSelected = status.bgHex == selectedColor
                // The swatch's brightness picks light or dark label text so the status label stays
                // readable on its background.
                val isDark = isBackgroundDark(status.bgHex)
                SmallFloatingActionButton(
                    onClick = { selectedColor = status.bgHex },
                    modifier = Modifier
                        .size(24.dp)
                        .padding(start = 4.dp),
                    containerColor = asColorByHex(status.bgHex),
                    contentColor = if (isDark) ProductSansWhite else ProductSansDark
                ) {
                    Text(status.value, fontSize = 11.sp)
                }
            }
        }
        TextButton(
            onClick = {
                if (isValid) {
                    // Trims only at save time, after validation: text " Hot " with color "#1C1C1C"
                    // is sent as "#1C1C1C:Hot".
                    onSaveTag("$selectedColor:${text.trim()}")
                }
            },
            enabled = isValid,
            modifier = Modifier.padding(vertical = 4.dp)
        ) {
            // The label color follows the same isValid rule as the enabled flag, so it turns gray
            // whenever saving is blocked.
            Text("SAVE", color = if (isValid) Color(0xFF007AFF) else Color.Gray)
        }
        Spacer(modifier = Modifier.height(4.dp))
    }
}
