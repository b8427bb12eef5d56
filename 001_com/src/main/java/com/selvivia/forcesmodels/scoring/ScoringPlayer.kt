/*
 * Identifies a player by id and name, serializable through kotlinx.serialization.
 */
package com.selvivia.forcesmodels.scoring

import kotlinx.serialization.Serializable

@Serializable
data class ScoringPlayer(val id: String, val name: String)
