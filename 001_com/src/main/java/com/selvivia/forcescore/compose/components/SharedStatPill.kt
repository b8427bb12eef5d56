/*
 * Renders game statistics as small Compose readouts whose look depends on the StatisticsLayout
 * read from LocalStatisticsLayout. SharedStatPillRow takes a list of StatPillData and picks one of
 * three forms: a single even row of SharedStatPill for the 40k layout, a SharedStatsDialView for
 * the Age of Sigmar layout, or a grid of SharedStatPill sized by the available width.
 * SharedStatPill reads the same composition local, so pills placed by the row follow the row's
 * layout. The dial draws its face and ring on two stacked canvases and then overlays text through
 * DialLabel and DialValue. SharedMiniStat is a separate icon-and-value chip.
 */
package com.selvivia.forcescore.compose.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

@Composable
fun SharedStatPill(
    icon: DrawableResource?,
    label: String,           // Full label (used outside the 40k layout)
    value: String,
    modifier: Modifier = Modifier,
    shortLabel: String? = null, // Abbreviated label (optionally used on 40k)
    subtitle: String? = null,   // Optional suffix shown next to the label
    onClick: (() -> Unit)? = null
) {
    // Reading the local here lets one call site serve every layout, and this pill recomposes when
    // a provider changes the layout.
    val layout = LocalStatisticsLayout.current
    // clickable is chained after the caller's modifier, so the click target covers whatever size
    // the caller set, such as the weight given by SharedStatPillRow.
    val clickModifier = if (onClick != null) {
        modifier.clickable(onClick = onClick)
    } else {
        modifier
    }

    // Only this branch uses shortLabel, and it ignores subtitle. The else branch uses the full
    // label and the subtitle and never reads shortLabel.
    if (layout == StatisticsLayout.Warhammer40k10thEdition) {
        // Keeps the titleMedium size and weight but takes the font family from titleLarge.
        val stat40kTextStyle = MaterialTheme.typography.titleMedium.copy(
            fontFamily = MaterialTheme.typography.titleLarge.fontFamily
        )
        Column(
            modifier = clickModifier,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Without a shortLabel, the label is cut to four characters and uppercased. For
            // example, "Movement" becomes "MOVE", and "Sv" stays whole as "SV".
            val labelToDisplay = shortLabel ?: label.take(4).uppercase()
            Text(
                text = labelToDisplay,
                modifier = Modifier.padding(horizontal = 4.dp),
                color = MaterialTheme.colorScheme.primary,
                style = stat40kTextStyle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(4.dp))
            // A fixed 50dp square, so every 40k value box is the same size whatever the value's
            // length. Only the top-start and bottom-end corners are cut.
            Box(
                modifier = Modifier
                    .size(50.dp)
                    .border(
                        width = 3.dp,
                        color = MaterialTheme.colorScheme.primary,
                        shape = CutCornerShape(
                            topStart = CornerSize(8.dp),
                            topEnd = CornerSize(0.dp),
                            bottomEnd = CornerSize(8.dp),
                            bottomStart = CornerSize(0.dp)
                        )
                    ),
                contentAlignment = Alignment.Center
            ) {
                // The icon is emitted before the value Text, so it sits underneath it. At alpha
                // 0.1 it shows only as a faint backdrop. A null icon leaves just the value.
                icon?.let {
                    Icon(
                        painter = painterResource(it),
                        contentDescription = null,
                        modifier = Modifier
                            .alpha(0.1f)
                            .size(44.dp)
                            .padding(4.dp),
                        tint = MaterialTheme.colorScheme.outline
                    )
                }
                // fillMaxWidth together with TextAlign.Center centres the value across the whole
                // 50dp box rather than only within the text's own width.
                Text(
                    text = value,
                    color = MaterialTheme.colorScheme.primary,
                    style = stat40kTextStyle,
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center,
                    maxLines = 1
                )
            }
        }
    } else {
        // Generic style: compact icon + label + value
        Row(
            modifier = clickModifier,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon is optional. When it is null, the label starts at the row's leading edge.
            icon?.let {
                Icon(
                    painter = painterResource(it),
                    contentDescription = null,
                    modifier = Modifier.size(32.dp).padding(horizontal = 4.dp),
                    tint = MaterialTheme.colorScheme.tertiary
                )
            }

            // softWrap = false with maxLines = 1 keeps the label on one line, because the value
            // needs the rest of the row.
            Text(
                text = label,
                modifier = Modifier.padding(horizontal = 4.dp),
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.tertiary,
                maxLines = 1,
                softWrap = false
            )

            // The subtitle is shown in the outline colour right after the label, and only when it
            // is given.
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    modifier = Modifier.padding(horizontal = 4.dp),
                    color = MaterialTheme.colorScheme.outline,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    softWrap = false
                )
            }
            
            // The weighted spacer takes all leftover width and pushes the value to the end of the
            // row. This works only when the caller gives the Row a bounded width, as the
            // weight(1f) from SharedStatPillRow does.
            Spacer(Modifier.weight(1f))
            
            // Spaced slashes are tightened to save width. For example, "3 / 5" is shown as "3/5",
            // while "3/5" and "3 /5" are left as they are.
            Text(
                text = value.replace(" / ", "/"),
                modifier = Modifier.padding(horizontal = 2.dp),
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.tertiary,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                softWrap = false
            )
        }
    }
}


