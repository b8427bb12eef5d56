package com.selvivia.forcescore.images

import kotlin.math.max

/**
 * Pick a power-of-two `BitmapFactory.Options.inSampleSize` that downsamples a
 * source image of [width]×[height] such that its longest edge is still at
 * least [maxDimensionPx] after sampling.
 *
 * The samples returned are powers of 2 (1, 2, 4, 8, ...) because that's what
 * `BitmapFactory` actually honours; non-power-of-2 values get rounded down
 * internally and would produce a different output size than we predicted.
 */
fun sampleSize(width: Int, height: Int, maxDimensionPx: Int): Int {
    // Non-positive sizes or limits mean no sampling.
    if (width <= 0 || height <= 0 || maxDimensionPx <= 0) return 1
    var size = 1
    val maxDim = max(width, height)
    // For example, 4000×3000 with a limit of 1000 gives 2 (2000), then 4 (1000), and stops before
    // 8 (500). The result is 4.
    while (maxDim / (size * 2) >= maxDimensionPx) {
        size *= 2
    }
    return size
}
