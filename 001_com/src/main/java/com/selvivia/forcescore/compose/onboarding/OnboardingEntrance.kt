/*
 * Keeps 0-to-1 entrance progress for one row and for each card, and turns it into graphics-layer
 * modifiers that fade content in, slide it up and, for the row, grow it to full size.
 */
package com.selvivia.forcescore.compose.onboarding

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.Stable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

@Stable
internal class OnboardingEntrance(cardCount: Int) {
    internal val row = Animatable(0f)
    internal val cards = List(cardCount) { Animatable(0f) }

    fun rowModifier(): Modifier = Modifier.graphicsLayer {
        val p = row.value
        alpha = p
        translationY = (1f - p) * 28.dp.toPx()
        scaleX = 0.98f + 0.02f * p
        scaleY = scaleX
    }

    fun cardModifier(index: Int): Modifier {
        // An index with no card gets a plain Modifier, so that content shows at once without
        // animation.
        val card = cards.getOrNull(index) ?: return Modifier
        return Modifier.graphicsLayer {
            val p = card.value
            alpha = p
            translationY = (1f - p) * 14.dp.toPx()
        }
    }
}
