package com.selvivia.forcesmodels.viewmodels

/**
 * One roster cost, such as "pts" with its value as the roster file writes it.
 */
data class CostData(
    val name: String,
    val value: String
)
