package com.selvivia.forcesmodels.scoring

/**
 * Const values are inlined into callers, so changing one needs dependent modules recompiled.
 */
object ScoreSetupOptions {
    /**
     * Whether user-defined score categories are shown during setup.
     */
    const val SHOW_CUSTOM_CATEGORIES = false
}
