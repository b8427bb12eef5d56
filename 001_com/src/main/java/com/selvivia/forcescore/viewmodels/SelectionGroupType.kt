package com.selvivia.forcescore.viewmodels

/**
 * Reordering these constants changes their ordinal values and anything that sorts by them.
 */
enum class SelectionGroupType {
    STANDARD,               // Regular group
    EXPANDABLE,             // Can expand to show nested options
    COLLAPSIBLE_TOGGLE,     // Optional selectable group that can hide/show
    MODEL_GROUP_CONTAINER   // Group containing multiple models
}
