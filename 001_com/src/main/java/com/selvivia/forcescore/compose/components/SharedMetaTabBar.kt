/*
 * Draws a horizontally scrolling Material 3 button group that acts as a tab bar for several screen
 * tab enums and for plain settings lists. Each public wrapper turns its tabs into parallel title
 * and icon lists, finds the selected position and an optional home position, and wraps its typed
 * callback as an index callback. All of them delegate to the private SharedTabButtonRow, which
 * builds one toggle item per title. Tapping the tab that is already selected reports the home
 * position instead, when there is one. Titles and icons are matched by position, so every caller
 * must pass lists of equal length.
 */
package com.selvivia.forcescore.compose.components

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ButtonGroup
import androidx.compose.material3.ButtonGroupDefaults
import androidx.compose.material3.ButtonGroupScope
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.ToggleButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.selvivia.forcescore.meta.viewmodels.MetaArmyTab
import com.selvivia.forcescore.meta.viewmodels.MetaTab
import com.selvivia.forcesmodels.games.GameDetailsTab
import com.selvivia.forcesmodels.games.ScoreTrackerTab

import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.symbol_bar_chart_24
import forces.forcescore.generated.resources.symbol_blur_on_24
import forces.forcescore.generated.resources.symbol_camera_24
import forces.forcescore.generated.resources.symbol_crown_24
import forces.forcescore.generated.resources.symbol_dataset_24
import forces.forcescore.generated.resources.symbol_flash_on_24
import forces.forcescore.generated.resources.symbol_info_24
import forces.forcescore.generated.resources.symbol_list_24
import forces.forcescore.generated.resources.symbol_map_24
import forces.forcescore.generated.resources.symbol_pie_chart_24
import forces.forcescore.generated.resources.symbol_show_chart_24
import forces.forcescore.generated.resources.symbol_target_24
import forces.forcescore.generated.resources.symbol_text_snippet_24

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

/**
 * Tab bar for MetaTab lists, shown in the caller's order; OVERVIEW, when present, is the tab that
 * a re-tap of the selected tab returns to.
 */
@Composable
fun SharedMetaTabBar(
    tabs: List<MetaTab>,
    selected: MetaTab,
    onSelect: (MetaTab) -> Unit,
    modifier: Modifier = Modifier,
    singleLineLabels: Boolean = false,
) {
    val titles = tabs.map { it.title }
    val icons = tabs.map { getIconResource(it) }
    // If selected is not in tabs, indexOf gives -1 and coerceAtLeast turns it into 0, so the first
    // tab shows as checked; for example, selected REPORT with tabs [OVERVIEW, FACTIONS] highlights
    // OVERVIEW.
    val selectedIndex = tabs.indexOf(selected).coerceAtLeast(0)
    val overviewIndex = tabs.indexOf(MetaTab.OVERVIEW)
    // A missing OVERVIEW gives null here, which switches off the jump-back on re-tap.
    val homeIndex = overviewIndex.takeIf { it >= 0 }
    // The row reports positions in titles, which equal positions in tabs because titles is mapped
    // from tabs. Remembering the lambda keeps its identity stable, so the row's own remember does
    // not rebuild on every recomposition.
    val onTabSelect = remember(tabs, onSelect) {
        { index: Int -> onSelect(tabs[index]) }
    }

    SharedTabButtonRow(
        titles = titles,
        icons = icons,
        selectedIndex = selectedIndex,
        homeIndex = homeIndex,
        onSelect = onTabSelect,
        modifier = modifier,
        singleLineLabels = singleLineLabels,
    )
}

/**
 * Same flow as SharedMetaTabBar, for MetaArmyTab lists, with MetaArmyTab.OVERVIEW as the home tab.
 */
@Composable
fun SharedMetaArmyTabBar(
    tabs: List<MetaArmyTab>,
    selected: MetaArmyTab,
    onSelect: (MetaArmyTab) -> Unit,
    modifier: Modifier = Modifier,
    singleLineLabels: Boolean = false,
) {
    val titles = tabs.map { it.title }
    val icons = tabs.map { getIconResource(it) }
    val selectedIndex = tabs.indexOf(selected).coerceAtLeast(0)
    val overviewIndex = tabs.indexOf(MetaArmyTab.OVERVIEW)
    val homeIndex = overviewIndex.takeIf { it >= 0 }
    val onTabSelect = remember(tabs, onSelect) {
        { index: Int -> onSelect(tabs[index]) }
    }

    SharedTabButtonRow(
        titles = titles,
        icons = icons,
        selectedIndex = selectedIndex,
        homeIndex = homeIndex,
        onSelect = onTabSelect,
        modifier = modifier,
        singleLineLabels = singleLineLabels,
    )
}

