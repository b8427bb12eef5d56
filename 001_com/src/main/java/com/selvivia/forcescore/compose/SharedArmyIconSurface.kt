/*
 * Renders a faction badge from an army image name. The name maps to a bundled drawable, which is
 * drawn as a tinted glyph inside layered badge shapes, with a diagonal highlight sweeping across
 * on top. Colours come from the snippet theme's hex strings, falling back to theme colours. When
 * no drawable matches, the glyph is the catalogue name's first two letters. The shimmer is the
 * last child of the same Box, so it paints over the badge and border.
 */
package com.selvivia.forcescore.compose

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.selvivia.forcescore.compose.components.FactionBadgeLayers
import com.selvivia.forcescore.compose.components.FactionBadgePalette
import com.selvivia.forcescore.compose.components.LocalFactionBadgeStyle
import com.selvivia.forcescore.compose.components.glyphPlacement
import com.selvivia.forcescore.settings.FactionBadgeStyle

import forces.forcescore.generated.resources.*

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

/**
 * Matching is exact and case-sensitive, so null, an unknown key or a differently cased key gives
 * null, which callers treat as "no image". Keys need not equal the resource suffix: "skaven"
 * resolves to army_icon_adeptus_skaven.
 */
fun armyIconResourceFor(imageResourceName: String?): DrawableResource? = when (imageResourceName) {
    "sisters_of_battle" -> Res.drawable.army_icon_sisters_of_battle
    "blades_of_khorne" -> Res.drawable.army_icon_blades_of_khorne
    "hedonites_of_slaanesh" -> Res.drawable.army_icon_hedonites_of_slaanesh
    "leagues_of_votann" -> Res.drawable.army_icon_leagues_of_votann
    "ossiarch_bonereapers" -> Res.drawable.army_icon_ossiarch_bonereapers
    "tau_empire" -> Res.drawable.army_icon_tau_empire
    "dragon" -> Res.drawable.army_icon_dragon
    "gondor" -> Res.drawable.army_icon_gondor
    "hobbit" -> Res.drawable.army_icon_hobbit
    "imperial_knights" -> Res.drawable.army_icon_imperial_knights
    "fellowship" -> Res.drawable.army_icon_fellowship
    "aeldari" -> Res.drawable.army_icon_aeldari
    "skaven" -> Res.drawable.army_icon_adeptus_skaven
    "spider" -> Res.drawable.army_icon_spider
    "terran" -> Res.drawable.army_icon_terran
    "wraith" -> Res.drawable.army_icon_wraith
    "sylvaneth" -> Res.drawable.army_icon_adeptus_sylvaneth
    "genestealer_cults" -> Res.drawable.army_icon_genestealer_cults
    "tyranids" -> Res.drawable.army_icon_tyranids
    "orruk_warclans" -> Res.drawable.army_icon_orruk_warclans
    "astra_militarum" -> Res.drawable.army_icon_astra_militarum
    "nighthaunt" -> Res.drawable.army_icon_adeptus_nighthaunt
    "protoss" -> Res.drawable.army_icon_protoss
    "cities_of_sigmar" -> Res.drawable.army_icon_cities_of_sigmar
    "drukhari" -> Res.drawable.army_icon_drukhari
    "sons_of_behemat" -> Res.drawable.army_icon_sons_of_behemat
    "elf" -> Res.drawable.army_icon_elf
    "orc" -> Res.drawable.army_icon_orc
    "orks" -> Res.drawable.army_icon_orks
    "wolf" -> Res.drawable.army_icon_wolf
    "zerg" -> Res.drawable.army_icon_zerg
    "disciples_of_tzeentch" -> Res.drawable.army_icon_disciples_of_tzeentch
    "eagle" -> Res.drawable.army_icon_eagle
    "human" -> Res.drawable.army_icon_human
    "kroot" -> Res.drawable.army_icon_kroot
    "troll" -> Res.drawable.army_icon_troll
    "imperial_navy" -> Res.drawable.army_icon_imperial_navy
    "chaos_space_marine" -> Res.drawable.army_icon_chaos_space_marine
    "ogor_mawtribes" -> Res.drawable.army_icon_ogor_mawtribes
    "kharadron_overlords" -> Res.drawable.army_icon_kharadron_overlords
    "maggotkin_of_nurgle" -> Res.drawable.army_icon_maggotkin_of_nurgle
    "helsmiths_of_hashut" -> Res.drawable.army_icon_helsmiths_of_hashut
    "black_rider" -> Res.drawable.army_icon_black_rider
    "soulblight_gravelords" -> Res.drawable.army_icon_soulblight_gravelords
    "chaos_daemons" -> Res.drawable.army_icon_chaos_daemons
    "adeptus_mechanicus" -> Res.drawable.army_icon_adeptus_mechanicus
    "adeptus_astartes" -> Res.drawable.army_icon_adeptus_astartes
    "stormcast_eternals" -> Res.drawable.army_icon_stormcast_eternals
    "grey_knights" -> Res.drawable.army_icon_grey_knights
    "fyreslayers" -> Res.drawable.army_icon_fyreslayers
    "seraphon" -> Res.drawable.army_icon_seraphon
    "flesheater_courts" -> Res.drawable.army_icon_flesheater_courts
    "beasts_of_chaos" -> Res.drawable.army_icon_beasts_of_chaos
    "chaos_knight" -> Res.drawable.army_icon_chaos_knight
    "lumineth_realmlords" -> Res.drawable.army_icon_lumineth_realmlords
    "idoneth_deepkin" -> Res.drawable.army_icon_idoneth_deepkin
    "daughters_of_khaine" -> Res.drawable.army_icon_daughters_of_khaine
    "necrons" -> Res.drawable.army_icon_necrons
    "inquisition" -> Res.drawable.army_icon_inquisition
    "adeptus_custodes" -> Res.drawable.army_icon_adeptus_custodes
    "gloomspite_gitz" -> Res.drawable.army_icon_gloomspite_gitz
    "chaos_marauders" -> Res.drawable.army_icon_chaos_marauders
    "dwarves" -> Res.drawable.army_icon_dwarves
    else -> null
}

