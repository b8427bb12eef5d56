package com.selvivia.forcescore.compose.unitdetail

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.compose.forcelist.ChaosGodTag
import com.selvivia.forcescore.compose.forcelist.GameSpecificTag
import com.selvivia.forcescore.compose.thumbnails.LocalUnitThumbnailRepository
import com.selvivia.forcesmodels.GameSystem
import kotlinx.coroutines.delay

/**
 * Null unless a provider sets it.
 */
val LocalUnitHeaderActions = compositionLocalOf<(@Composable () -> Unit)?> { null }
/**
 * A non-null value replaces the standard banner with the caller's own header built from
 * UnitDetailHeaderInfo.
 */
val LocalUnitDetailHeaderOverride = compositionLocalOf<(@Composable (UnitDetailHeaderInfo) -> Unit)?> { null }

private val CompactThumbnailBaseSize = 34.dp
/**
 * The Spacious layout passes this larger base size to the thumbnail visual. Compact passes 34 dp.
 */
private val ExpandedPreviewBaseSize = 72.dp

@Composable
fun SharedHeaderBannerView(
    unitName: String,
    customName: String? = null,
    isChief: Boolean = false,
    isTerrain: Boolean = false,
    isEndlessSpell: Boolean = false,
    isIncarnate: Boolean = false,
    subtypeValues: List<String>? = emptyList(),
    chaosGodTags: List<ChaosGodTag>? = emptyList(),
    gameSpecificTags: List<GameSpecificTag>? = emptyList(),
    primaryCostValue: String,
    secondaryCostValue: String? = null,
    gameSystem: GameSystem? = null,
    gameSystemName: String? = null,
    tag: String? = null,
    onSaveTag: ((String) -> Unit)? = null,
    onEditNameTapped: (() -> Unit)? = null,
    onEditNotesTapped: (() -> Unit)? = null,
    onThumbnailTapped: (() -> Unit)? = null,
    thumbnailRefreshKey: Int = 0,
    thumbnailShape: Shape? = null,
    menuItems: List<UnitMenuItem>? = emptyList(),
    layout: HeaderBannerLayout? = HeaderBannerLayout.Compact,
    modifier: Modifier = Modifier,
) {
    // When an override is provided it draws the whole header and the function returns early, so no
    // thumbnail loading, preview timer or layout below runs. thumbnailRefreshKey,
    // onThumbnailTapped, thumbnailShape, layout and modifier are not passed to it.
    LocalUnitDetailHeaderOverride.current?.let { headerOverride ->
        headerOverride(
            UnitDetailHeaderInfo(
                unitName = unitName,
                customName = customName,
                gameSystem = gameSystem,
                gameSystemName = gameSystemName,
                subtypeValues = subtypeValues,
                gameSpecificTags = gameSpecificTags,
                chaosGodTags = chaosGodTags,
                primaryCostValue = primaryCostValue,
                secondaryCostValue = secondaryCostValue,
                isChief = isChief,
                isTerrain = isTerrain,
                isEndlessSpell = isEndlessSpell,
                isIncarnate = isIncarnate,
                tag = tag,
                onSaveTag = onSaveTag,
                onEditNameTapped = onEditNameTapped,
                onEditNotesTapped = onEditNotesTapped,
                menuItems = menuItems,
            )
        )
        return
    }

    val thumbnailRepository = LocalUnitThumbnailRepository.current
    // Keyed on unit and system so switching units drops the old bytes at once rather than waiting
    // for the effect.
    var thumbnailData by remember(unitName, gameSystemName) { mutableStateOf<ByteArray?>(null) }
    var showThumbnailPreview by remember { mutableStateOf(false) }

    // Restarts whenever the unit, system or refresh key changes, which cancels the previous
    // collection. Bumping thumbnailRefreshKey forces a reload for the same unit.
    LaunchedEffect(unitName, gameSystemName, thumbnailRefreshKey) {
        // Cleared first so the old image is not shown while the new flow has not emitted yet.
        thumbnailData = null
        // Without a system name, or without a repository, the thumbnail stays null and only the
        // placeholder visual is drawn.
        val system = gameSystemName ?: return@LaunchedEffect
        thumbnailRepository
            ?.observeThumbnailsForUnits(listOf(unitName), system)
            ?.collect { thumbnails ->
                thumbnailData = thumbnails[unitName]
            }
    }

    // Hide the preview again two seconds after it was shown
    LaunchedEffect(showThumbnailPreview) {
        // Keyed on the flag value, so tapping again while the preview is showing sets true to true
        // and does not restart the 2000 ms timer. Setting it back to false reruns the effect,
        // which then does nothing.
        if (showThumbnailPreview) {
            delay(2000)
            showThumbnailPreview = false
        }
    }

    // A caller-supplied tap handler replaces the preview entirely, so the preview never shows when
    // onThumbnailTapped is set.
    val handleThumbnailTap = onThumbnailTapped ?: { showThumbnailPreview = true }
    // Tapping with no thumbnail loaded sets the flag but nothing animates. The flag still resets
    // after two seconds.
    val showPreview = showThumbnailPreview && thumbnailData != null

    // The entering content slides in from above, since its offset is minus its height. The leaving
    // content slides down and out.
    AnimatedContent(
        targetState = showPreview,
        modifier = modifier,
        transitionSpec = {
            val enter = slideInVertically { height -> -height } + fadeIn()
            val exit = slideOutVertically { height -> height } + fadeOut()
            enter togetherWith exit
        },
        label = "ThumbnailPreviewTransition",
    ) { isPreview ->
        when (layout ?: HeaderBannerLayout.Compact) {
            HeaderBannerLayout.Compact -> {
                // Use a horizontal layout
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    UnitThumbnailHeaderVisual(
                        unitName = unitName,
                        customName = customName,
                        isChief = isChief,
                        thumbnailData = thumbnailData,
                        isPreview = isPreview,
                        shape = thumbnailShape,
                        baseSize = CompactThumbnailBaseSize,
                        contentDescription = "$unitName thumbnail",
                        onImageTapped = handleThumbnailTap,
                    )

                    // The weight gives name and tags all width the thumbnail and costs leave, so
                    // the costs sit at the trailing edge.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .padding(top = 4.dp),
                    ) {
                        UnitNameRowView(
                            unitName = unitName,
                            customName = customName,
                            onEditNameTapped = onEditNameTapped,
                            onEditNotesTapped = onEditNotesTapped,
                            menuItems = menuItems,
                        )

                        TagsRowView(
                            isChief = isChief,
                            isTerrain = isTerrain,
                            isEndlessSpell = isEndlessSpell,
                            isIncarnate = isIncarnate,
                            subtypeValues = subtypeValues,
                            chaosGodTags = chaosGodTags,
                            gameSpecificTags = gameSpecificTags,
                            gameSystem = gameSystem,
                            onSaveTag = onSaveTag,
                            tag = tag,
                        )
                    }

                    Text(
                        text = primaryCostValue,
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.padding(top = 4.dp, end = 12.dp),
                    )

                    // Only null hides the secondary cost. An empty string still adds a padded
                    // Text.
                    if (secondaryCostValue != null) {
                        Text(
                            text = secondaryCostValue,
                            style = MaterialTheme.typography.titleSmall,
                            modifier = Modifier.padding(top = 4.dp, end = 12.dp),
                        )
                    }
                }
            }

            HeaderBannerLayout.Spacious -> {
                // Use a horizontal layout
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    UnitThumbnailHeaderVisual(
                        unitName = unitName,
                        customName = customName,
                        isChief = isChief,
                        thumbnailData = thumbnailData,
                        isPreview = isPreview,
                        shape = thumbnailShape,
                        baseSize = ExpandedPreviewBaseSize,
                        contentDescription = "$unitName thumbnail",
                        onImageTapped = handleThumbnailTap,
                    )

                    Column(
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = primaryCostValue,
                                style = MaterialTheme.typography.headlineSmall,
                                modifier = Modifier.padding(end = 12.dp),
                            )

                            if (secondaryCostValue != null) {
                                Text(
                                    text = secondaryCostValue,
                                    style = MaterialTheme.typography.titleMedium,
                                    modifier = Modifier.padding(end = 12.dp),
                                )
                            }

                            // Pushes the custom name and menu to the trailing edge of the cost
                            // row.
                            androidx.compose.foundation.layout.Spacer(modifier = Modifier.weight(1f))

                            // The 12 dp end padding applies only when menuItems is null. The
                            // default empty list counts as present, so the padding is 0 and the
                            // menu is still drawn.
                            customName?.let { displayCustomName ->
                                Text(
                                    text = displayCustomName,
                                    style = MaterialTheme.typography.bodyMedium,
                                    maxLines = 1,
                                    color = MaterialTheme.colorScheme.onSurface,
                                    modifier = Modifier
                                        .padding(end = if (menuItems == null) 12.dp else 0.dp)
                                        .clickable {
                                            // The name stays clickable even when no edit handler
                                            // is given. The tap then does nothing.
                                            onEditNameTapped?.invoke()
                                        },
                                )
                            }

                            menuItems?.let {
                                UnitOverflowMenu(
                                    items = it,
                                    tint = MaterialTheme.colorScheme.onSurface,
                                )
                            }
                        }

                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .verticalScroll(rememberScrollState()),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = unitName,
                                style = MaterialTheme.typography.headlineSmall,
                                modifier = Modifier.padding(end = 12.dp),
                            )

                            TagsRowView(
                                isChief = isChief,
                                isTerrain = isTerrain,
                                isEndlessSpell = isEndlessSpell,
                                isIncarnate = isIncarnate,
                                subtypeValues = subtypeValues,
                                chaosGodTags = chaosGodTags,
                                gameSpecificTags = gameSpecificTags,
                                gameSystem = gameSystem,
                                onSaveTag = onSaveTag,
                                tag = tag,
                            )
                        }
                    }
                }
            }
        }
    }
}
