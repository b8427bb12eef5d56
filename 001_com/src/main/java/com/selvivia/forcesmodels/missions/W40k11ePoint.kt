/*
 * A serializable x/y coordinate pair whose values both default to zero.
 */
package com.selvivia.forcesmodels.missions

import kotlinx.serialization.Serializable

@Serializable
data class W40k11ePoint(val x: Double = 0.0, val y: Double = 0.0)
