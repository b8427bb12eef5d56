package com.selvivia.forcesmodels.helpers

import kotlinx.serialization.Serializable

open class NameGeneratorHelper {

    companion object {
        /**
         * Built on first access; default lazy locking means concurrent callers all receive this
         * one base-class instance, never a subclass.
         */
        val shared: NameGeneratorHelper by lazy { NameGeneratorHelper() }
    }

    // NameGenerator data classes

    @Serializable
    data class AgeOfSigmarNames(
        val citiesOfSigmar: RacialNameLists,
        val stormcastEternal: RacialNameLists,
        val soulblightGravelords: RacialNameLists,
        val megaGargant: RacialNameLists,
        val seraphon: RacialNameLists,
        val ossiarchBonereapers: FlexibleNameLists
    )

    @Serializable
    data class BattlefleetGothicNames(val loyalist: RacialNameLists)

}
