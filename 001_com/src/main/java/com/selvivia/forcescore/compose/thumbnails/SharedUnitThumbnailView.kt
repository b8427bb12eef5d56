/*
 * Draws a unit thumbnail as a bordered Material surface of fixed size and shape. The size
 * preference, or an explicit override, sets the edge length, while the border width always follows
 * the preference. The shape preference is reduced to a rounded clip shape unless a shape is passed
 * directly. The bytes are turned into an image that is remembered for each array instance. When
 * that gives an image, it is drawn cropped and zoomed, with an optional diagonal highlight that
 * repeats forever; otherwise the first two characters of the name are shown in a text style picked
 * by size.
 */
package com.selvivia.forcescore.compose.thumbnails

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.settings.ThumbnailAlignment
import com.selvivia.forcescore.settings.ThumbnailShape
import com.selvivia.forcescore.settings.ThumbnailSize
import java.util.Locale

/**
 * Edge length of the square thumbnail for each size preference; a non-null sizeOverride replaces
 * it but leaves the border width and text style tied to the preference.
 */
private val ThumbnailSize.sizeDp: Dp
    get() = when (this) {
        ThumbnailSize.XLarge -> 72.dp
        ThumbnailSize.Large  -> 52.5.dp
        ThumbnailSize.Small  -> 34.dp
    }

/**
 * Border width grows with the size preference; it is still taken from the preference when
 * sizeOverride sets a different box size.
 */
private val ThumbnailSize.strokeWidth: Dp
    get() = when (this) {
        ThumbnailSize.XLarge -> 2.dp
        ThumbnailSize.Large  -> 1.5.dp
        ThumbnailSize.Small  -> 1.dp
    }

/** Maps the thumbnail shape preference to a simple rounded clip shape. */
private fun thumbnailShape(shape: ThumbnailShape): Shape = when (shape) {
    // Several preferences share one approximation, so, for example, Circle, Oval and Pill all draw
    // the same full circle.
    ThumbnailShape.Circle,
    ThumbnailShape.Oval,
    ThumbnailShape.Pill          -> CircleShape
    // A fixed 8dp corner, so the square looks rounder at Small (34dp) than at XLarge (72dp).
    ThumbnailShape.Square        -> RoundedCornerShape(8.dp)
    // The Int overload is a percentage of the shorter side: 30 gives about 15.75dp corners on a
    // 52.5dp Large thumbnail.
    ThumbnailShape.Cookie4Sided,
    ThumbnailShape.Gem,
    ThumbnailShape.Pentagon      -> RoundedCornerShape(30)
    // The Float overload is in pixels, with 50px top corners and 20px bottom corners, so the
    // rounding in dp changes with screen density.
    ThumbnailShape.Arch,
    ThumbnailShape.Bun,
    ThumbnailShape.Fan,
    ThumbnailShape.Ghostish,
    ThumbnailShape.Heart,
    ThumbnailShape.Slanted       -> RoundedCornerShape(50f, 50f, 20f, 20f)
    ThumbnailShape.Arrow,
    ThumbnailShape.Triangle,
    ThumbnailShape.PixelTriangle -> RoundedCornerShape(30)
    ThumbnailShape.Burst,
    ThumbnailShape.SoftBurst,
    ThumbnailShape.Sunny,
    ThumbnailShape.Cookie        -> RoundedCornerShape(16.dp)
    // Small fixed corners keep this one nearly square.
    ThumbnailShape.PixelCircle   -> RoundedCornerShape(4.dp)
}

/**
 * Unit thumbnail: the decoded image (optionally with a moving shimmer), or the
 * first two letters of [name] when there is no image data.
 */
