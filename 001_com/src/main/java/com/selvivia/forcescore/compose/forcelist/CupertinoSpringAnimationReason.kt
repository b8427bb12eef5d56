/*
 * Enum with two constants naming the cause of a spring animation.
 */
package com.selvivia.forcescore.compose.forcelist

internal enum class CupertinoSpringAnimationReason {
    FLING_FROM_OVERSCROLL,
    POSSIBLE_SPRING_IN_THE_END
}
