/*
 * Applies factions download progress to the view model's state flows. Starting raises the loading
 * flag. Completed parses the CSV content into factions, records whether any were found, lowers the
 * flag and then starts the stratagems download. Failed stores the error message and lowers the
 * flag. Other progress values are ignored.
 */
package com.selvivia.forcesmodels.viewmodels

import com.selvivia.forcesmodels.network.DownloadProgress
import kotlinx.coroutines.flow.FlowCollector

    /**
    * Collector for factions download progress
     */
 class FactionsProgressCollector(
   private val viewModel: StrategemsViewModel
) : FlowCollector<DownloadProgress> {
override suspend fun emit(progress: DownloadProgress) {
        when (progress) {
            is DownloadProgress.Starting -> {
                viewModel._isLoadingFactions.value = true
            }
            is DownloadProgress.Completed -> {
                val list = viewModel.csvParser.parseFactionsCsv(progress.content)
                viewModel._factions.value = list
                viewModel._hasFactionsData.value = list.isNotEmpty()
                viewModel._isLoadingFactions.value = false
                // The stratagems download is started only after the factions download completes,
                // even if parsing gave no factions.
                viewModel.downloadStratagemsWithProgress()
            }
            is DownloadProgress.Failed -> {
                viewModel._errorMessage.value = progress.error.message
                viewModel._isLoadingFactions.value = false
            }
            else -> {}
        }
    }
}
