/*
 * Draws the header banners for a unit detail screen: a compact single-row banner with thumbnail,
 * custom name, cost and subtype badges, tag picker and overflow menu, and an inline-mode action
 * bar with dismiss and Edit controls. Both read the CompositionLocal slots: LocalUnitHeaderActions
 * in both banners, and LocalUnitGearView only in the inline bar. Data flows one way: callers pass
 * values and callbacks in, and taps are reported back only through those callbacks.
 */
package com.selvivia.forcescore.compose.unitdetail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.compose.forcelist.ChaosGodTag
import com.selvivia.forcescore.compose.forcelist.GameSpecificTag
import com.selvivia.forcescore.compose.theme.forcesExtendedColors
import com.selvivia.forcescore.compose.thumbnails.LocalUnitThumbnailRepository
import com.selvivia.forcesmodels.GameSystem

// ── Inline mode header actions slot ─────────────────────────────────────────────

/**
 * CompositionLocal that platforms set to inject extra content (e.g., the hamburger menu)
 * into the inline mode header bar, after the edit/dismiss buttons in FlowRow.
 */
val LocalUnitHeaderActions = compositionLocalOf<(@Composable () -> Unit)?> { null }

// ── Compact width banner ────────────────────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CompactBannerContent(
    unitName: String,
    customName: String?,
    thumbnailData: ByteArray?,
    thumbnailShape: Shape? = null,
    onThumbnailTap: () -> Unit,
    onEditNameTapped: (() -> Unit)?,
    onEditNotesTapped: (() -> Unit)? = null,
    isChief: Boolean,
    isTerrain: Boolean,
    isEndlessSpell: Boolean,
    isIncarnate: Boolean,
    subtypeValues: List<String>,
    chaosGodTags: List<ChaosGodTag>,
    gameSpecificTags: List<GameSpecificTag> = emptyList(),
    primaryCostValue: String,
    secondaryCostValue: String,
    gameSystem: GameSystem? = null,
    tag: String? = null,
    onSaveTag: ((String) -> Unit)? = null,
    menuItems: List<UnitMenuItem> = emptyList()
) {
    // Row children without weight are measured first; the custom name (weight 2) and the Spacer
    // (weight 1) then split the leftover width 2:1, so with 90dp left the name gets 60dp and the
    // spacer 30dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(horizontal = 8.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Thumbnail button, only when a thumbnail repository is provided
        if (LocalUnitThumbnailRepository.current != null) {
            // The badge is wrapped in a TooltipBox whose tooltip content is empty, so no tooltip
            // text appears here.
            TooltipBox(
                positionProvider = TooltipDefaults.rememberTooltipPositionProvider(),
                tooltip = {},
                state = rememberTooltipState()
            ) {
                UnitThumbnailBadge(
                    thumbnailData = thumbnailData,
                    onClick = onThumbnailTap,
                    size = 40.dp,
                    thumbnailShape = thumbnailShape
                )
            }
        }

        // Edit name pencil — only when no custom name is set
        if (customName == null && onEditNameTapped != null) {
            // With a custom name set, the name text itself becomes the edit target (see below), so
            // the pencil appears only while the name is unset.
            EditNamePencilIcon(
                onClick = onEditNameTapped,
                iconSize = 16.dp,
                modifier = Modifier.padding(start = 4.dp)
            )
        }

        if (customName != null) {
            // The name is clickable, with a hand hover cursor, only when an edit callback exists;
            // both branches keep the same padding and weight so the layout does not shift.
            val nameModifier = if (onEditNameTapped != null) {
                Modifier
                    .padding(end = 4.dp)
                    .weight(2f)
                    .pointerHoverIcon(PointerIcon.Hand)
                    .clickable { onEditNameTapped() }
            } else {
                Modifier.padding(end = 4.dp).weight(2f)
            }
            // The name is shown wrapped in literal quote marks on a single ellipsized line; its
            // color falls back to the scheme's primary color when the theme defines no customNames
            // color.
            Text(
                text = "\"$customName\"",
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                color = MaterialTheme.forcesExtendedColors.customNames ?: MaterialTheme.colorScheme.primary,
                modifier = nameModifier
            )
        }

        // When there is no custom name, this spacer takes all leftover width and pushes the cost
        // badges, tag picker and menus to the end of the row.
        Spacer(modifier = Modifier.weight(1f))

        // spacedBy with Alignment.End right-aligns the badge surface inside the FlowRow and keeps
        // 4dp gaps if its content wraps onto another line.
        FlowRow(
            modifier = Modifier.padding(end = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.End),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            ForceSlotSurface(
                primaryCostValue = primaryCostValue,
                primaryCostSystem = gameSystem,
                secondaryCostValue = secondaryCostValue,
                subtypes = subtypeValues,
                isChief = isChief,
                isTerrain = isTerrain,
                isEndlessSpell = isEndlessSpell,
                isIncarnate = isIncarnate,
                gameSpecificTags = gameSpecificTags,
                chaosGodTags = chaosGodTags,
                compact = true
            )
        }

        // The tag picker appears only for a non-null tag; onSaveTag is passed through as given and
        // may be null.
        if (tag != null) {
            TagPickerButton(
                tag = tag,
                onSaveTag = onSaveTag,
                modifier = Modifier.padding(start = 8.dp)
            )
        }

        // Slot for extra header action buttons (e.g., hamburger menu)
        LocalUnitHeaderActions.current?.invoke()

        // The overflow menu always comes last, after any injected header actions, and gets the
        // same tag and edit callbacks as the controls above.
        HeaderMoreMenu(
            menuItems = menuItems,
            tag = tag,
            onSaveTag = onSaveTag,
            onEditNameTapped = onEditNameTapped,
            onEditNotesTapped = onEditNotesTapped
        )
    }
}

