/*
 * Maps a list position to the key of the game stored at that index.
 */
package com.selvivia.forcescore.compose.onboarding

import com.selvivia.forcesmodels.viewmodels.SupportedGame

class GameSystemPickerKeyAt(
    val key: (SupportedGame) -> Any,
    val items: List<SupportedGame>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return key(items.get(p1))
    }
}
