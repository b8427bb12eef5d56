/*
 * Private composables that build the unit detail header banner. The animated content function
 * decides between an enlarged thumbnail and a compact or expanded banner, and the other two
 * functions draw the compact banner's thumbnail and its row of pills and badges. Most inputs are
 * plain parameters. The thumbnail bytes and the preview flag arrive as MutableState objects owned
 * by the caller: the thumbnail is read here, and the preview flag is written here when the
 * enlarged view is dismissed. The JvmName annotation gives the file's JVM class the name
 * SharedHeaderBannerViewKt.
 */
@file:JvmName("SharedHeaderBannerViewKt")

package com.selvivia.forcescore.compose.unitdetail

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.compose.forcelist.SharedPrimaryCostPill
import com.selvivia.forcescore.compose.forcelist.SharedSecondaryCostPill
import com.selvivia.forcescore.compose.forcelist.SharedUnitRoleTag
import com.selvivia.forcescore.compose.thumbnails.LocalUnitThumbnailSize
import com.selvivia.forcescore.compose.thumbnails.SharedUnitThumbnailView
import com.selvivia.forcescore.settings.ThumbnailSize
import com.selvivia.forcescore.utils.BattlefieldRoleIconMapper
import com.selvivia.forcescore.utils.IconResolver
import com.selvivia.forcesmodels.GameSystem
import org.jetbrains.compose.resources.painterResource

// Shows the enlarged thumbnail while the preview is open and a thumbnail exists,
// otherwise the banner for the selected layout.
@Composable
private fun AnimatedContentScope.AnimatedHeaderBannerContent(
    unitName: String,
    thumbnailShape: androidx.compose.ui.graphics.Shape,
    layout: HeaderBannerLayout,
    customName: String?,
    handleThumbnailTap: () -> Unit,
    onEditNameTapped: (() -> Unit)?,
    onEditNotesTapped: (() -> Unit)?,
    isChief: Boolean,
    isTerrain: Boolean,
    isEndlessSpell: Boolean,
    isIncarnate: Boolean,
    subtypeValues: List<String>,
    chaosGodTags: List<ChaosGodTag>,
    gameSpecificTags: List<GameSpecificTag>,
    primaryCostValue: String,
    secondaryCostValue: String?,
    gameSystem: GameSystem?,
    tag: String?,
    onSaveTag: ((String) -> Unit)?,
    menuItems: List<@Composable() () -> Unit>?,
    thumbnailData: MutableState<ByteArray?>,
    showThumbnailPreview: MutableState<Boolean>,
    isShowingPreview: Boolean
) {
    // The state is read once into a local val because a MutableState property cannot be
    // smart-cast, while the local can be passed as non-null to ExpandedThumbnailBanner.
    val currentThumbnail = thumbnailData.value
    // Both conditions are required. If isShowingPreview is true but no thumbnail bytes are loaded,
    // the code falls through to the normal layout instead of opening an empty enlarged view.
    val isLightbox = isShowingPreview && currentThumbnail != null
    if (isLightbox) {
        // Dismissing the enlarged thumbnail writes false into the caller's showThumbnailPreview
        // state, and that write is what closes the preview.
        ExpandedThumbnailBanner(currentThumbnail, unitName, thumbnailShape) {
            showThumbnailPreview.value = false
        }
    } else {
        when (layout) {
            // The compact and expanded branches receive the same set of arguments, so a new banner
            // input has to be added to both calls.
            HeaderBannerLayout.Compact -> CompactBannerContent(
                unitName = unitName,
                customName = customName,
                thumbnailData = thumbnailData.value,
                thumbnailShape = thumbnailShape,
                onThumbnailTap = handleThumbnailTap,
                onEditNameTapped = onEditNameTapped,
                onEditNotesTapped = onEditNotesTapped,
                isChief = isChief,
                isTerrain = isTerrain,
                isEndlessSpell = isEndlessSpell,
                isIncarnate = isIncarnate,
                subtypeValues = subtypeValues,
                chaosGodTags = chaosGodTags,
                gameSpecificTags = gameSpecificTags,
                primaryCostValue = primaryCostValue,
                secondaryCostValue = secondaryCostValue,
                gameSystem = gameSystem,
                tag = tag,
                onSaveTag = onSaveTag,
                menuItems = menuItems
            )
            HeaderBannerLayout.Expanded -> ExpandedBannerContent(
                unitName = unitName,
                customName = customName,
                thumbnailData = thumbnailData.value,
                thumbnailShape = thumbnailShape,
                onThumbnailTap = handleThumbnailTap,
                onEditNameTapped = onEditNameTapped,
                onEditNotesTapped = onEditNotesTapped,
                isChief = isChief,
                isTerrain = isTerrain,
                isEndlessSpell = isEndlessSpell,
                isIncarnate = isIncarnate,
                subtypeValues = subtypeValues,
                chaosGodTags = chaosGodTags,
                gameSpecificTags = gameSpecificTags,
                primaryCostValue = primaryCostValue,
                secondaryCostValue = secondaryCostValue,
                gameSystem = gameSystem,
                tag = tag,
                onSaveTag = onSaveTag,
                menuItems = menuItems
            )
        }
    }
}

