/*
 * Bundles four callbacks into one value; each receives the GameVO it applies to.
 */
package com.selvivia.forcescore.compose.games

import com.selvivia.forcescore.appdatabase.games.GameVO

data class GameRowActions(
    val onOpen: (GameVO) -> Unit,
    val onDelete: (GameVO) -> Unit,
    val onRematch: (GameVO) -> Unit,
    val onAddToCalendar: (GameVO) -> Unit,
)
