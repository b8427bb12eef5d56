package com.selvivia.forcescore.compose.forcelist

import androidx.compose.foundation.OverscrollEffect
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.Velocity

/**
 * The roster list's overscroll effect. On the desktop a scroll or fling that reaches an edge
 * simply stops there: every delta goes to the list, and nothing is stretched or bounced.
 */
class CupertinoOverscrollEffect(
    val density: Float,
    val layoutDirection: LayoutDirection,
    val applyClampingToOffset: Boolean,
) : OverscrollEffect {
    override fun applyToScroll(delta: Offset, source: NestedScrollSource, performScroll: (Offset) -> Offset): Offset =
        performScroll(delta)

    override suspend fun applyToFling(velocity: Velocity, performFling: suspend (Velocity) -> Velocity) {
        performFling(velocity)
    }

    override val isInProgress: Boolean get() = false
}
