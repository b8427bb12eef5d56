/*
 * Describes a serializable resource with a name, an abbreviation, a starting value and bounds.
 */
package com.selvivia.forcesmodels.scoring

import kotlinx.serialization.Serializable

/**
 * Fields left out of serialized input take their defaults: startingValue and minimum become 0, and
 * maximum becomes null.
 */
@Serializable
data class ScoringResource(val id: String,
                           val name: String,
                           val abbreviation: String,
                           val startingValue: Int = 0,
                           val minimum: Int = 0,
                           val maximum: Int? = null)
