/*
 * Two thumbnail placements, each with its shown label.
 */
package com.selvivia.forcescore.settings

enum class ThumbnailAlignment(val displayName: String) {
    Top("Top"),
    Centered("Centered")
}
