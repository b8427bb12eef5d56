package com.selvivia.forcescore.compose.forcelist

// Swipe direction of the overscroll
internal enum class CupertinoOverscrollDirection {
    /**
     * Declaration order fixes ordinals, so UNKNOWN has ordinal 0 here.
     */
    UNKNOWN,
    VERTICAL,
    HORIZONTAL
}
