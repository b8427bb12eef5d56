/*
 * Renders the header banner for a unit detail screen in two layouts, a compact one and an expanded
 * one, plus a reusable pencil icon for editing a name and a descriptor for menu entries. Both
 * layouts take the same parameters and draw a circular-cropped thumbnail, the unit's name, and a
 * wrapping strip of cost pills, role tags and badges. Taps are routed by nesting clickable areas:
 * the thumbnail and the pencil each handle their own taps, and any other tap in the title area
 * goes to the notes callback. Role tag icons pass through a chain of mappers that may each yield
 * nothing, in which case the tag shows only its text.
 */
package com.selvivia.forcescore.compose.unitdetail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.compose.forcelist.SharedPrimaryCostPill
import com.selvivia.forcescore.compose.forcelist.SharedSecondaryCostPill
import com.selvivia.forcescore.compose.forcelist.SharedUnitRoleTag
import com.selvivia.forcescore.compose.thumbnails.SharedUnitThumbnailView
import com.selvivia.forcescore.settings.ThumbnailSize
import com.selvivia.forcescore.utils.BattlefieldRoleIconMapper
import com.selvivia.forcescore.utils.IconResolver
import com.selvivia.forcesmodels.GameSystem
import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.symbol_edit_24
import org.jetbrains.compose.resources.painterResource

/**
 * Emits the thumbnail Box and the title Column as siblings with no wrapping layout of its own, so
 * their placement comes from whatever layout the caller puts this in.
 */
@androidx.compose.runtime.Composable
private fun CompactBannerContent(
    unitName: String,
    customName: String?,
    thumbnailData: ByteArray?,
    thumbnailShape: Shape?,
    onThumbnailTap: () -> Unit,
    onEditNameTapped: () -> Unit,
    onEditNotesTapped: () -> Unit,
    isChief: Boolean,
    isTerrain: Boolean,
    isEndlessSpell: Boolean,
    isIncarnate: Boolean,
    subtypeValues: List<String>,
    chaosGodTags: List<ChaosGodTag>,
    gameSpecificTags: List<GameSpecificTag>,
    primaryCostValue: String?,
    secondaryCostValue: String?,
    gameSystem: GameSystem?,
    tag: String?,
    onSaveTag: ((String) -> Unit)?,
    menuItems: List<MenuItem>?,
) {
    // ── Tap zone 1: Thumbnail (left) → expand image overlay ────────
    Box(
        modifier = Modifier
            .padding(start = 4.dp, end = 8.dp)
            .clickable { onThumbnailTap() },
    ) {
        // The circular crop is only requested when image bytes exist; with null data the thumbnail
        // view gets the shape config without the crop.
        SharedUnitThumbnailView(
            thumbnailData = thumbnailData,
            unitName = unitName,
            size = ThumbnailSize.XLarge,
            thumbnailShapeConfig = thumbnailShape,
            useCircularCrop = thumbnailData != null,
            modifier = Modifier.requiredSize(83.dp),
        )
    }

    // ── Tap zone 2: Title + badges + divider line (center) → expand banner ──
    Column(
        modifier = Modifier
            .clickable { onEditNotesTapped() },
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Row 1: Title, pencil, spacer, tag, menu overlay
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // In a Row, unweighted children are measured first and weighted ones share what is
            // left, so the tag and menu button keep their natural width and the name area takes
            // the remainder.
            CompactNameArea(
                unitName = unitName,
                customName = customName,
                onEditNameTapped = onEditNameTapped,
                modifier = Modifier.weight(1f),
            )

            // The inline tag is only shown when both a tag value and a save callback are supplied;
            // either one being null hides it.
            tag?.let { t ->
                onSaveTag?.let { saveTag ->
                    InlineTagDisplay(
                        tag = t,
                        onSave = saveTag,
                    )
                }
            }

            // A null list hides the menu button, but an empty list still draws it.
            menuItems?.let { items ->
                MenuButton(items = items)
            }
        }

        // Row 2: Badges and cost pills (additive — only rendered when non-empty)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(BadgeSpacingDp),
            verticalArrangement = Arrangement.spacedBy(BadgeSpacingDp),
        ) {
            // Points pills first (right after name)
            if (primaryCostValue != null) {
                // The pill's label comes from the game system; with no game system the pill gets a
                // null name.
                SharedPrimaryCostPill(
                    value = primaryCostValue,
                    pointsName = gameSystem?.primaryCostName(),
                )
            }
            // Each cost pill is independent, so a secondary cost is still shown when there is no
            // primary cost.
            if (secondaryCostValue != null) {
                SharedSecondaryCostPill(
                    value = secondaryCostValue,
                    pointsName = gameSystem?.secondaryCostName(),
                )
            }

            // Subtype role tags
            for (subtype in subtypeValues) {
                // Two lookups chained with safe calls: a subtype with no mapped role icon, or an
                // icon with no drawable, leaves iconRes null instead of failing.
                val iconRes = BattlefieldRoleIconMapper.iconForBattlefieldRole(subtype, gameSystem)
                    ?.let { IconResolver.drawableForIcon(it) }
                // The painter is only created when a drawable was resolved, so unmapped subtypes
                // cost no resource load.
                val iconPainter = iconRes?.let { painterResource(it) }
                // One role tag is emitted per entry in subtypeValues, in list order; duplicate
                // entries produce duplicate tags and an empty list produces none.
                SharedUnitRoleTag(
                    icon = iconPainter,
                    label = subtype,
                )
            }

            // Standard badges (Chief, Terrain, Endless Spell, Incarnate)
            BadgeTags(
                isChief = isChief,
                isTerrain = isTerrain,
                isEndlessSpell = isEndlessSpell,
                isIncarnate = isIncarnate,
            )

            // Game-specific badges
            GameSpecificBadgeTags(gameSpecificTags = gameSpecificTags)

            // Chaos god tags
            ChaosGodBadgeTags(chaosGodTags = chaosGodTags)
        }

        // Underline — visual affordance only, no independent tap target
        UnderlineView(modifier = Modifier.fillMaxWidth())
    }
}

