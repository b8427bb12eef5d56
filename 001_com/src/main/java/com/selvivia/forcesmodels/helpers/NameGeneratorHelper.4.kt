package com.selvivia.forcesmodels.helpers

import kotlinx.serialization.Serializable

open class NameGeneratorHelper {

    companion object {
        // Single shared instance, created on first access.
        val shared: NameGeneratorHelper by lazy { NameGeneratorHelper() }
    }

    /**
     * Property names double as serialized keys, so renaming one breaks decoding.
     */
    @Serializable
    data class GenderedNames(
        val first: List<String>,
        val last: List<String>
    )

    /**
     * Each region field is matched by its property name when decoding.
     */
    @Serializable
    data class MiddleEarthNames(
        val hobbit: RacialNameLists,
        val orc: RacialNameLists,
        val rohan: RacialNameLists,
        val gondor: RacialNameLists
    )
}
