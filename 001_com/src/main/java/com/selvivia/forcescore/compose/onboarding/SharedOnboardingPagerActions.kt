package com.selvivia.forcescore.compose.onboarding

import androidx.compose.foundation.pager.PagerState
import com.selvivia.forcesmodels.viewmodels.OnboardingViewModel

/**
 * Shared helper functions for OnboardingPager navigation and state management.
 */


/**
 * Scrolls to the "Get Started" page.
 */
suspend fun scrollToGetStartedPage(pagerState: PagerState, getStartedPageIndex: Int) {
    // Animates to the page instead of jumping, so this must run inside a coroutine.
    pagerState.animateScrollToPage(getStartedPageIndex)
}

/**
 * Scrolls to the previous page with safety checks.
 */
suspend fun scrollToPreviousPage(pagerState: PagerState) {
    // On the first page this does nothing, which keeps the target index from dropping below zero.
    if (pagerState.currentPage > 0) {
        pagerState.animateScrollToPage(pagerState.currentPage - 1)
    }
}

/**
 * Scrolls to the next page.
 */
suspend fun scrollToNextPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(pagerState.currentPage + 1)
}

/**
 * Saves the current page index to the ViewModel.
 */
fun saveCurrentPage(viewModel: OnboardingViewModel, pagerState: PagerState) {
    // Records the pager's current page in the view model.
    viewModel.setCurrentPage(pagerState.currentPage)
}
