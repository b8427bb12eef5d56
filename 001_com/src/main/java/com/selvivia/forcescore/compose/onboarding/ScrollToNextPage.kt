package com.selvivia.forcescore.compose.onboarding

import androidx.compose.foundation.pager.PagerState

/**
 * Scrolls the pager to the next page.
 */
suspend fun scrollToNextPage(pagerState: PagerState) {
    // Unlike the previous-page helper, the last page is not checked here.
    pagerState.animateScrollToPage(pagerState.currentPage + 1)
}
