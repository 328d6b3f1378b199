package com.example

import androidx.compose.foundation.pager.PagerState

/** Animates the pager to the next onboarding slide. */
suspend fun animateToNextPage(pagerState: PagerState) {
    // Suspends until the scroll animation completes. The target is always one past the current
    // page.
    pagerState.animateScrollToPage(pagerState.currentPage + 1)
}
