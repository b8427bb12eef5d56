/*
 * Summarizes a list of stat strings for each profile characteristic by delegating to
 * StatSummaryFormat. It uses numericDescending for movement, wounds and objective control, and
 * numericAscending for toughness, save and leadership.
 */
package com.selvivia.forcesmodels

object W40kStatSummary {
    fun movement(values: List<String>): String = StatSummaryFormat.numericDescending(values)

    fun toughness(values: List<String>): String = StatSummaryFormat.numericAscending(values)

    fun save(values: List<String>): String = StatSummaryFormat.numericAscending(values)

    fun wounds(values: List<String>): String = StatSummaryFormat.numericDescending(values)

    fun leadership(values: List<String>): String = StatSummaryFormat.numericAscending(values)

    fun objectiveControl(values: List<String>): String = StatSummaryFormat.numericDescending(values)
}
