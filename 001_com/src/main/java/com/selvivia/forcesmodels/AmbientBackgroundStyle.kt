package com.selvivia.forcesmodels

/**
 * Ambient background style, identified by its [key].
 */
enum class AmbientBackgroundStyle(val key: String) {
    DUST("dust"),
    DRAW("draw"),
    DEAL("deal"),
    WIPE("wipe");

    /**
     * Opacity for theme-colored particles of this style.
     */
    val themeOpacity: Float
        get() = when (this) {
            DUST -> 0.7f
            DRAW -> 0.6f
            DEAL -> 0.6f
            WIPE -> 0.8f
        }

    companion object {
        /**
         * A null or unmatched key gives null, not a default style.
         */
        fun fromKey(key: String?): AmbientBackgroundStyle? = entries.firstOrNull { it.key == key }
    }
}