/**
 * Same flow as SharedMetaTabBar, for GameDetailsTab lists, with GameDetailsTab.OVERVIEW as the
 * home tab.
 */
@Composable
fun SharedGameDetailsTabBar(
    tabs: List<GameDetailsTab>,
    selected: GameDetailsTab,
    onSelect: (GameDetailsTab) -> Unit,
    modifier: Modifier = Modifier,
    singleLineLabels: Boolean = false,
) {
    val titles = tabs.map { it.title }
    val icons = tabs.map { getIconResource(it) }
    val selectedIndex = tabs.indexOf(selected).coerceAtLeast(0)
    val overviewIndex = tabs.indexOf(GameDetailsTab.OVERVIEW)
    val homeIndex = overviewIndex.takeIf { it >= 0 }
    val onTabSelect = remember(tabs, onSelect) {
        { index: Int -> onSelect(tabs[index]) }
    }

    SharedTabButtonRow(
        titles = titles,
        icons = icons,
        selectedIndex = selectedIndex,
        homeIndex = homeIndex,
        onSelect = onTabSelect,
        modifier = modifier,
        singleLineLabels = singleLineLabels,
    )
}

/**
 * Unlike the other wrappers, this one takes no list: it always shows every ScoreTrackerTab entry
 * in declaration order. SCORE is one of those entries, so homeIndex is never null here.
 */
@Composable
fun SharedScoreTrackerTabBar(
    selected: ScoreTrackerTab,
    onSelect: (ScoreTrackerTab) -> Unit,
    modifier: Modifier = Modifier,
    singleLineLabels: Boolean = false,
) {
    val tabs = ScoreTrackerTab.entries
    val titles = tabs.map { it.title }
    val icons = tabs.map { getIconResource(it) }
    val selectedIndex = tabs.indexOf(selected).coerceAtLeast(0)
    val overviewIndex = tabs.indexOf(ScoreTrackerTab.SCORE)
    val homeIndex = overviewIndex.takeIf { it >= 0 }
    val onTabSelect = remember(tabs, onSelect) {
        { index: Int -> onSelect(tabs[index]) }
    }

    SharedTabButtonRow(
        titles = titles,
        icons = icons,
        selectedIndex = selectedIndex,
        homeIndex = homeIndex,
        onSelect = onTabSelect,
        modifier = modifier,
        singleLineLabels = singleLineLabels,
    )
}

/**
 * For callers that already work with positions. Passing homeIndex as null means re-tapping the
 * selected item just reports that item's own index again.
 */
@Composable
fun SharedSettingsTabButtonRow(
    titles: List<String>,
    icons: List<DrawableResource>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    singleLineLabels: Boolean = false,
) {
    SharedTabButtonRow(
        titles = titles,
        icons = icons,
        selectedIndex = selectedIndex,
        homeIndex = null,
        onSelect = onSelect,
        modifier = modifier,
        singleLineLabels = singleLineLabels,
    )
}

