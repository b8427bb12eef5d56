/*
 * Turns stratagem download progress events into view model state: the loading flag, the parsed
 * list, the has-data flag and the error message.
 */
package com.selvivia.forcesmodels.viewmodels

import com.selvivia.forcesmodels.network.DownloadProgress
import kotlinx.coroutines.flow.FlowCollector

private class StrategemsViewModelDownloadStratagemsWithProgressCollector(
    private val viewModel: StrategemsViewModel,
) : FlowCollector<DownloadProgress> {
    override suspend fun emit(progress: DownloadProgress) {
        when (progress) {
            is DownloadProgress.Starting -> {
                viewModel._isLoadingStratagems.value = true
            }
            is DownloadProgress.Completed -> {
                // Parsing runs inside emit, so the next progress event is handled only after the
                // CSV is parsed.
                val stratagems = viewModel.csvParser.parseStratagemsCsv(progress.content)
                viewModel._stratagems.value = stratagems
                viewModel._hasStratagemsData.value = stratagems.isNotEmpty()
                // The list and the has-data flag are set before loading is marked finished.
                viewModel._isLoadingStratagems.value = false

                // Apply filters if stratagems were loaded
                if (stratagems.isNotEmpty()) {
                    // An empty result skips filtering, so the filtered state stays as it was.
                    viewModel.applyFilters()
                }
            }
            is DownloadProgress.Failed -> {
                viewModel._errorMessage.value = progress.error.message
                // A failure changes only the error and the loading flag and keeps the previous
                // stratagem list.
                viewModel._isLoadingStratagems.value = false
            }
            else -> { /* Other progress states leave the state unchanged */ }
        }
    }
}
