/*
 * Draws a tournament results panel: a header with a title and a list/map toggle, an optional
 * country-filter chip, then a content area showing a spinner, a tap-to-retry error, a world map of
 * countries, or a scrolling faction chart with trend sections. The composable keeps no state of
 * its own. Data, the selected country and the view mode all come from the caller, and user actions
 * go back only through onViewModeChanged, onCountrySelected and onRetry. The screen changes only
 * when the caller passes back updated values.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.tournaments.models.BCPCountryStatDTO
import com.selvivia.forcescore.tournaments.models.BCPFactionStatDTO
import com.selvivia.forcescore.tournaments.models.BCPMonthlyTrendsDTO
import com.selvivia.forcescore.tournaments.models.BCPPodiumDTO
import com.selvivia.forcescore.tournaments.models.CountryDisplayNames
import com.selvivia.forcescore.tournaments.models.CountryGeoCoordinates
import com.selvivia.forcescore.tournaments.models.TournamentGameSystem
import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.symbol_close_24
import org.jetbrains.compose.resources.painterResource

/**
 * By default, countryOwnedByHost is false, so the chip can clear the filter. monthlyTrends,
 * podiums and recentPodiumDays are only forwarded to the list view's trend sections.
 */
@Composable
fun TournamentResultsScreen(
    factions: List<BCPFactionStatDTO>,
    countries: List<BCPCountryStatDTO>,
    isLoading: Boolean,
    error: String?,
    selectedCountryCode: String?,
    selectedCountryDisplayName: String?,
    selectedGameSystem: TournamentGameSystem,
    viewMode: TournamentResultsViewMode,
    onViewModeChanged: (TournamentResultsViewMode) -> Unit,
    onCountrySelected: (code: String?, displayName: String?) -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    countryOwnedByHost: Boolean = false,
    monthlyTrends: BCPMonthlyTrendsDTO? = null,
    podiums: List<BCPPodiumDTO> = emptyList(),
    recentPodiumDays: Int = 90,
) {
    // The caller's modifier is applied first, then full size and 16dp padding, and children are
    // spaced 12dp apart.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // SpaceBetween pins the title to the start and the toggle to the end.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "What's Winning",
                style = MaterialTheme.typography.titleMedium,
            )
            // Map / list view toggle — only relevant when no country filter is active
            if (selectedCountryDisplayName == null) {
                SingleChoiceSegmentedButtonRow {
                    // Index 0 of 2 gives this button the leading-edge segment shape. Its selected
                    // state comes only from viewMode, so a tap just reports the new mode.
                    SegmentedButton(
                        selected = viewMode == TournamentResultsViewMode.LIST,
                        onClick = { onViewModeChanged(TournamentResultsViewMode.LIST) },
                        shape = SegmentedButtonDefaults.itemShape(index = 0, count = 2),
                        label = { Text("List") },
                    )
                    SegmentedButton(
                        selected = viewMode == TournamentResultsViewMode.MAP,
                        onClick = { onViewModeChanged(TournamentResultsViewMode.MAP) },
                        shape = SegmentedButtonDefaults.itemShape(index = 1, count = 2),
                        label = { Text("Map") },
                    )
                }
            }
        }

        // Chip shown whenever a country filter is active.
        // When the host owns the country the chip is display-only and cannot clear the filter.
        if (selectedCountryDisplayName != null) {
            // When the host owns the country, the click does nothing and no close icon is drawn,
            // so the chip only labels the filter. Otherwise, a tap anywhere on the chip clears
            // both the code and the name.
            AssistChip(
                onClick = { if (!countryOwnedByHost) onCountrySelected(null, null) },
                label = { Text(selectedCountryDisplayName) },
                trailingIcon = {
                    if (!countryOwnedByHost) {
                        Icon(
                            painter = painterResource(Res.drawable.symbol_close_24),
                            contentDescription = "Clear filter",
                            modifier = Modifier.size(16.dp),
                        )
                    }
                },
                colors = AssistChipDefaults.assistChipColors(),
            )
        }

        // weight(1f) gives this box the height left over after the header and chip, so the
        // spinner, error and map can fill it.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // Branches are checked in order. Loading hides any error, and while error is non-null
            // neither the map nor the list is shown.
            when {
                isLoading -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator()
                    }
                }
                error != null -> {
                    // The whole content area is the retry target, not only the text.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .clickable { onRetry() },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = "$error · tap to retry",
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
                viewMode == TournamentResultsViewMode.MAP -> {
                    // This is the largest podium count among all countries, or 0 when the list is
                    // empty.
                    val maxPodiums = countries.maxOfOrNull { it.podiums } ?: 0
                    // Markers are rebuilt only when countries changes. maxPodiums comes from the
                    // same list, so the key also covers it.
                    val markers = remember(countries) {
                        countries.mapNotNull { c ->
                            val code = c.countryCode ?: return@mapNotNull null
                            val (lat, lon) = CountryGeoCoordinates.coordinatesFor(code)
                                ?: return@mapNotNull null
                            // Weight scales each country against the leader. If the top country
                            // has 12 podiums, a country with 3 gets 0.25 and the leader gets 1.0.
                            // When maxPodiums is 0, every weight is 0 and there is no division by
                            // zero.
                            val weight = when {
                                maxPodiums > 0 -> c.podiums.toFloat() / maxPodiums.toFloat()
                                else -> 0f
                            }
                            // The country code doubles as the marker id. The whole stat object
                            // rides along as data and comes back in onMarkerClick.
                            WorldMapMarker(
                                id = code,
                                latitude = lat,
                                longitude = lon,
                                weight = weight,
                                data = c,
                            )
                        }
                    }
                    WorldMapView(
                        markers = markers,
                        onMarkerClick = { c: BCPCountryStatDTO ->
                            val code = c.countryCode
                            if (code != null) {
                                // Prefer English name; fall back to the stat's own display name.
                                val name = CountryDisplayNames.englishNameFor(code)
                                    ?: c.displayName
                                // Selection is only reported here. The chip appears, and the
                                // toggle disappears, once the caller passes back a non-null
                                // selectedCountryDisplayName.
                                onCountrySelected(code, name)
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                    )
                }
                else -> {
                    // Any mode other than MAP lands here, and the list scrolls with its own
                    // remembered scroll state.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        // factions is used only by this chart, so changing it does not affect the
                        // map view.
                        TournamentFactionBarChart(
                            factions = factions,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // Trend data and the podium window are passed through unchanged, so empty
                        // or null values are handled by that section.
                        SharedTournamentTrendsSections(
                            monthlyTrends = monthlyTrends,
                            podiums = podiums,
                            recentPodiumDays = recentPodiumDays,
                        )
                    }
                }
            }
        }
    }
}
