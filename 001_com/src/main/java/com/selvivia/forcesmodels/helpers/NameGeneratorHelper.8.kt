package com.selvivia.forcesmodels.helpers

import kotlinx.serialization.Serializable

open class NameGeneratorHelper {

    companion object {
        // Single shared instance, created on first use
        val shared: NameGeneratorHelper by lazy { NameGeneratorHelper() }
    }

    /**
     * Property names are the serialized keys, so renaming one breaks decoding of data written
     * under the old name.
     */
    @Serializable
    data class Warhammer40KNames(
        val tau: RacialNameLists,
        val eldar: RacialNameLists,
        val votaan: RacialNameLists,
        val imperial: RacialNameLists,
        val mechanicum: RacialNameLists,
        val necron: RacialNameLists,
        val sistersOfBattle: RacialNameLists,
        val tyranid: RacialNameLists
    )
}
