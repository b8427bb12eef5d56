/*
 * Binds one game to the selection callback, giving a no-argument action that calls onSelect(game).
 */
package com.selvivia.forcescore.compose.onboarding

import com.selvivia.forcesmodels.viewmodels.SupportedGame

internal fun GameSystemPickerSelectAction(
    onSelect: (SupportedGame) -> Unit,
    game: SupportedGame
): () -> Unit {
    return { onSelect(game) }
}