// ─── Expanded banner ────────────────────────────────────────────────

@androidx.compose.runtime.Composable
private fun ExpandedBannerContent(
    unitName: String,
    customName: String?,
    thumbnailData: ByteArray?,
    thumbnailShape: Shape?,
    onThumbnailTap: () -> Unit,
    onEditNameTapped: () -> Unit,
    onEditNotesTapped: () -> Unit,
    isChief: Boolean,
    isTerrain: Boolean,
    isEndlessSpell: Boolean,
    isIncarnate: Boolean,
    subtypeValues: List<String>,
    chaosGodTags: List<ChaosGodTag>,
    gameSpecificTags: List<GameSpecificTag>,
    primaryCostValue: String?,
    secondaryCostValue: String?,
    gameSystem: GameSystem?,
    tag: String?,
    onSaveTag: ((String) -> Unit)?,
    menuItems: List<MenuItem>?,
) {
    // The presence checks are evaluated once and reused by the pill conditions below.
    val hasCost = primaryCostValue != null
    // For example, "" still counts as present, because only null hides a pill.
    val hasSecondary = secondaryCostValue != null

    // Unlike the compact layout, this one wraps everything in its own full-width Column.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        // The whole row is the notes tap target. Nested clickables nearer the pointer, the
        // thumbnail and the pencil, take the tap first, so tapping them does not also open notes.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onEditNotesTapped() },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Thumbnail
            Box(
                modifier = Modifier
                    .padding(end = 12.dp)
                    .clickable { onThumbnailTap() },
            ) {
                // Same thumbnail setup as the compact layout: fixed at 83dp whatever ThumbnailSize
                // would give, with a circular crop only when data is present.
                SharedUnitThumbnailView(
                    thumbnailData = thumbnailData,
                    unitName = unitName,
                    size = ThumbnailSize.XLarge,
                    thumbnailShapeConfig = thumbnailShape,
                    useCircularCrop = thumbnailData != null,
                    modifier = Modifier.requiredSize(83.dp),
                )
            }

            // Content column
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Row 1: Title, horizontally centered
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center,
                ) {
                    // Any non-null custom name, even an empty one, switches to the two-name
                    // display.
                    if (customName != null) {
                        // The custom name becomes the primary text and the unit's own name becomes
                        // the secondary text.
                        SharedUnitNameText(
                            primaryName = customName,
                            secondaryName = unitName,
                            style = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            modifier = Modifier.weight(1f, fill = false),
                        )
                    } else {
                        // weight(1f, fill = false) lets the name shrink and ellipsize so the
                        // pencil stays visible, but it does not stretch, so Arrangement.Center
                        // keeps the name and pencil centred as a group.
                        Text(
                            text = unitName,
                            style = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f, fill = false),
                        )
                    }

                    // This is the only place in this layout where the edit-name callback is wired
                    // up.
                    EditNamePencilIcon(
                        onClick = onEditNameTapped,
                        iconSize = PencilIconSizeDp,
                        modifier = Modifier.padding(start = 4.dp),
                    )
                }

                // Row 2: Badges and cost pills (additive)
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(BadgeSpacingDp),
                    verticalArrangement = Arrangement.spacedBy(BadgeSpacingDp),
                ) {
                    // Points pills first (right after name)
                    if (hasCost) {
                        // The cost pills come first in the flow so they sit right after the name,
                        // ahead of role tags and badges.
                        SharedPrimaryCostPill(
                            value = primaryCostValue,
                            pointsName = gameSystem?.primaryCostName(),
                        )
                    }
                    // The check is independent of hasCost, so either pill can appear alone.
                    if (hasSecondary) {
                        // Uses the game system's secondary cost name, or null when gameSystem is
                        // null.
                        SharedSecondaryCostPill(
                            value = secondaryCostValue,
                            pointsName = gameSystem?.secondaryCostName(),
                        )
                    }

                    // Same icon lookup as the compact layout, with the painter created inline.
                    for (subtype in subtypeValues) {
                        // Null at either step means the tag is drawn without an icon.
                        val iconRes = BattlefieldRoleIconMapper.iconForBattlefieldRole(subtype, gameSystem)
                            ?.let { IconResolver.drawableForIcon(it) }
                        // The painter is only created when a drawable id was resolved.
                        SharedUnitRoleTag(
                            icon = iconRes?.let { painterResource(it) },
                            label = subtype,
                        )
                    }
                    // Receives the four flags as given; what each one draws is decided inside
                    // BadgeTags.
                    BadgeTags(
                        isChief = isChief,
                        isTerrain = isTerrain,
                        isEndlessSpell = isEndlessSpell,
                        isIncarnate = isIncarnate,
                    )
                    // Game-specific badges
                    GameSpecificBadgeTags(gameSpecificTags = gameSpecificTags)
                    // Chaos god tags are always last in the flow, after the game-specific badges,
                    // as in the compact layout.
                    ChaosGodBadgeTags(chaosGodTags = chaosGodTags)
                }

                // Underline view
                SharedUnderlineView(modifier = Modifier.fillMaxWidth())
            }
        }
    }
}

// ─── Edit-name pencil ───────────────────────────────────────────────

@Composable
fun EditNamePencilIcon(
    onClick: () -> Unit,
    iconSize: Dp,
    modifier: Modifier = Modifier,
) {
    // The minimum interactive size is set to zero for this subtree so that Material components
    // honouring it do not pad the icon out to a larger touch target, leaving its size governed by
    // iconSize.
    CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) {
        // Modifier order matters: the caller's modifier (padding) applies first, then the fixed
        // size, the hand cursor on hover, and the click handler covering the sized area.
        Icon(
            painter = painterResource(Res.drawable.symbol_edit_24),
            contentDescription = "Edit custom name",
            tint = MaterialTheme.colorScheme.primary,
            modifier = modifier
                .size(iconSize)
                .pointerHoverIcon(PointerIcon.Hand)
                .clickable { onClick() },
        )
    }
}

// ─── Menu button ────────────────────────────────────────────────────

/** Descriptor for a single menu item. */
data class MenuItem(
    val label: String,
    val icon: @androidx.compose.runtime.Composable () -> Unit,
    val onClick: () -> Unit,
)