@Composable
fun SharedMiniStat(
    icon: DrawableResource?,
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null
) {
    // Same click handling as SharedStatPill: the caller's modifiers come first and clickable wraps
    // the result.
    val clickModifier = if (onClick != null) modifier.clickable(onClick = onClick) else modifier

    // The label is never drawn. It reaches only accessibility services, which read the merged row
    // as one node. For example, label "Wounds" and value "12" are announced as "Wounds 12".
    Row(
        modifier = clickModifier.semantics(
            mergeDescendants = true
        ) {
            contentDescription = "$label $value"
        },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        icon?.let {
            Icon(
                painter = painterResource(it),
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            // The gap exists only together with the icon, so a null icon leaves no leading space
            // before the value.
            Spacer(Modifier.width(4.dp))
        }
        // With softWrap off and overflow Visible, a value wider than the row is drawn past its
        // bounds instead of being cut or ellipsised.
        Text(
            text = value,
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Visible,
            style = MaterialTheme.typography.titleSmall
        )
    }
}

/**
 * Stat pills laid out per the active [StatisticsLayout].
 *
 * - **40k 10th:** stats sit in a single horizontal row, evenly sized.
 * - **Age of Sigmar 4th:** stats render via [SharedStatsDialView] — a round
 *   dial with the accent stat's quadrant highlighted, crossing divider lines
 *   and a golden gradient ring. The first 4 stats are shown.
 * - **Generic:** picks 1–6 adaptive columns based on card width.
 */
@Composable
fun SharedStatPillRow(
    stats: List<StatPillData>,
    modifier: Modifier = Modifier,
    accentIndex: Int? = null
) {
    val layout = LocalStatisticsLayout.current

    // The AoS branch is the only one that uses accentIndex; the other layouts ignore it.
    when (layout) {
        StatisticsLayout.Warhammer40k10thEdition -> {
            Row(
                modifier = modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Every stat gets weight(1f), so all stats share one row in equal widths however
                // many there are. With 8 stats, each pill gets about one eighth of the width,
                // minus the 6dp gaps.
                stats.forEach { stat ->
                    SharedStatPill(
                        icon = stat.icon,
                        label = stat.label,
                        value = stat.value,
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }

        StatisticsLayout.WarhammerAgeOfSigmar4thEdition -> {
            Row(
                modifier = modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // The dial has a fixed size, so the centred Row only positions it. Stats beyond
                // the dial's four slots are not shown.
                SharedStatsDialView(stats = stats, accentIndex = accentIndex)
            }
        }

        else -> {
            BoxWithConstraints(
                modifier = modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp)
            ) {
                // maxWidth is the constraint after the vertical padding. For example, a 750dp card
                // gives 4 columns and a 299dp card gives 1.
                val columns = when {
                    maxWidth >= 1100.dp -> 6
                    maxWidth >= 900.dp -> 5
                    maxWidth >= 700.dp -> 4
                    maxWidth >= 500.dp -> 3
                    maxWidth >= 300.dp -> 2
                    else -> 1 // Very narrow fallback
                }

                // For example, 7 stats with 3 columns give rows of 3, 3 and 1. An empty list gives
                // no rows, so nothing is drawn.
                val rows = stats.chunked(columns)
                Column(
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    rows.forEach { rowStats ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            rowStats.forEach { stat ->
                                SharedStatPill(
                                    icon = stat.icon,
                                    label = stat.label,
                                    value = stat.value,
                                    modifier = Modifier.weight(1f)
                                )
                            }
                            // Add empty spacers to keep alignment if the row isn't full
                            repeat(columns - rowStats.size) {
                                // In that 7-stat, 3-column case, the last row gets 2 filler
                                // spacers. Its single pill then keeps a third of the width and
                                // lines up under the first column instead of stretching across the
                                // row.
                                Spacer(Modifier.weight(1f))
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The gradient offsets are pixels, not dp. The colours run along the diagonal for 200px from the
 * top-left corner, and past that point the last colour carries on (the default clamp tile mode). A
 * new Brush is built on every draw of the ring.
 */
private fun goldenGradient(): Brush = Brush.linearGradient(
    colors = listOf(
        Color(0xFFFFD700),
        Color(0xFFFFA500),
        Color(0xFFFFD700),
        Color(0xFF8B4513),
        Color(0xFFFFD700)
    ),
    start = Offset(0f, 0f),
    end = Offset(200f, 200f)
)

/**
 * The dial colours are fixed rather than taken from MaterialTheme, so the dial looks the same
 * under any colour scheme.
 */
private val DialFaceColor = Color(0xFF1C1C1C)
private val DialAccentColor = Color(0xFF2E5936)
private val DialDividerColor = Color(0xFFC2A14F)

// Start angle of the 90° wedge behind stat [index]: 0 = top, 1 = right, 2 = left, else bottom.
private fun dialQuadrantStartAngle(index: Int): Float = when (index) {
    // drawArc measures angles clockwise from the positive x axis, with y pointing down. So 225–315
    // is centred on 270 (up), 315–45 on 0 (right), 135–225 on 180 (left) and 45–135 on 90 (down).
    0 -> 225f
    1 -> 315f
    2 -> 135f
    else -> 45f
}

/**
 * A round dial-style stat readout: a dark circular face split into 4
 * quadrants by two crossing lines, with one stat at each compass point
 * (top, right, left, bottom). The quadrant at [accentIndex] is filled with
 * a brighter tone, and the whole dial is surrounded by a golden-gradient ring.
 */
@Composable
fun SharedStatsDialView(
    stats: List<StatPillData>,
    modifier: Modifier = Modifier,
    accentIndex: Int? = null
) {
    // One width is used twice: to inset the face by half of it, and as the ring's stroke. This
    // keeps the face edge on the ring's centre line.
    val ringWidth: Dp = 9.dp

    // The caller's modifier comes first, then a circular shadow, then a fixed 200dp size. That
    // size overrides any smaller size the caller might want.
    Box(
        modifier = modifier
            .shadow(4.dp, CircleShape)
            .size(200.dp),
        contentAlignment = Alignment.Center
    ) {
        // Dial face — drawn as a circle so it stays interior and clear of the
        // thick outer ring; the accent quadrant is a radial wedge.
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .padding(ringWidth / 2)
                .clip(CircleShape)
        ) {
            // Dark dial face
            drawCircle(color = DialFaceColor)

            // Accent wedge — fill the active stat's quadrant in a brighter tone
            if (accentIndex != null && accentIndex in stats.indices) {
                // A wedge is drawn only when accentIndex indexes into stats. For example,
                // accentIndex 3 with just 3 stats draws none. With 6 stats, indices 4 and 5 are
                // valid and fall to the bottom quadrant.
                val start = dialQuadrantStartAngle(accentIndex)
                // useCenter makes a pie slice from the centre. The canvas is clipped to a circle,
                // so the slice fills exactly one quarter of the face.
                drawArc(
                    color = DialAccentColor,
                    startAngle = start,
                    sweepAngle = 90f,
                    useCenter = true
                )
            }

            // X via 2 strike-through lines cutting across each other
            val dividerWidth = 1.5.dp.toPx()
            // The corner-to-corner diagonals run at 45° and 135°, the same angles that bound the
            // accent wedges. The CircleShape clip trims them to the face.
            drawLine(
                color = DialDividerColor,
                start = Offset(0f, 0f),
                end = Offset(size.width, size.height),
                strokeWidth = dividerWidth
            )
            // This second diagonal, running top-right to bottom-left, completes the X that
            // separates the four stat slots.
            drawLine(
                color = DialDividerColor,
                start = Offset(size.width, 0f),
                end = Offset(0f, size.height),
                strokeWidth = dividerWidth
            )
        }

        // Circular golden ring with a thin dark contour along its inner edge.
        Canvas(
            modifier = Modifier.fillMaxSize()
        ) {
            // For the 200dp box: diameter 200 − 9 = 191dp, radius 95.5dp. The 9dp stroke then
            // spans radii 91–100dp, so the outer edge meets the box edge exactly. The face, inset
            // 4.5dp, also has a 95.5dp radius, so the ring's inner half covers the face's rim.
            val ringDiameter = size.minDimension - ringWidth.toPx()
            val ringRadius = ringDiameter / 2
            // centre the ring stroke on this so it fills the held space
            // without clipping at the parent edge.
            drawCircle(
                brush = goldenGradient(),
                radius = ringRadius,
                style = Stroke(width = ringWidth.toPx())
            )
            // Thin dark contour along the inner edge of the gold band
            val innerContourRadius = ringRadius - ringWidth.toPx() / 2
            // With the numbers above, the contour sits at 95.5 − 4.5 = 91dp, the inner edge of the
            // band.
            drawCircle(
                color = Color.Black.copy(alpha = 0.55f),
                radius = innerContourRadius,
                style = Stroke(width = 1.dp.toPx())
            )
        }

        // Labels and values at the four compass points; needs at least 4 stats.
        if (stats.size >= 4) {
            // With fewer than 4 stats this overlay is skipped entirely, and only the face, wedge
            // and ring are drawn. zIndex keeps the text above the canvases.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // First stat — top
                Column(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .offset(y = 30.dp)
                        .zIndex(1f),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // At the top, the label sits above the value. At the bottom, the order is
                    // reversed, so each label lies toward the ring and the values toward the
                    // centre.
                    DialLabel(stats[0].label)
                    DialValue(stats[0].value)
                }
                // Second stat — right (vertical label to the right, value next to it)
                Row(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .offset(x = (-10).dp)
                        .zIndex(1f),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Modifier.rotate changes only drawing, not layout. The rotated label still
                    // takes its unrotated width in the Row, so long labels push the value inward.
                    DialValue(stats[1].value)
                    DialLabel(stats[1].label, modifier = Modifier.rotate(90f))
                }
                // Third stat — left (vertical label to the left, value next to it)
                Row(
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .offset(x = 10.dp)
                        .zIndex(1f),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Rotated −90° so the left label reads bottom to top, the mirror of the right
                    // label's +90°.
                    DialLabel(stats[2].label, modifier = Modifier.rotate(-90f))
                    DialValue(stats[2].value)
                }
                // Fourth stat — bottom
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .offset(y = (-30).dp)
                        .zIndex(1f),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Value first and label last, so the bottom label ends nearest the ring,
                    // mirroring the top slot.
                    DialValue(stats[3].value)
                    DialLabel(stats[3].label)
                }
            }
        }
    }
}

/**
 * The label is uppercased and drawn at a fixed 11sp in white. It ignores the theme so that it
 * stays readable on the fixed dark face.
 */
@Composable
private fun DialLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text.uppercase(),
        modifier = modifier,
        color = Color.White,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.5.sp,
        maxLines = 1
    )
}

/**
 * Values use a fixed 24sp in white for the same dark-face contrast. maxLines = 1 keeps multi-part
 * values on a single line.
 */
@Composable
private fun DialValue(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier,
        color = Color.White,
        fontSize = 24.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1
    )
}
