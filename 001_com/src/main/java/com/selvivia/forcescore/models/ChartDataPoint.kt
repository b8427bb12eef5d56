/*
 * Holds one chart point as two Float coordinates.
 */
package com.selvivia.forcescore.models

data class ChartDataPoint(
    val x: Float,
    val y: Float
) {
    /**
     * These overloads convert Int or Double arguments with toFloat, then delegate to the primary
     * constructor.
     */
    constructor(x: Int, y: Float): this(x.toFloat(), y)
    constructor(x: Double, y: Float): this(x.toFloat(), y)
    constructor(x: Float, y: Double): this(x, y.toFloat())
    constructor(x: Int, y: Double): this(x.toFloat(), y.toFloat())
}
