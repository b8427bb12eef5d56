/*
 * File-private converters copying x and y unchanged between Compose Velocity and Offset values.
 */
package com.selvivia.forcescore.compose.forcelist

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Velocity

private fun Velocity.toOffset(): Offset {
    return Offset(x, y)
}

private fun Offset.toVelocity(): Velocity {
    return Velocity(x, y)
}
