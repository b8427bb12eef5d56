/*
 * Formats a UnitEdgeDTO for display by always reading its stronger conditional direction.
 */
package com.selvivia.forcescore.meta.models

import kotlin.math.max
import kotlin.math.roundToInt

fun UnitEdgeDTO.strongestConditional(): Float = max(conditionalBGivenA, conditionalAGivenB)

/**
 * On a tie unitA is the predictor; predictedUnit repeats the same test to name the other side.
 */
fun UnitEdgeDTO.predictorUnit(): String =
    if (conditionalBGivenA >= conditionalAGivenB) unitA else unitB

fun UnitEdgeDTO.predictedUnit(): String =
    if (conditionalBGivenA >= conditionalAGivenB) unitB else unitA

fun UnitEdgeDTO.directedSummary(): String {
    val pct = (strongestConditional() * 100).roundToInt()
    return "$pct% of armies with ${predictorUnit()} also take ${predictedUnit()}"
}

fun UnitEdgeDTO.formattedConditional(): String = "${(strongestConditional() * 100).roundToInt()}%"

/**
 * Below 1.05 reads as chance; otherwise one decimal, e.g. 1.27 gives 12.7, rounds to 13, then
 * 1.3×.
 */
fun UnitEdgeDTO.formattedLift(): String =
    if (lift < 1.05f) "~chance"
    else "${(lift * 10).roundToInt() / 10f}×"
