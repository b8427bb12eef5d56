/*
 * Plain record of an action's name, start text and effect, with no serialization annotation.
 */
package com.selvivia.forcesmodels.missions

data class W40k11eMissionAction(
    val name: String,
    val startsText: String,
    val effect: String,
)
