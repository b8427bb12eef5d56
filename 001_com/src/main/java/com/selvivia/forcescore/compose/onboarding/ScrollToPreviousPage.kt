package com.selvivia.forcescore.compose.onboarding

import androidx.compose.foundation.pager.PagerState

/**
 * Scrolls the pager to the previous page if one exists.
 */
suspend fun scrollToPreviousPage(pagerState: PagerState) {
    // Guard keeps page 0 from requesting page -1.
    if (pagerState.currentPage > 0) {
        pagerState.animateScrollToPage(pagerState.currentPage - 1)
    }
}
