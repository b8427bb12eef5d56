package com.selvivia.forcesmodels

/** Resolution of theme swatch selections against the offered swatches. */
object ThemeSwatches {
    /** The reserved id of the custom-colors pseudo-swatch; it resolves to no
     * swatch unless only swatches are considered. */
    const val CUSTOM = "custom"

    /**
     * Returns the offer whose id matches [swatchId], or the first offer if none
     * matches. [CUSTOM] resolves to null unless [swatchesOnly] is set.
     */
    @JvmOverloads
    fun resolve(
        offers: List<ThemeSwatch>,
        swatchId: String?,
        swatchesOnly: Boolean = false,
    ): ThemeSwatch? {
        // The custom id returns before any lookup, so it never matches or falls back to an offer.
        if (swatchId == CUSTOM && !swatchesOnly) return null
        // A null or unknown id falls back to the first offer; empty offers give null.
        return offers.firstOrNull { it.id == swatchId } ?: offers.firstOrNull()
    }
}
