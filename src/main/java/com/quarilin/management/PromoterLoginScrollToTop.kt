package com.quarilin.management

import androidx.compose.foundation.ScrollState

/**
 * Suspends until the scroll jumps, without animation, to offset zero.
 */
private suspend fun scrollToTop(scroll: ScrollState) { scroll.scrollTo(0) }
