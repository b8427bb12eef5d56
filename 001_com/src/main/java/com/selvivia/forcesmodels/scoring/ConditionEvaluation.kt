/*
 * Serializable two-value enum telling whether evaluation is manual or automatic.
 */
package com.selvivia.forcesmodels.scoring

import kotlinx.serialization.Serializable

@Serializable
enum class ConditionEvaluation {
    MANUAL,
    AUTOMATIC,
}
