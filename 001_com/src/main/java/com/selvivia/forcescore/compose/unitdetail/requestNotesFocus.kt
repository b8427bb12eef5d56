/*
 * Asks the given FocusRequester to move focus to the element it is attached to.
 */
package com.selvivia.forcescore.compose.unitdetail

import androidx.compose.ui.focus.FocusRequester

internal fun requestNotesFocus(focusRequester: FocusRequester) {
    focusRequester.requestFocus()
}
