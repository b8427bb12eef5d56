package com.selvivia.forcescore.compose.onboarding

import androidx.compose.foundation.pager.PagerState
import com.selvivia.forcesmodels.viewmodels.OnboardingViewModel

/**
 * Syncs the current pager page to the ViewModel.
 */
suspend fun syncPageToViewModel(
    viewModel: OnboardingViewModel,
    pagerState: PagerState
) {
    // Reads currentPage once, so the ViewModel gets only the page at call time.
    viewModel.setCurrentPage(pagerState.currentPage)
}
