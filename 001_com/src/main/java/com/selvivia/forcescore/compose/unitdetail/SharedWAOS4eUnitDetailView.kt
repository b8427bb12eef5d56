package com.selvivia.forcescore.compose.unitdetail

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import com.selvivia.forcesmodels.warhammerageofsigmar4e.WAOS4eUnit

/**
 * Unit detail view for a WAOS4eUnit: the unit detail frame with its header, editors, profiles,
 * rules and keywords.
 */
@Composable
fun SharedWAOS4eUnitDetailView(
    unit: WAOS4eUnit,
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
    onEditNameTapped: (() -> Unit)? = null,
    customNotesSlot: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier,
    keywordMarkdown: (String) -> String = { it }
) = UnitDetailScaffold(
    unit, headerLayout, abilityTextLineLimit, onSaveName, onSaveNotes, onThumbnailTapped, thumbnailRefreshKey,
    thumbnailShape, lazyListState, onSaveTag, menuItems, onEditNameTapped, customNotesSlot, modifier,
    keywordMarkdown = keywordMarkdown
)
