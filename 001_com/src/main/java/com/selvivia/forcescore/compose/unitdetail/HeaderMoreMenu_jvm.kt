/*
 * Supplies the unit detail header's overflow menu by passing each argument unchanged to
 * StateMachineHeaderMoreMenu; the tag, its save callback and both edit callbacks default to null.
 */
package com.selvivia.forcescore.compose.unitdetail

import androidx.compose.runtime.Composable

/**
 * JVM Desktop variant: forwards to [StateMachineHeaderMoreMenu].
 */
@Composable
internal fun HeaderMoreMenu(
    menuItems: List<UnitMenuItem>,
    tag: String? = null,
    onSaveTag: ((String) -> Unit)? = null,
    onEditNameTapped: (() -> Unit)? = null,
    onEditNotesTapped: (() -> Unit)? = null,
) {
    StateMachineHeaderMoreMenu(
        menuItems = menuItems,
        tag = tag,
        onSaveTag = onSaveTag,
        onEditNameTapped = onEditNameTapped,
        onEditNotesTapped = onEditNotesTapped,
    )
}
