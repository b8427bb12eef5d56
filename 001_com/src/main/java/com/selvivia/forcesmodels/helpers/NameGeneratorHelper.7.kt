package com.selvivia.forcesmodels.helpers

import kotlinx.serialization.Serializable

open class NameGeneratorHelper {

    companion object {
        /**
         * Built on first use; lazy's default locking gives all threads one instance.
         */
        val shared: NameGeneratorHelper by lazy { NameGeneratorHelper() }
    }

    /**
     * No defaults: decoding fails if any list is absent.
     */
    @Serializable
    data class UniversalNames(
            val ork: RacialNameLists,
            val nurgle: RacialNameLists,
            val khorne: RacialNameLists,
            val slaanesh: RacialNameLists,
            val tzeentch: RacialNameLists,
            val daemon: FlexibleNameLists
    )
}
