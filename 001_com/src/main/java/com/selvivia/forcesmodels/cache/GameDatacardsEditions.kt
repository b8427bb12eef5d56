package com.selvivia.forcesmodels.cache

/**
 * Edition codes used to key the per-edition game-datacards cache.
 */
object GameDatacardsEditions {
    /**
     * This value becomes part of the cache file name, so this edition is stored as
     * "gdc-11th.json".
     */
    const val ELEVENTH = "11th"
}
