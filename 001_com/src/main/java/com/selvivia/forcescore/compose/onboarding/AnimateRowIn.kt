/*
 * Waits 200 ms, then springs the row progress to 1 with a slight bounce.
 */
package com.selvivia.forcescore.compose.onboarding

import androidx.compose.animation.core.spring
import kotlinx.coroutines.delay

internal suspend fun animateRowIn(entrance: OnboardingEntrance) {
    delay(200)
    entrance.row.animateTo(1f, spring(dampingRatio = 0.72f, stiffness = 400f))
}
