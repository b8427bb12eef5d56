/*
 * Renders a world map tab from per-country stats, with a popup for the country whose marker was
 * tapped. Loading, error and empty states are checked in that order, and each replaces the map.
 * Otherwise each country with coordinates becomes a marker, weighted by its share of the largest
 * army count. A tapped marker's country is stored in local `selected` state; a non-null value
 * composes `WorldMapCountryPopup` hosting `CountryStatPopup`, and either dismiss path clears it.
 * `armiesLabel` formats the army count shown in that popup.
 */
package com.selvivia.forcescore.compose.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.Velocity
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.meta.models.MetaCountryStatDTO
import com.selvivia.forcescore.tournaments.models.CountryDisplayNames
import com.selvivia.forcescore.tournaments.models.CountryGeoCoordinates
import com.selvivia.forcesmodels.AppCopy
import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.symbol_counter_1_24
import forces.forcescore.generated.resources.symbol_counter_2_24
import forces.forcescore.generated.resources.symbol_counter_3_24
import forces.forcescore.generated.resources.symbol_globe_24
import org.jetbrains.compose.resources.painterResource

/**
 * Shared "World Map" tab body for the Meta screen.
 *
 * Backed by `WorldMapView`. Each country with known coordinates
 * becomes a marker weighted by its reported armies. Tapping a marker
 * opens a "country stats" popup showing the top factions in that
 * country and the total armies reported.
 *
 * The faction-color + icon helpers are optional; when they are null
 * the map gets no per-marker icon or color resolvers.
 */
