/*
 * Builds the per-index content lambda for a lazy list of games. Index i renders a GameSystemCard
 * for items[i], marked selected when its repositoryId equals selectedRepositoryId, with the third
 * argument false while a download is in progress.
 */
package com.selvivia.forcescore.compose.onboarding

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.selvivia.forcesmodels.viewmodels.SupportedGame

internal fun GameSystemPickerItemContent(
    items: List<SupportedGame>,
    selectedRepositoryId: String?,
    downloadState: GameSystemDownloadState,
    onSelect: (SupportedGame) -> Unit
): @Composable LazyItemScope.(Int) -> Unit {
    val content: @Composable LazyItemScope.(Int) -> Unit = { it ->
        val game = items.get(it)
        val isSelected = game.repositoryId == selectedRepositoryId
        GameSystemCard(
            game,
            isSelected,
            !downloadState.isDownloading,
            remember(onSelect, game) {
                GameSystemPickerSelectAction(onSelect, game)
            }
        )
    }
    return content
}
