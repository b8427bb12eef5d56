/*
 * Serializable score entry styles, each flagged by whether bare point values are accepted.
 */
package com.selvivia.forcesmodels.scoring

import kotlinx.serialization.Serializable

@Serializable
enum class ScoreInputStyle {
    INCREMENT,
    FIXED_COMPLETION,
    BOOLEAN,
    NUMERIC,
    CONDITIONS,
    CARD_SELECTION;

    val acceptsBarePoints: Boolean
        get() = when (this) {
            INCREMENT,
            CONDITIONS,
            NUMERIC -> true
            FIXED_COMPLETION,
            BOOLEAN,
            CARD_SELECTION -> false
        }
}
