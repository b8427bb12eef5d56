/*
 * Chooses the unit detail screen for a GenericUnit by testing its concrete game-system type and
 * calling the matching Shared…UnitDetailView, with SharedUnitDetailView as the fallback for any
 * other type. A single composable takes the whole set of display options and callbacks and
 * forwards them by position, so callers never need to know which game a unit comes from. The
 * router keeps no state and returns nothing. Anything the chosen view reports back, such as a
 * saved name, notes or tag, goes through the optional callbacks passed in.
 */
package com.selvivia.forcescore.compose.unitdetail

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape

import com.selvivia.forcescore.compose.forcelist.processCaretKeywords
import com.selvivia.forcescore.helpers.UselessKnowledgeHelper
import com.selvivia.forcesmodels.GenericUnit
import com.selvivia.forcesmodels.adeptustitanicus.ATUnit
import com.selvivia.forcesmodels.aeronauticaimperialis.AIUnit
import com.selvivia.forcesmodels.battlefleetgothic.BFGUnit
import com.selvivia.forcesmodels.bloodbowl.BBUnit
import com.selvivia.forcesmodels.bushido.BushidoUnit
import com.selvivia.forcesmodels.dropfleetcommander.DFCUnit
import com.selvivia.forcesmodels.killteam2e.KT2eUnit
import com.selvivia.forcesmodels.killteam3e.KT3eUnit
import com.selvivia.forcesmodels.middleearth.MEUnit
import com.selvivia.forcesmodels.middleearth.MEWarbandUnit
import com.selvivia.forcesmodels.mordheim.MUnit
import com.selvivia.forcesmodels.starcraft.SCUnit
import com.selvivia.forcesmodels.trenchcrusade.TCUnit
import com.selvivia.forcesmodels.warcry.WCUnit
import com.selvivia.forcesmodels.warhammer40k10e.W40k10eUnit
import com.selvivia.forcesmodels.warhammer40k11e.W40k11eUnit
import com.selvivia.forcesmodels.warhammer40k2e.W40k2eUnit
import com.selvivia.forcesmodels.warhammer40k4e.W40k4eUnit
import com.selvivia.forcesmodels.warhammer40k9e.W40k9eUnit
import com.selvivia.forcesmodels.warhammerageofsigmar.WAOSUnit
import com.selvivia.forcesmodels.warhammerageofsigmar4e.WAOS4eUnit
import com.selvivia.forcesmodels.warhammerarmiesproject.WAPUnit
import com.selvivia.forcesmodels.warhammerlegionsimperialis.HHLIUnit
import com.selvivia.forcesmodels.warhammerthehorusheresy.WHH2eUnit
import com.selvivia.forcesmodels.warhammerthehorusheresy.WHH3eUnit
import com.selvivia.forcesmodels.warhammertheoldworld.WTOWUnit
import com.selvivia.forcesmodels.waroftheroihirrim.WRUnit
import com.selvivia.forcesmodels.waroftheroihirrim.WRWarbandUnit

/**
 * Each call renders exactly one detail view. Several parameters reach only some branches:
 * contentPadding goes only to the fallback view, and keywordMarkdown only to the W40k10eUnit,
 * W40k11eUnit and WAOS4eUnit views. uselessKnowledgeHelper and isProSubscribed go only to the
 * W40k11eUnit view, and disableStickyHeaders only to the SCUnit view. onEditNameTapped and
 * customNotesSlot are not passed to the ATUnit or BFGUnit views. Setting any of these for another
 * unit type has no effect. lazyListState defaults to rememberLazyListState(), so a caller that
 * omits it still keeps the scroll position across recompositions of this call site.
 */
