/*
 * Handles faction download progress and, once the faction data is parsed and published, starts the
 * stratagem download. The two downloads therefore run in sequence.
 */
package com.selvivia.forcesmodels.viewmodels

import com.selvivia.forcesmodels.network.DownloadProgress
import kotlinx.coroutines.flow.FlowCollector

private class StrategemsViewModelDownloadWithProgressCollector(
    private val viewModel: StrategemsViewModel,
) : FlowCollector<DownloadProgress> {
    override suspend fun emit(progress: DownloadProgress) {
        when (progress) {
            is DownloadProgress.Starting -> {
                viewModel._isLoadingFactions.value = true
            }
            is DownloadProgress.Completed -> {
                // Process factions data
                val factions = viewModel.csvParser.parseFactionsCsv(progress.content)
                // Even an empty faction list goes on to the stratagem download.
                viewModel._factions.value = factions
                viewModel._hasFactionsData.value = factions.isNotEmpty()
                // The faction loading flag is cleared before the stratagem download begins.
                viewModel._isLoadingFactions.value = false

                // Now download stratagems with progress
                viewModel.downloadStratagemsWithProgress()
            }
            is DownloadProgress.Failed -> {
                // A failed faction download never starts the stratagem download.
                viewModel._errorMessage.value = progress.error.message
                viewModel._isLoadingFactions.value = false
            }
            else -> { /* Other progress states leave the state unchanged */ }
        }
    }
}
