/*
 * Draws the fully open unit banner as one horizontal row. From start to end it holds an optional
 * thumbnail with a hover tooltip, a weighted column with the name, an optional base name and a
 * wrapping badge row, then an optional tag picker, any header actions supplied from above, and the
 * overflow menu. The callbacks and tag values are passed unchanged to the child composables. Apart
 * from tooltip state and a remembered click lambda, it keeps no state of its own, so everything
 * shown comes from its parameters and from two composition locals.
 */
package com.selvivia.forcescore.compose.unitdetail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.selvivia.forcescore.compose.forcelist.ChaosGodTag
import com.selvivia.forcescore.compose.forcelist.GameSpecificTag
import com.selvivia.forcescore.compose.theme.forcesExtendedColors
import com.selvivia.forcescore.compose.thumbnails.LocalUnitThumbnailRepository
import com.selvivia.forcesmodels.GameSystem

/**
 * Holds optional header action content for the banner. It defaults to null, and the safe-call
 * invoke then draws nothing. Because the property is private, only code in this file can provide a
 * value for it.
 */
private val LocalUnitHeaderActions: ProvidableCompositionLocal<(@Composable () -> Unit)?> = compositionLocalOf { null }

/**
 * Expanded header content shown when the banner is fully open.
 * Contains: thumbnail, name, cost and badges, tag picker, header actions and the more menu.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ExpandedBannerContent(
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
    secondaryCostValue: String?,
    gameSystem: GameSystem? = null,
    tag: String? = null,
    onSaveTag: ((String) -> Unit)? = null,
    menuItems: List<UnitMenuItem> = emptyList()
) {
    // -- Header Row: [Thumbnail Tooltip] [name + stat badges] [TagPickerButton] [HeaderMoreMenu] --
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Thumbnail with hover tooltip and tap callback, only when a thumbnail repository is provided.
        val thumbnailRepository = LocalUnitThumbnailRepository.current
        // With no thumbnail repository provided, the whole thumbnail slot is left out, so the name
        // column starts at the row's leading padding.
        if (thumbnailRepository != null) {
            // The tooltip is not persistent, so it closes on its own instead of waiting for the
            // user to dismiss it.
            TooltipBox(
                positionProvider = TooltipDefaults.rememberTooltipPositionProvider(),
                tooltip = {
                    PlainTooltip { Text("Unit thumbnail") }
                },
                state = rememberTooltipState(isPersistent = false)
            ) {
                ThumbnailTooltipContent(
                    onThumbnailTap = onThumbnailTap,
                    thumbnailData = thumbnailData,
                    unitName = unitName,
                    thumbnailShape = thumbnailShape
                )
            }
        }

        // Name, cost and badges
        Column(
            modifier = Modifier
                .weight(1f)
                .then(if (tag != null) Modifier.padding(end = 8.dp) else Modifier)
        ) {
            // Name with optional edit pencil icon.
            // When customName is null: pencil icon at start of name for one-tap edit-name access.
            // When customName is non-null: the name itself is tappable to edit.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // If onEditNameTapped is null, neither the pencil nor a tappable name is shown, so
                // the name becomes read-only.
                if (onEditNameTapped != null && customName == null) {
                    EditNamePencilIcon(
                        onClick = onEditNameTapped,
                        iconSize = 18.dp,
                        modifier = Modifier.padding(end = 8.dp)
                    )
                }

                // For example, customName Big Al shows "Big Al" in quotes, with unitName on a
                // second line below it. When customName is null, unitName is shown alone with no
                // quotes.
                val displayName = if (customName != null) "\"$customName\"" else unitName
                // A custom name uses the theme's extended customNames colour, falling back to the
                // primary colour when that extended colour is null.
                val nameColor = if (customName != null) MaterialTheme.forcesExtendedColors.customNames ?: MaterialTheme.colorScheme.primary
                               else MaterialTheme.colorScheme.onSurface

                // Limited to one line with an ellipsis, so a long name never pushes the tag picker
                // and menu out of the row.
                Text(
                    text = displayName,
                    modifier = if (customName != null && onEditNameTapped != null) {
                        // Keyed on onEditNameTapped, so the click lambda keeps the same identity
                        // across recompositions until the callback itself changes.
                        val onClick = remember(onEditNameTapped) { { onEditNameTapped() } }
                        Modifier
                            .pointerHoverIcon(PointerIcon.Hand)
                            .clickable(onClick = onClick)
                    } else {
                        // Not editable, so the name carries no hand cursor and no click handling.
                        Modifier
                    },
                    color = nameColor,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Normal,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }

            // Base unit name below custom name
            if (customName != null) {
                // Shows the base unit name under the quoted custom name so both stay visible.
                Text(
                    text = unitName,
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier.padding(top = 2.dp)
                )
            }

            // Cost and badges immediately below the name, wrapping so nothing overflows.
            val hasCost = primaryCostValue.isNotBlank() && primaryCostValue != "0"
            // A null secondary cost makes the safe call yield null, and comparing that with true
            // gives false. Blank text is also treated as absent. The primary cost above counts
            // only when it is non-blank and not exactly "0", so "120" shows a cost while "0" and "
            // " do not.
            val hasSecondary = secondaryCostValue?.isNotBlank() == true
            // This gathers every source of a badge into one check. When none applies, the FlowRow
            // and its 8dp top padding are skipped entirely, leaving no empty gap below the name.
            val hasStatBadges = hasCost || hasSecondary || subtypeValues.isNotEmpty() 
                              || isChief || isTerrain || isEndlessSpell || isIncarnate
                              || chaosGodTags.isNotEmpty() || gameSpecificTags.isNotEmpty()
            if (hasStatBadges) {
                FlowRow(
                    modifier            = Modifier.padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalArrangement   = Arrangement.spacedBy(4.dp)
                ) {
                    // The FlowRow receiver is passed as flowScope so the callee can emit items
                    // into this row. The flags computed above are passed in, so the callee does
                    // not work them out again.
                    FlowCostContent(
                        flowScope           = this,
                        hasCost             = hasCost,
                        primaryCostValue    = primaryCostValue,
                        gameSystem          = gameSystem,
                        hasSecondary        = hasSecondary,
                        secondaryCostValue  = secondaryCostValue,
                        subtypeValues       = subtypeValues,
                        isChief             = isChief,
                        isTerrain           = isTerrain,
                        isEndlessSpell      = isEndlessSpell,
                        isIncarnate         = isIncarnate,
                        gameSpecificTags    = gameSpecificTags,
                        chaosGodTags        = chaosGodTags
                    )
                }
            }
        }

        // Tag picker (only rendered when a tag is set)
        if (tag != null) {
            // The name column gets its 8dp end padding under this same tag check, which keeps the
            // name clear of the picker. onSaveTag may be null and is passed on unchanged.
            TagPickerButton(tag = tag, onSaveTag = onSaveTag)
        }

        // Unit header actions supplied by the host screen
        LocalUnitHeaderActions.current?.invoke()

        // Overflow menu (always last)
        HeaderMoreMenu(
            menuItems = menuItems,
            tag = tag,
            onSaveTag = onSaveTag,
            onEditNameTapped = onEditNameTapped,
            onEditNotesTapped = onEditNotesTapped
        )
    }
}
