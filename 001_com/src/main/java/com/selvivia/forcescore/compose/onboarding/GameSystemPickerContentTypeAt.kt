/*
 * Turns a per-game content-type function into an index-based one: position p1 returns the content
 * type of items[p1].
 */
package com.selvivia.forcescore.compose.onboarding

import com.selvivia.forcesmodels.viewmodels.SupportedGame

class GameSystemPickerContentTypeAt(
    val contentType: (SupportedGame) -> Any?,
    val items: List<SupportedGame>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return contentType(items.get(p1))
    }
}