@Composable
fun armyIconPainterFor(imageResourceName: String?): Painter? {
    // A null lookup returns before painterResource is called, so callers get null and fall back to
    // the text glyph.
    val res = armyIconResourceFor(imageResourceName) ?: return null
    return painterResource(res)
}

/**
 * The outer size is the badge box while imageSize is only the glyph area inside it, so with the
 * defaults (24dp and 20dp) the glyph leaves a 2dp margin on each side.
 */
@Composable
fun SharedArmyIconSurface(
    catalogueName: String,
    snippetTheme: SnippetTheme?,
    size: Dp = 24.dp,
    imageSize: Dp = 20.dp,
    showBorder: Boolean = false,
    borderColor: Color = MaterialTheme.colorScheme.primary,
    shape: Shape = CircleShape,
    modifier: Modifier = Modifier,
    style: FactionBadgeStyle = LocalFactionBadgeStyle.current,
) {
    // The background falls back to primaryContainer whenever parseHex yields null. The content
    // colour falls back to contrastOn of the already resolved background, so it follows that
    // fallback too.
    val backgroundColor = FactionBadgePalette.parseHex(snippetTheme?.backgroundColor) ?: MaterialTheme.colorScheme.primaryContainer
    val contentColor = FactionBadgePalette.parseHex(snippetTheme?.foregroundColor) ?: FactionBadgePalette.contrastOn(backgroundColor)
    val imagePainter = armyIconPainterFor(snippetTheme?.imageResourceName)

    // The border is added through then only when showBorder is set. It uses the badge's shape so
    // its outline matches the badge.
    Box(
        modifier = modifier
            .size(size)
            .then(if (showBorder) Modifier.border(2.dp, borderColor, shape) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // The outline is 5% of the badge size, for example 24dp gives 1.2dp. The lambda receives
        // the tint, glyph size and offset from FactionBadgeLayers, so the style decides the final
        // glyph colour rather than contentColor directly.
        FactionBadgeLayers(
            style = style,
            primary = backgroundColor,
            secondary = contentColor,
            shape = shape,
            size = size,
            glyphSize = imageSize,
            glyphOffsetY = 0.dp,
            outlineWidth = size * 0.05f,
        ) { tint, glyphSize, offsetY ->
            if (imagePainter != null) {
                // SrcAtop keeps the drawable's alpha as a mask and fills it with the tint. Crop
                // fills the glyph bounds and may trim the image's edges.
                Image(
                    painter = imagePainter,
                    contentDescription = catalogueName,
                    modifier = Modifier.glyphPlacement(glyphSize, offsetY),
                    contentScale = ContentScale.Crop,
                    colorFilter = ColorFilter.tint(tint, BlendMode.SrcAtop),
                )
            } else {
                // take(2) tolerates short names: "necrons" gives "NE", "A" gives "A", and an empty
                // name shows no text.
                Text(
                    text = catalogueName.take(2).uppercase(),
                    color = tint,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }

        // Drawn after FactionBadgeLayers in the same Box, so the highlight overlays the glyph and
        // border.
        ArmyIconShimmer(size, shape)
    }
}

/**
 * Draws a box of the given size and shape whose gradient position moves with an endless animation.
 * It has no content of its own.
 */
@Composable
private fun ArmyIconShimmer(
    size: Dp,
    shape: Shape,
) {
    // Each badge owns its own transition, which runs for as long as this composable stays in
    // composition.
    val infiniteTransition = rememberInfiniteTransition(label = "shimmer_animation")
    // The offset sweeps linearly from minus to plus four times the size's numeric value, then
    // jumps back. For size 24dp it runs from -96 to 96 over 4629 ms. The long range keeps the band
    // off the badge for much of each cycle.
    val translateAnim by infiniteTransition.animateFloat(
        initialValue = -size.value * 4,
        targetValue = size.value * 4,
        animationSpec = infiniteRepeatable(
            animation = tween(4629, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "shimmer_translate"
    )

    // The alpha ramp is symmetric, peaking at 0.255 in the middle, with transparent ends so the
    // band's edges fade out instead of showing a hard line.
    val shimmerColors = listOf(
        Color.Transparent,
        Color.White.copy(alpha = 0.191f),
        Color.White.copy(alpha = 0.255f),
        Color.White.copy(alpha = 0.191f),
        Color.Transparent
    )

    // The gradient spans a diagonal of width twice the size around the current offset t, from (t -
    // s, t - s) to (t + s, t + s). With s = 24 and t = 0 it runs from (-24, -24) to (24, 24).
    // Beyond those points the default clamping repeats the transparent end colours, so only the
    // band near t is visible. The background clips to the shape.
    Box(
        modifier = Modifier
            .size(size)
            .background(
                brush = Brush.linearGradient(
                    colors = shimmerColors,
                    start = Offset(translateAnim - size.value, translateAnim - size.value),
                    end = Offset(translateAnim + size.value, translateAnim + size.value)
                ),
                shape = shape
            )
    )
}
