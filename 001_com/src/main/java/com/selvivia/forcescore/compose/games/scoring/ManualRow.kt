/*
 * Holds an editable name and max as Compose state, so composables reading them recompose on
 * change.
 */
package com.selvivia.forcescore.compose.games.scoring

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

private class ManualRow(name: String = "", max: String = "") {
    /**
     * Constructor arguments only seed the initial state values.
     */
    var name by mutableStateOf(name)
    var max by mutableStateOf(max)
}
