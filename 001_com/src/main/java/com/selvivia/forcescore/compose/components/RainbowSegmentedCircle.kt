/*
 * Draws a round badge made of eight equal pie slices, with a black dot and the given text in white
 * at its center. The outer Box stacks two layers that both take its size through matchParentSize.
 * The first layer is a Canvas that paints the slices and a surface-colored ring over their outer
 * edge. The second layer is a centered, circle-clipped Box that holds the dot and the text.
 */
package com.selvivia.forcescore.compose.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.center
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Passing any modifier replaces the default one, so a caller that sets its own modifier must also
 * set the size.
 */
@Composable
 fun RainbowSegmentedCircle(
    number: String,
    modifier: Modifier = Modifier
        .size(50.dp) // Default size
) {
    val segmentColors = listOf(
        Color(0, 122, 255),
        Color(51, 51, 51),
        Color(175, 82, 222),
        Color(255, 59, 47),
        Color(255, 149, 0),
        Color(229, 229, 229), // Белый
        Color(255, 204, 2),
        Color(53, 199, 89)
    )

    // The theme color is read here in composition because the Canvas draw block is not composable
    // and cannot read MaterialTheme.
    val surfaceColor = MaterialTheme.colorScheme.surface

    Box(modifier = modifier) {
    Canvas(
        modifier = Modifier.matchParentSize()
    ) {
        // Taking the smaller side keeps the circle inside a non-square area, for example 60×40 px
        // gives radius 20.
        val radius = size.minDimension / 2
        val centerX = size.center.x
        val centerY = size.center.y
        // With eight colors each slice spans 45°, and adding a color adds a slice.
        val sweepAngle = 360f / segmentColors.size

        // Draw the segmented background
        for (i in segmentColors.indices) {
            // The -90 offset starts slice 0 at the top. Angles grow clockwise on the y-down
            // canvas, so i = 2 gives 0°, the three o'clock position.
            val startAngle = i * sweepAngle - 90f
            val path = Path().apply {
                moveTo(centerX, centerY)
                addArc(
                    oval = Rect(
                        left = centerX - radius,
                        top = centerY - radius,
                        right = centerX + radius,
                        bottom = centerY + radius
                    ),
                    startAngleDegrees = startAngle,
                    sweepAngleDegrees = sweepAngle
                )
                // Joining the arc's end back to the center and closing makes the filled shape a
                // wedge rather than a chord segment.
                lineTo(centerX, centerY)
                close()
            }
            drawPath(
                path = path,
                color = segmentColors[i]
            )
        }

        // Draw the border
        drawCircle(
            color = surfaceColor,
            radius = radius,
            style = Stroke(width = 4.dp.toPx())
        )
    }


    // The content (number and center dot) is placed inside a Box on top of the Canvas
    Box(
        modifier = Modifier.matchParentSize().clip(CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // The center dot, drawn as a small Canvas
        Canvas(
            modifier = Modifier.size(24.dp)
        ) {
            // With no radius given, drawCircle uses half the canvas's smaller side, so the dot
            // fills the 24.dp canvas.
            drawCircle(
                color = Color.Black
            )
        }

        // The number, drawn using a Text composable over the Canvas
        Text(
            text = number,
            color = Color.White,
            fontSize = 16.sp
        )
    }
    }
}
