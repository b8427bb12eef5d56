package com.selvivia.forcescore.compose.forcelist

import androidx.compose.runtime.MutableState

/**
 * `onClick` for a row: closes it when it is the open row, otherwise
 * makes it the open row.
 */
private class ToggleOpenRow(
    private val id: String,
    private val openRow: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Only one row id is held, so opening a row replaces any previously open one.
        openRow.value = if (openRow.value == id) null else id
    }
}
