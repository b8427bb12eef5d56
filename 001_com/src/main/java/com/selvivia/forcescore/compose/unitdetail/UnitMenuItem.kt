package com.selvivia.forcescore.compose.unitdetail

import androidx.compose.runtime.Composable

/**
 * Represents a menu item
 * Supports nested submenus and locked items
 */
data class UnitMenuItem(
    val label: String,
    val onClick: () -> Unit = {},
    val isLocked: Boolean = false,
    val leadingIcon: @Composable (() -> Unit)? = null,
    val submenu: List<UnitMenuItem>? = null
)