/**
 * Inline-mode action bar, drawn between two dividers: a dismiss control calls onComplete, and an
 * Edit control calls onEditTapped. Platform and isCompactWidth decide whether the iOS chevron row
 * or the wrapping FlowRow is used.
 */
@Composable
private fun SharedHeaderBannerView_InlineMode(
    unit: ForceUnit,
    isCompactWidth: Boolean,
    dismissLabel: String = "Done",
    onComplete: () -> Unit,
    onEditTapped: (() -> Unit)? = null
) {
    val effectiveUnitName = when (unit) {
        is ForceFortification -> unit.getFullName()
        else -> unit.selectedUnit.unitType
    }

    Surface {
        Column {
            HorizontalDivider()
            // Compact width on iOS gets a back-chevron row with the dismiss label; every other
            // case, including wide iOS, takes the FlowRow branch below.
            if (isCompactWidth && Platform.isIOS) {
                // iOS native: back button chevron pattern
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The back chevron and dismiss label form one button, so a tap on either calls
                    // onComplete.
                    TextButton(onClick = onComplete) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp)
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                        Text(dismissLabel)
                    }
                    Spacer(modifier = Modifier.weight(1f))
                    // In this branch the Edit button exists only when a callback is supplied.
                    if (onEditTapped != null) {
                        TextButton(onClick = onEditTapped) {
                            Text("Edit")
                        }
                    }
                    // The gear view and header actions come after the flexible spacer, so they sit
                    // at the trailing edge in the same order as in the FlowRow branch.
                    val gearView = LocalUnitGearView.current
                    gearView?.invoke()
                    LocalUnitHeaderActions.current?.invoke()
                }
            } else {
                // maxItemsInEachRow = 2 wraps after every two emitted children, e.g. dismiss,
                // Edit, a gear view and one action give two rows of two. Items align to the start
                // on compact width and to the end otherwise.
                FlowRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, if (isCompactWidth) Alignment.Start else Alignment.End),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    maxItemsInEachRow = 2
                ) {
                    // On wide iOS no dismiss button is drawn here, so Edit becomes the first item
                    // in the row.
                    if (!Platform.isIOS) {
                        TextButton(onClick = onComplete) {
                            Text(dismissLabel)
                        }
                    }
                    // In this branch the Edit button is drawn even without a callback; when
                    // onEditTapped is null, a tap has no effect.
                    Button(onClick = { onEditTapped?.invoke() }) {
                        Icon(
                            imageVector = Icons.Default.Edit,
                            contentDescription = null,
                            modifier = Modifier.size(ButtonDefaults.IconSize)
                        )
                        Spacer(modifier = Modifier.size(ButtonDefaults.IconSpacing))
                        Text("Edit")
                    }
                    // Slot for platform-specific gear view (display-only, shown in all contexts)
                    val gearView = LocalUnitGearView.current
                    gearView?.invoke()
                    // Slot for platform-specific action buttons (e.g., hamburger menu)
                    LocalUnitHeaderActions.current?.invoke()
                }
            }
            // The closing divider matches the one at the top, so the bar is bounded on both edges
            // in either layout branch.
            HorizontalDivider()
        }
    }
}
