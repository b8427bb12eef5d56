/*
 * Applies stratagems download progress to the view model's state flows. Starting raises the
 * loading flag. Completed parses the CSV into stratagems, records whether any were found, lowers
 * the flag and reapplies filters. Failed stores the error message and lowers the flag. Other
 * progress values are ignored.
 */
package com.selvivia.forcesmodels.viewmodels

import com.selvivia.forcesmodels.network.DownloadProgress
import kotlinx.coroutines.flow.FlowCollector

    /**
    * Collector for stratagems download progress
     */
 class StratagemsProgressCollector(
   private val viewModel: StrategemsViewModel
) : FlowCollector<DownloadProgress> {
override suspend fun emit(progress: DownloadProgress) {
        when (progress) {
            is DownloadProgress.Starting -> {
                viewModel._isLoadingStratagems.value = true
            }
            is DownloadProgress.Completed -> {
                val list = viewModel.csvParser.parseStratagemsCsv(progress.content)
                viewModel._stratagems.value = list
                viewModel._hasStratagemsData.value = list.isNotEmpty()
                viewModel._isLoadingStratagems.value = false
                // An empty parse skips applyFilters, so _filteredStratagems keeps its earlier
                // contents.
                if (list.isNotEmpty()) {
                    viewModel.applyFilters()
                }
            }
            is DownloadProgress.Failed -> {
                // The stored message is null if the error carries none.
                viewModel._errorMessage.value = progress.error.message
                viewModel._isLoadingStratagems.value = false
            }
            else -> {}
        }
    }
}
