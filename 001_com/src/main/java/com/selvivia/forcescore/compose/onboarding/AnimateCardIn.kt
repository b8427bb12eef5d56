package com.selvivia.forcescore.compose.onboarding

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

/**
 * For example, card 0 starts after 650ms and card 3 after 920ms.
 */
internal suspend fun animateCardIn(i: Int, card: Animatable<Float, AnimationVector1D>) {
    // Cards appear one after another, staggered by their index
    delay(650 + i * 90L)
    card.animateTo(1f, tween(durationMillis = 500, easing = EaseOutStandard))
}

/** Material's standard decelerate curve: fast at the start, settling gently. */
internal val EaseOutStandard: Easing = CubicBezierEasing(0f, 0f, 0f, 1f)