@Composable
fun SharedUnitThumbnailView(
    thumbnailData        : ByteArray?,
    name                 : String,
    thumbnailSize        : ThumbnailSize      = ThumbnailSize.Large,
    thumbnailAlignment   : ThumbnailAlignment = ThumbnailAlignment.Centered,
    thumbnailShape       : ThumbnailShape     = ThumbnailShape.Circle,
    shape                : Shape?             = null,
    showShimmer          : Boolean            = false,
    sizeOverride         : Dp?                = null,
    modifier             : Modifier           = Modifier
) {
    val sizeDp      = sizeOverride ?: thumbnailSize.sizeDp
    val sizeValue   = sizeDp.value
    // The same shape is used for the border, the surface, the image clip and the shimmer, so they
    // all keep one outline.
    val clipShape   = shape ?: thumbnailShape(thumbnailShape)
    val strokeWidth = thumbnailSize.strokeWidth

    // Array equality is by reference, so a new array with identical bytes is converted again; null
    // data skips conversion and leads to the initials.
    val imageBitmap = remember(thumbnailData) { thumbnailData?.toImageBitmap() }

    // Matters only when the crop cuts the image: Top keeps the top edge of the picture in view.
    val imageAlignment = when (thumbnailAlignment) {
        ThumbnailAlignment.Top      -> Alignment.TopCenter
        ThumbnailAlignment.Centered -> Alignment.Center
    }

    Surface(
        modifier         = modifier
            .size(sizeDp)
            .border(strokeWidth, MaterialTheme.colorScheme.outline, clipShape),
        shape            = clipShape,
        color            = MaterialTheme.colorScheme.surfaceVariant,
        shadowElevation  = 1.dp
    ) {
        Box(
            modifier         = Modifier.size(sizeDp),
            contentAlignment = Alignment.Center
        ) {
            if (imageBitmap != null) {
                // Crop fills the square, and then the layer scales the drawing by 25% about its
                // centre, cutting off more of the edges; the Surface's shape bounds what stays
                // visible.
                Image(
                    bitmap             = imageBitmap,
                    contentDescription = "Unit thumbnail",
                    modifier           = Modifier
                        .size(sizeDp)
                        .graphicsLayer(scaleX = 1.25f, scaleY = 1.25f)
                        .clip(clipShape),
                    alignment          = imageAlignment,
                    contentScale       = ContentScale.Crop
                )

                if (showShimmer) {
                    // The transition exists only in this branch, so it is created and disposed as
                    // showShimmer or the image presence changes.
                    val infiniteTransition = rememberInfiniteTransition(label = "shimmer")
                    // Diagonal highlight sweeping from beyond one corner to beyond the other.
                    val shimmerTranslate by infiniteTransition.animateFloat(
                        initialValue  = -sizeValue * 4,
                        targetValue   = sizeValue * 4,
                        animationSpec = infiniteRepeatable(
                            animation  = tween(durationMillis = 4629, easing = LinearEasing),
                            repeatMode = RepeatMode.Restart
                        ),
                        label         = "shimmer_translate"
                    )
                    // The band runs diagonally from translate−size to translate+size, and clamped
                    // transparent ends leave everything outside it clear. For a size of 52.5,
                    // translate sweeps from −210 to 210 every 4629 ms. At 0 the band spans
                    // (−52.5,−52.5) to (52.5,52.5), and its brightest stop sits at the origin
                    // corner.
                    Box(
                        modifier         = Modifier
                            .size(sizeDp)
                            .background(
                                brush = Brush.linearGradient(
                                    colors = listOf(
                                        Color.Transparent,
                                        Color.White.copy(alpha = 0.191f),
                                        Color.White.copy(alpha = 0.255f),
                                        Color.White.copy(alpha = 0.191f),
                                        Color.Transparent
                                    ),
                                    start  = Offset(shimmerTranslate - sizeValue, shimmerTranslate - sizeValue),
                                    end    = Offset(shimmerTranslate + sizeValue, shimmerTranslate + sizeValue)
                                ),
                                shape = clipShape
                            )
                    )
                }
            } else {
                // Names shorter than two characters are shown whole, and an empty name shows
                // nothing; Locale.ROOT keeps the uppercasing the same in every device locale.
                Text(
                    text            = name.take(2).uppercase(Locale.ROOT),
                    style           = when (thumbnailSize) {
                        ThumbnailSize.XLarge -> MaterialTheme.typography.titleMedium
                        ThumbnailSize.Large  -> MaterialTheme.typography.labelLarge
                        ThumbnailSize.Small  -> MaterialTheme.typography.labelMedium
                    },
                    color           = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
