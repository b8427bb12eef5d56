/*
 * Identified, named series of chart points, with facts defaulting to an empty list.
 */
package com.selvivia.forcescore.models

data class ChartData(
    val id: String,
    val name: String,
    val dataPoints: List<ChartDataPoint>,
    val facts: List<String> = emptyList()
)