// Tappable small thumbnail, scaled by the user's unit detail thumbnail size setting.
@Composable
private fun CompactBannerThumbnail(
    onThumbnailTap: () -> Unit,
    thumbnailData: ByteArray?,
    unitName: String,
    thumbnailShape: androidx.compose.ui.graphics.Shape
) {
    // The padding comes before clickable in the modifier chain, so the 6dp end gap is not part of
    // the tap area.
    Box(
        modifier = Modifier.padding(end = 6.dp)
            .clickable { onThumbnailTap() }
    ) {
        // overrideSize multiplies the base size by the user's unit detail scale, so a scale of 1.5
        // draws the thumbnail at one and a half times CompactThumbnailBaseSize. The thumbnail only
        // animates its visibility when bytes are present.
        SharedUnitThumbnailView(
            thumbnailData = thumbnailData,
            unitName = unitName,
            unitThumbnailSize = ThumbnailSize.Small,
            shape = thumbnailShape,
            animatedVisibility = thumbnailData != null,
            overrideSize = CompactThumbnailBaseSize * LocalUnitThumbnailSize.current.unitDetailScale
        )
    }
}

// Cost pills, battlefield role tags and badges shown in the compact banner's flow row.
@Composable
private fun FlowRowScope.CompactBannerPills(
    primaryCostValue: String,
    gameSystem: GameSystem?,
    secondaryCostValue: String?,
    subtypeValues: List<String>,
    isChief: Boolean,
    isTerrain: Boolean,
    isEndlessSpell: Boolean,
    isIncarnate: Boolean,
    gameSpecificTags: List<GameSpecificTag>,
    chaosGodTags: List<ChaosGodTag>
) {
    // When gameSystem is null, labelOverride is passed as null for both cost pills.
    SharedPrimaryCostPill(
        costValue = primaryCostValue,
        labelOverride = gameSystem?.primaryCostName()
    )

    // The secondary pill is left out only when the value is null; an empty string still produces a
    // pill.
    secondaryCostValue?.let { secondaryCost ->
        SharedSecondaryCostPill(
            costValue = secondaryCost,
            labelOverride = gameSystem?.secondaryCostName()
        )
    }

    // Each entry in subtypeValues produces one role tag, in list order, so duplicate entries
    // produce duplicate tags.
    subtypeValues.forEach { subtypeValue ->
        val iconEnum = BattlefieldRoleIconMapper.iconForBattlefieldRole(subtypeValue, gameSystem)
        // The lookup goes from role name to icon enum to drawable to painter, and a null at any
        // step carries through to the end. A role with no mapped icon still gets a tag, with its
        // resource set to null.
        val drawableResourceId = iconEnum?.let { IconResolver.drawableForIcon(it) }
        val icon = drawableResourceId?.let { painterResource(it) }

        SharedUnitRoleTag(
            resource = icon,
            roleTitle = subtypeValue
        )
    }

    // Children are added to the flow row in this order: costs, role tags, the four flag badges,
    // game-specific badges, and finally chaos god badges.
    BadgeTags(
        isChief = isChief,
        isTerrain = isTerrain,
        isEndlessSpell = isEndlessSpell,
        isIncarnate = isIncarnate
    )

    // Badge tags
    GameSpecificBadgeTags(gameSpecificTags = gameSpecificTags)

    // Chaos god badges come last in the row, after every other tag.
    ChaosGodBadgeTags(chaosGodTags = chaosGodTags)
}