/**
 * Does the shared work behind every wrapper. selectedIndex marks the checked item, and homeIndex,
 * if not null, is sent instead when the checked item is tapped again.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun SharedTabButtonRow(
    titles: List<String>,
    icons: List<DrawableResource>,
    selectedIndex: Int,
    homeIndex: Int?,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    singleLineLabels: Boolean = false,
) {
    // With zero or one title nothing is drawn, so a screen with a single tab shows no bar at all.
    if (titles.size <= 1) return

    // Each value the lambda captures is a key, so any change rebuilds the items. Leaving a key out
    // would keep stale values, such as an old selectedIndex deciding which item is checked.
    val content: ButtonGroupScope.() -> Unit = remember(
        titles,
        selectedIndex,
        singleLineLabels,
        onSelect,
        homeIndex,
        icons,
    ) {
        {
            // Worked case with selectedIndex 2 and homeIndex 0: tapping item 2 sends 0, tapping
            // item 1 sends 1, and if item 0 is selected, tapping it sends 0, because the takeIf
            // fails when home equals the tapped index.
            titles.forEachIndexed { index, title ->
                // Re-selecting the current tab jumps back to the home tab, if there is one
                val select = {
                    val targetIndex = homeIndex
                        ?.takeIf { index == selectedIndex && it != index }
                        ?: index
                    onSelect(targetIndex)
                }
                // Both branches below share this icon. icons[index] throws if icons is shorter
                // than titles.
                val icon = @Composable {
                    Icon(
                        painter = painterResource(icons[index]),
                        contentDescription = null,
                        modifier = Modifier.size(ButtonDefaults.IconSize),
                    )
                }

                // In single-line mode each item is a custom ToggleButton whose label never wraps
                // and may draw past its bounds. The item supplies empty menu content for the
                // overflow menu.
                if (singleLineLabels) {
                    customItem(
                        buttonGroupContent = {
                            ToggleButton(
                                checked = index == selectedIndex,
                                onCheckedChange = remember(select) { { _: Boolean -> select() } },
                            ) {
                                icon()
                                Spacer(Modifier.size(ButtonDefaults.IconSpacing))
                                Text(
                                    text = title,
                                    overflow = TextOverflow.Visible,
                                    softWrap = false,
                                    maxLines = 1,
                                )
                            }
                        },
                        menuContent = {},
                    )
                } else {
                    // In the default mode the ButtonGroup lays out the icon and label itself, and
                    // the label may wrap.
                    toggleableItem(
                        checked = index == selectedIndex,
                        label = title,
                        onCheckedChange = { select() },
                        icon = icon,
                    )
                }
            }
        }
    }

    // The box fills the width and scrolls sideways, so a long row of tabs can be scrolled instead
    // of being cut off. The padding sits inside the scrolling area.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 6.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Uses the stock overflow indicator, which opens a menu for any items the group reports as
        // not fitting.
        ButtonGroup(
            overflowIndicator = { menuState ->
                ButtonGroupDefaults.OverflowIndicator(menuState = menuState)
            },
            horizontalArrangement = Arrangement.spacedBy(ButtonGroupSpacing),
            content = content,
        )
    }
}

/**
 * The when is an exhaustive expression over the enum, so adding a MetaTab entry fails to compile
 * until it gets an icon here. The same holds for the three mappings below.
 */
private fun getIconResource(tab: MetaTab): DrawableResource {
    return when (tab) {
        MetaTab.OVERVIEW -> Res.drawable.symbol_dataset_24
        MetaTab.FACTIONS -> Res.drawable.symbol_pie_chart_24
        MetaTab.REPORT -> Res.drawable.symbol_text_snippet_24
        MetaTab.SYNERGIES -> Res.drawable.symbol_flash_on_24
        MetaTab.GRAPH -> Res.drawable.symbol_blur_on_24
        MetaTab.TIMELINE -> Res.drawable.symbol_show_chart_24
        MetaTab.TOURNAMENTS -> Res.drawable.symbol_crown_24
        MetaTab.WORLD_MAP -> Res.drawable.symbol_map_24
    }
}

/**
 * Icons for GameDetailsTab. SCORE shares its target icon with ScoreTrackerTab.SCORE.
 */
private fun getIconResource(tab: GameDetailsTab): DrawableResource {
    return when (tab) {
        GameDetailsTab.OVERVIEW -> Res.drawable.symbol_info_24
        GameDetailsTab.SCORE -> Res.drawable.symbol_target_24
        GameDetailsTab.MEDIA -> Res.drawable.symbol_camera_24
    }
}

/**
 * Icons for ScoreTrackerTab. LEDGER reuses the list icon that MetaArmyTab.UNITS also uses.
 */
private fun getIconResource(tab: ScoreTrackerTab): DrawableResource {
    return when (tab) {
        ScoreTrackerTab.SCORE -> Res.drawable.symbol_target_24
        ScoreTrackerTab.SCORECARD -> Res.drawable.symbol_bar_chart_24
        ScoreTrackerTab.LEDGER -> Res.drawable.symbol_list_24
    }
}

/**
 * Icons for MetaArmyTab. OVERVIEW and COMPETITIVE reuse the icons of MetaTab.OVERVIEW and
 * MetaTab.TOURNAMENTS.
 */
private fun getIconResource(tab: MetaArmyTab): DrawableResource {
    return when (tab) {
        MetaArmyTab.OVERVIEW -> Res.drawable.symbol_dataset_24
        MetaArmyTab.UNITS -> Res.drawable.symbol_list_24
        MetaArmyTab.COMPETITIVE -> Res.drawable.symbol_crown_24
    }
}