@Composable
fun SharedMetaWorldMapTab(
    countries: List<MetaCountryStatDTO>,
    isLoading: Boolean,
    errorMessage: String?,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    iconNameFor: ((faction: String) -> String)? = null,
    popupScale: Float = 1f,
    popupMaxWidth: Dp = 420.dp,
    popupStartInset: Dp = 0.dp,
    /**
     * Optional faction → color helper. When supplied, markers are
     * tinted by their top faction and the popup uses the same tint
     * on its badge.
     */
    colorForFaction: ((faction: String) -> Color)? = null
) {
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Branch order sets priority: while loading, a non-null error or an empty list is not
        // shown, and an error hides an empty list.
        when {
            isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            // Any tap on the whole error area calls `onRetry`; this box renders no separate
            // button.
            errorMessage != null -> Box(
                Modifier
                    .fillMaxSize()
                    .clickable { onRetry() },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "$errorMessage · tap to retry",
                    color = MaterialTheme.colorScheme.error,
                )
            }
            // The empty state appears only when not loading and no error is set.
            countries.isEmpty() -> SharedMetaEmptyState(
                icon = Res.drawable.symbol_globe_24,
                state = AppCopy.metaWorldMapEmpty,
            )
            else -> {
                // Swallows all scroll and fling deltas so gestures on
                // the map don't scroll any enclosing container.
                val consumeAllScroll = remember {
                    object : NestedScrollConnection {
                        override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset = available

                        override suspend fun onPreFling(available: Velocity): Velocity = available
                    }
                }
                // Held with `remember` and no key, so a selection stays open after `countries`
                // changes; it is cleared only by the popup's dismiss callbacks.
                var selected by remember { mutableStateOf<MetaCountryStatDTO?>(null) }
                // Stays 0 for an empty list or when every count is 0 or below, and the weight
                // formula checks for that to avoid dividing by zero.
                val maxArmies = countries.maxOfOrNull { it.armies } ?: 0

                // Keyed only on `countries`; `maxArmies` is derived from the same list, so cached
                // weights stay consistent with it.
                val markers = remember(countries) {
                    // Countries that `coordinatesFor` cannot place are dropped here, so they get
                    // no marker and can never be selected on the map.
                    countries.mapNotNull { country ->
                        val coords = CountryGeoCoordinates.coordinatesFor(country.region)
                            ?: return@mapNotNull null
                        val (lat, lon) = coords
                        // The weight is a fraction of the largest count; for example, with a
                        // maximum of 200, a country with 50 armies gets 50 / 200 = 0.25, and the
                        // largest gets 1.0.
                        WorldMapMarker(
                            id = country.region,
                            latitude = lat,
                            longitude = lon,
                            weight = if (maxArmies > 0) country.armies.toFloat() / maxArmies else 0f,
                            data = country,
                        )
                    }
                }

                // Remembered without keys so `WorldMapView` always gets the same lambda; it writes
                // the `selected` state, which opens the popup.
                val onMarkerClick: (MetaCountryStatDTO) -> Unit = remember {
                    { m ->
                        ForcesLog.d("SharedMetaWorldMapTab: onMarkerClick -> ${m.region}")
                        selected = m
                    }
                }

                WorldMapView(
                    markers = markers,
                    onMarkerClick = onMarkerClick,
                    badgeIconName = colorForFaction?.let {
                        // The icon resolver is passed only when `colorForFaction` is set, even if
                        // `iconNameFor` is supplied; when `iconNameFor` is null, the resolver
                        // returns null for every country.
                        remember(iconNameFor) {
                            { c: MetaCountryStatDTO -> iconNameFor?.invoke(c.topFaction) }
                        }
                    },
                    badgeColor = colorForFaction?.let {
                        // Keyed on the color helper, so a new helper instance gives the map a new
                        // resolver.
                        remember(it) {
                            { c: MetaCountryStatDTO -> it(c.topFaction) }
                        }
                    },
                    modifier = Modifier
                        .fillMaxSize()
                        .nestedScroll(consumeAllScroll),
                )

                // Copied to a local `val` so the null check smart-casts, because the delegated
                // `selected` property cannot be smart-cast.
                val sel = selected
                if (sel != null) {
                    ForcesLog.d("SharedMetaWorldMapTab: composing popup host for ${sel.region}")
                    // The window is 32 dp wider than `popupMaxWidth`, matching the body's 16 dp
                    // padding on each side; for example, with defaults (420 dp, scale 1) it is 452
                    // × 220 dp, and with scale 1.5 its height becomes 330 dp.
                    WorldMapCountryPopup(
                        onDismissRequest = remember { { selected = null } },
                        windowSize = DpSize(popupMaxWidth + 32.dp, (220.dp) * popupScale),
                        startInset = popupStartInset,
                    ) {
                        // The icon name is resolved even without a color helper, but
                        // `CountryStatPopup` draws the badge only when `badgeColor` is non-null.
                        val badgeIconName = iconNameFor?.invoke(sel.topFaction)
                        val badgeColor = colorForFaction?.invoke(sel.topFaction)
                        CountryStatPopup(
                            country = sel,
                            badgeIconName = badgeIconName,
                            badgeColor = badgeColor,
                            onDismiss = remember { { selected = null } },
                            scale = popupScale,
                            modifier = Modifier
                                .widthIn(max = popupMaxWidth)
                                .fillMaxWidth()
                                .padding(16.dp),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Counts under 50 are not shown exactly; for example, 49 gives "< 50 armies" and 50 gives "50
 * armies".
 */
private fun armiesLabel(armies: Int): String =
    if (armies < 50) {
        "< 50 armies"
    } else {
        val word = when (armies) {
            1 -> "army"
            else -> "armies"
        }
        "$armies $word"
    }

/**
 * Draws the popup card: an optional faction badge, then a column with the country name, the army
 * label and up to three ranked faction names. A tap anywhere on the card calls `onDismiss`.
 */
@Composable
private fun CountryStatPopup(
    country: MetaCountryStatDTO,
    badgeIconName: String?,
    badgeColor: Color?,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    scale: Float = 1f,
) {
    ForcesLog.d("CountryStatPopup: composing body for ${country.region}")
    // 🧾 `onDismiss` is wired as a Surface-level clickable so a
    // tap anywhere on the popup body closes it. The body layout
    // has no clickables of its own, so taps reach the Surface.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onDismiss),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 3.dp,
        shadowElevation = 6.dp,
    ) {
        // Only the vertical padding follows `scale`; for example, at scale 1.5 it is 24 dp, while
        // the horizontal padding stays 16 dp.
        Row(
            Modifier
                .padding(
                    horizontal = 16.dp,
                    vertical = 16.dp * scale,
                ),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (badgeColor != null) {
                // 🎯 Faction-tinted badge; the tint comes from the
                // caller's `colorForFaction` helper so the badge ties
                // to the marker on the map.
                SharedFactionBadge(
                    color = badgeColor,
                    iconName = badgeIconName,
                    size = 36.dp,
                    borderWidth = 2.5.dp,
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // When `englishNameFor` gives null, the raw `region` value is shown instead.
                Text(
                    CountryDisplayNames.englishNameFor(country.region) ?: country.region,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    "${armiesLabel(country.armies)} reported",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // 🔢 Per-faction counter icons next to the top-3
                // names; map index 0/1/2 → `symbol_counter_1_24` /
                // `_2_` / `_3_`. Falls back to the single
                // `topFaction` when `topFactions` is empty.
                val entries = country.topFactions.take(3).map { it.name }.ifEmpty {
                    listOfNotNull(country.topFaction.takeIf { it.isNotBlank() })
                }
                entries.forEachIndexed { index, name ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Because `entries` holds at most three names, index is 0 to 2 here, so
                        // the `else` branch serves only the third entry.
                        val counterIcon = when (index) {
                            0 -> Res.drawable.symbol_counter_1_24
                            1 -> Res.drawable.symbol_counter_2_24
                            else -> Res.drawable.symbol_counter_3_24
                        }
                        // The content description is the rank with a period, such as "1.", so the
                        // number is spoken before the faction name.
                        Icon(
                            painter = painterResource(counterIcon),
                            contentDescription = "${index + 1}.",
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.size(16.dp),
                        )
                        Text(
                            name,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }
}
