package com.selvivia.forcescore.compose.unitdetail

/**
 * Layout variants of the unit detail header banner.
 */
enum class HeaderBannerLayout {
    /**
     * Reordering these changes their ordinal values.
     */
    Compact, Expanded
}
