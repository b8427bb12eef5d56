package com.selvivia.forcescore.settings

/** How large thumbnails render. */
enum class ThumbnailSize(val displayName: String) {
    Small("Small"),
    Large("Large"),
    XLarge("X-Large");

    /** Scale factor for detail layout values at this thumbnail size. */
    val unitDetailScale: Float
        get() = when (this) {
            Small -> 1.0f
            Large -> 1.5f
            XLarge -> 2.0f
        }
}