@Composable
fun SharedUnitDetailRouter(
    unit: GenericUnit,
    headerLayout: HeaderBannerLayout = HeaderBannerLayout.Compact,
    abilityTextLineLimit: Int = 0,
    onSaveName: ((String) -> Unit)? = null,
    onSaveNotes: ((String?) -> Unit)? = null,
    onThumbnailTapped: (() -> Unit)? = null,
    thumbnailRefreshKey: Int = 0,
    thumbnailShape: Shape? = null,
    lazyListState: LazyListState = rememberLazyListState(),
    onSaveTag: ((String?) -> Unit)? = null,
    menuItems: List<UnitMenuItem> = emptyList(),
    modifier: Modifier = Modifier,
    onEditNameTapped: (() -> Unit)? = null,
    customNotesSlot: (@Composable () -> Unit)? = null,
    contentPadding: PaddingValues? = PaddingValues(),
    keywordMarkdown: (String) -> String = ::processCaretKeywords,
    uselessKnowledgeHelper: UselessKnowledgeHelper? = null,
    isProSubscribed: Boolean = false,
    disableStickyHeaders: Boolean = false
) {
    // Branches are tested top to bottom and the first matching is-check wins, so a subtype of an
    // earlier listed type would be shown by that earlier view. A new GenericUnit subtype needs its
    // own branch above else, or it falls to the generic view. Arguments are positional, and their
    // order differs between targets: BushidoUnit gets modifier before onEditNameTapped, SCUnit
    // gets disableStickyHeaders just before modifier, and the fallback takes contentPadding,
    // customNotesSlot, then onEditNameTapped. For example, a KT3eUnit goes to
    // SharedKT3eUnitDetailView with onEditNameTapped and customNotesSlot right before modifier.
    // Changing any target's parameter list therefore means rechecking its call here.
    when (unit) {
        is ATUnit -> SharedATUnitDetailView(unit, headerLayout, abilityTextLineLimit, onSaveName, onSaveNotes, onThumbnailTapped, thumbnailRefreshKey, thumbnailShape, lazyListState, onSaveTag, menuItems, modifier)
        is WHH3eUnit -> SharedWHH3eUnitDetailView(unit, headerLayout, abilityTextLineLimit, onSaveName, onSaveNotes, onThumbnailTapped, thumbnailRefreshKey, thumbnailShape, lazyListState, onSaveTag, menuItems, onEditNameTapped, customNotesSlot, modifier)
        is WHH2eUnit -> SharedWHH2eUnitDetailView(unit, headerLayout, abilityTextLineLimit, onSaveName, onSaveNotes, onThumbnailTapped, thumbnailRefreshKey, thumbnailShape, lazyListState, onSaveTag, menuItems, onEditNameTapped, customNotesSlot, modifier)
        is BBUnit -> SharedBloodBowlUnitDetailView(unit, headerLayout, abilityTextLineLimit, onSaveName, onSaveNotes, onThumbnailTapped, thumbnailRefreshKey, thumbnailShape, lazyListState, onSaveTag, menuItems, onEditNameTapped, customNotesSlot, modifier)
        is BFGUnit -> SharedBFGUnitDetailView(unit, headerLayout, abilityTextLineLimit, onSaveName, onSaveNotes, onThumbnailTapped, thumbnailRefreshKey, thumbnailShape, lazyListState, onSaveTag, menuItems, modifier)
        is AIUnit -> SharedAIUnitDetailView(unit, headerLayout, abilityTextLineLimit, onSaveName, onSaveNotes, onThumbnailTapped, thumbnailRefreshKey, thumbnailShape, lazyListState, onSaveTag, menuItems, onEditNameTapped, customNotesSlot, modifier)
        is W40k9eUnit -> SharedW40k9eUnitDetailView(unit, headerLayout, abilityTextLineLimit, onSaveName, onSaveNotes, onThumbnailTapped, thumbnailRefreshKey, thumbnailShape, lazyListState, onSaveTag, menuItems, onEditNameTapped, customNotesSlot, modifier)
        is W40k4eUnit -> SharedW40k4eUnitDetailView(unit, headerLayout, abilityTextLineLimit, onSaveName, onSaveNotes, onThumbnailTapped, thumbnailRefreshKey, thumbnailShape, lazyListState, onSaveTag, menuItems, onEditNameTapped, customNotesSlot, modifier)
        is W40k10eUnit -> SharedW40k10eUnitDetailView(unit, headerLayout, abilityTextLineLimit, onSaveName, onSaveNotes, onThumbnailTapped, thumbnailRefreshKey, thumbnailShape, lazyListState, onSaveTag, menuItems, onEditNameTapped, customNotesSlot, modifier, keywordMarkdown)
        is W40k11eUnit -> SharedW40k11eUnitDetailView(unit, headerLayout, abilityTextLineLimit, onSaveName, onSaveNotes, onThumbnailTapped, thumbnailRefreshKey, thumbnailShape, lazyListState, onSaveTag, menuItems, onEditNameTapped, customNotesSlot, modifier, keywordMarkdown, uselessKnowledgeHelper, isProSubscribed)
        is WCUnit -> SharedWarcryUnitDetailView(unit, headerLayout, abilityTextLineLimit, onSaveName, onSaveNotes, onThumbnailTapped, thumbnailRefreshKey, thumbnailShape, lazyListState, onSaveTag, menuItems, onEditNameTapped, customNotesSlot, modifier)
        is TCUnit -> SharedTrenchCrusadeUnitDetailView(unit, headerLayout, abilityTextLineLimit, onSaveName, onSaveNotes, onThumbnailTapped, thumbnailRefreshKey, thumbnailShape, lazyListState, onSaveTag, menuItems, onEditNameTapped, customNotesSlot, modifier)
        is SCUnit -> SharedSCUnitDetailView(unit, headerLayout, abilityTextLineLimit, onSaveName, onSaveNotes, onThumbnailTapped, thumbnailRefreshKey, thumbnailShape, lazyListState, onSaveTag, menuItems, onEditNameTapped, customNotesSlot, disableStickyHeaders, modifier)
        is BushidoUnit -> SharedBushidoUnitDetailView(unit, headerLayout, abilityTextLineLimit, onSaveName, onSaveNotes, onThumbnailTapped, thumbnailRefreshKey, thumbnailShape, lazyListState, onSaveTag, menuItems, modifier, onEditNameTapped, customNotesSlot)
        is DFCUnit -> SharedDFCUnitDetailView(unit, headerLayout, abilityTextLineLimit, onSaveName, onSaveNotes, onThumbnailTapped, thumbnailRefreshKey, thumbnailShape, lazyListState, onSaveTag, menuItems, onEditNameTapped, customNotesSlot, modifier)
        is W40k2eUnit -> SharedW40k2eUnitDetailView(unit, headerLayout, abilityTextLineLimit, onSaveName, onSaveNotes, onThumbnailTapped, thumbnailRefreshKey, thumbnailShape, lazyListState, onSaveTag, menuItems, onEditNameTapped, customNotesSlot, modifier)
        is MUnit -> SharedMordheimUnitDetailView(unit, headerLayout, abilityTextLineLimit, onSaveName, onSaveNotes, onThumbnailTapped, thumbnailRefreshKey, thumbnailShape, lazyListState, onSaveTag, menuItems, onEditNameTapped, customNotesSlot, modifier)
        is WAOSUnit -> SharedWAOSUnitDetailView(unit, headerLayout, abilityTextLineLimit, onSaveName, onSaveNotes, onThumbnailTapped, thumbnailRefreshKey, thumbnailShape, lazyListState, onSaveTag, menuItems, onEditNameTapped, customNotesSlot, modifier)
        is WAOS4eUnit -> SharedWAOS4eUnitDetailView(unit, headerLayout, abilityTextLineLimit, onSaveName, onSaveNotes, onThumbnailTapped, thumbnailRefreshKey, thumbnailShape, lazyListState, onSaveTag, menuItems, onEditNameTapped, customNotesSlot, modifier, keywordMarkdown)
        is KT2eUnit -> SharedKT2eUnitDetailView(unit, headerLayout, abilityTextLineLimit, onSaveName, onSaveNotes, onThumbnailTapped, thumbnailRefreshKey, thumbnailShape, lazyListState, onSaveTag, menuItems, onEditNameTapped, customNotesSlot, modifier)
        is KT3eUnit -> SharedKT3eUnitDetailView(unit, headerLayout, abilityTextLineLimit, onSaveName, onSaveNotes, onThumbnailTapped, thumbnailRefreshKey, thumbnailShape, lazyListState, onSaveTag, menuItems, onEditNameTapped, customNotesSlot, modifier)
        is WTOWUnit -> SharedWTOWUnitDetailView(unit, headerLayout, abilityTextLineLimit, onSaveName, onSaveNotes, onThumbnailTapped, thumbnailRefreshKey, thumbnailShape, lazyListState, onSaveTag, menuItems, onEditNameTapped, customNotesSlot, modifier)
        is HHLIUnit -> SharedHHLIUnitDetailView(unit, headerLayout, abilityTextLineLimit, onSaveName, onSaveNotes, onThumbnailTapped, thumbnailRefreshKey, thumbnailShape, lazyListState, onSaveTag, menuItems, onEditNameTapped, customNotesSlot, modifier)
        is WAPUnit -> SharedWAPUnitDetailView(unit, headerLayout, abilityTextLineLimit, onSaveName, onSaveNotes, onThumbnailTapped, thumbnailRefreshKey, thumbnailShape, lazyListState, onSaveTag, menuItems, onEditNameTapped, customNotesSlot, modifier)
        is MEUnit -> SharedMEUnitDetailView(unit, headerLayout, abilityTextLineLimit, onSaveName, onSaveNotes, onThumbnailTapped, thumbnailRefreshKey, thumbnailShape, lazyListState, onSaveTag, menuItems, onEditNameTapped, customNotesSlot, modifier)
        is MEWarbandUnit -> SharedMEWarbandUnitDetailView(unit, headerLayout, abilityTextLineLimit, onSaveName, onSaveNotes, onThumbnailTapped, thumbnailRefreshKey, thumbnailShape, lazyListState, onSaveTag, menuItems, onEditNameTapped, customNotesSlot, modifier)
        is WRUnit -> SharedWRUnitDetailView(unit, headerLayout, abilityTextLineLimit, onSaveName, onSaveNotes, onThumbnailTapped, thumbnailRefreshKey, thumbnailShape, lazyListState, onSaveTag, menuItems, onEditNameTapped, customNotesSlot, modifier)
        is WRWarbandUnit -> SharedWRWarbandUnitDetailView(unit, headerLayout, abilityTextLineLimit, onSaveName, onSaveNotes, onThumbnailTapped, thumbnailRefreshKey, thumbnailShape, lazyListState, onSaveTag, menuItems, onEditNameTapped, customNotesSlot, modifier)
        else -> SharedUnitDetailView(unit, headerLayout, abilityTextLineLimit, onSaveName, onSaveNotes, onThumbnailTapped, thumbnailRefreshKey, thumbnailShape, lazyListState, onSaveTag, menuItems, contentPadding, customNotesSlot, onEditNameTapped, modifier)
    }
}
