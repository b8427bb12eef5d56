/*
 * Draws the top banner of a unit detail screen. If a header override is provided through
 * LocalUnitDetailHeaderOverride, the banner only packs its arguments into a UnitDetailHeaderInfo
 * and hands them to the override. Otherwise it watches the thumbnail repository for the unit's
 * image bytes and lays out the thumbnail, name, tags and costs in a Compact or Expanded row.
 * Tapping the thumbnail either runs the caller's handler or opens a preview banner that closes
 * itself after two seconds. The overflow menus always show the caller's items first, followed by
 * Edit Name and Edit Notes entries for whichever handlers are given.
 */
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
import com.selvivia.forcescore.thumbnails.UnitThumbnail
import com.selvivia.forcesmodels.GameSystem
import kotlinx.coroutines.delay
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.TextButton
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import com.selvivia.forcescore.compose.forcelist.SharedUnitRoleTag
import com.selvivia.forcescore.compose.thumbnails.LocalUnitThumbnailSize
import com.selvivia.forcescore.compose.thumbnails.SharedUnitThumbnailView
import com.selvivia.forcescore.settings.ThumbnailSize
import com.selvivia.forcescore.utils.BattlefieldRoleIconMapper
import com.selvivia.forcescore.utils.IconResolver
import com.selvivia.forcesmodels.EmojiTags
import org.jetbrains.compose.resources.painterResource

/**
 * Defaults to null, so a composition that provides nothing here gets no extra header actions.
 */
val LocalUnitHeaderActions = compositionLocalOf<(@Composable () -> Unit)?> { null }
/**
 * When a value is provided, SharedHeaderBannerView draws nothing of its own and passes all of its
 * data to this composable instead.
 */
val LocalUnitDetailHeaderOverride = compositionLocalOf<(@Composable (UnitDetailHeaderInfo) -> Unit)?> { null }

/**
 * Base size for the Compact thumbnail before it is multiplied by the user's unitDetailScale; for
 * example, a scale of 1.5 gives 34 × 1.5 = 51 dp.
 */
private val CompactThumbnailBaseSize = 34.dp
/**
 * The Expanded layout passes this larger base size to the thumbnail visual. Compact passes 34 dp.
 */
private val ExpandedPreviewBaseSize = 72.dp

/**
 * Nullable list and layout parameters are accepted, and each use treats null as empty or as
 * Compact. The one exception is the Expanded custom-name padding, where null menuItems behaves
 * differently from an empty list.
 */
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
    // The override path flattens the nullable lists with orEmpty and returns before any thumbnail
    // state or loading effect is set up, so none of the code below runs in that case.
    LocalUnitDetailHeaderOverride.current?.let { headerOverride ->
        headerOverride(
            UnitDetailHeaderInfo(
                unitName = unitName,
                customName = customName,
                gameSystem = gameSystem,
                gameSystemName = gameSystemName,
                subtypeValues = subtypeValues.orEmpty(),
                gameSpecificTags = gameSpecificTags.orEmpty(),
                chaosGodTags = chaosGodTags.orEmpty(),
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
                menuItems = menuItems.orEmpty(),
            )
        )
        return
    }

    val thumbnailRepository = LocalUnitThumbnailRepository.current
    // Keyed on unitName and gameSystemName, so switching to another unit starts from null instead
    // of briefly showing the previous unit's bytes.
    var thumbnailData by remember(unitName, gameSystemName) { mutableStateOf<ByteArray?>(null) }
    // Not keyed, so an open preview flag carries over when the unit changes; the two-second timer
    // below still clears it.
    var showThumbnailPreview by remember { mutableStateOf(false) }

    // Any change of these three keys cancels the previous collection and starts a new one. Raising
    // thumbnailRefreshKey is how a caller forces a reload for the same unit.
    LaunchedEffect(unitName, gameSystemName, thumbnailRefreshKey) {
        // Clearing first means stale bytes are not shown while the new flow delivers. With no game
        // system name or no repository, the data simply stays null.
        thumbnailData = null
        val system = gameSystemName ?: return@LaunchedEffect
        thumbnailRepository
            ?.observeThumbnailsForUnits(listOf(unitName), system)
            ?.collect { thumbnails ->
                thumbnailData = thumbnails[UnitThumbnail.normalizeName(unitName)]?.thumbnailData
            }
    }

    // Hide the preview again two seconds after it was shown
    LaunchedEffect(showThumbnailPreview) {
        // The effect restarts on every change of the flag. When the flag goes back to false the
        // restarted effect does nothing. Tapping again while the preview is open sets true onto
        // true, which does not restart the effect, so the timer is not extended.
        if (showThumbnailPreview) {
            delay(2000)
            showThumbnailPreview = false
        }
    }

    // A caller-supplied handler replaces the built-in preview entirely, so the flag is never set
    // in that case.
    val handleThumbnailTap = onThumbnailTapped ?: { showThumbnailPreview = true }
    // A preview needs bytes. Without them a tap still sets the flag, but nothing changes on
    // screen, and the timer resets the flag after two seconds.
    val showPreview = showThumbnailPreview && thumbnailData != null

    // The animation switches only on the boolean preview state. The incoming content slides down
    // from above (an offset of -height), while the outgoing content slides further down and fades.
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
            // Compact places the thumbnail, a weighted name-and-tags column, and the cost texts at
            // the row's end.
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

                    // The weight makes the column take whatever width the thumbnail and cost texts
                    // leave, which keeps the costs pushed to the right edge.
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

                    // Only null hides the secondary cost; an empty string still adds a padded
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

            // Expanded puts the costs, custom name and menu in a top row, and the base unit name
            // with its tags in a second row beside the larger thumbnail.
            HeaderBannerLayout.Expanded -> {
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

                            // The weighted spacer pushes the custom name and overflow button to
                            // the end of the cost row.
                            androidx.compose.foundation.layout.Spacer(modifier = Modifier.weight(1f))

                            // The 12 dp end padding applies only when menuItems is null. The
                            // default empty list counts as present, so the padding is 0.
                            customName?.let { displayCustomName ->
                                Text(
                                    text = displayCustomName,
                                    style = MaterialTheme.typography.bodyMedium,
                                    maxLines = 1,
                                    color = MaterialTheme.colorScheme.onSurface,
                                    modifier = Modifier
                                        .padding(end = if (menuItems == null) 12.dp else 0.dp)
                                        .clickable {
                                            // The name stays clickable even when no handler is
                                            // given; the tap then does nothing.
                                            onEditNameTapped?.invoke()
                                        },
                                )
                            }

                            // Because of the edit entries, this menu appears whenever either edit
                            // handler exists, even if menuItems is empty or null.
                            val expandedItems = menuItemsWithEdits(menuItems, onEditNameTapped, onEditNotesTapped)
                            if (expandedItems.isNotEmpty()) {
                                UnitOverflowMenu(
                                    items = expandedItems,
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
                            // Expanded always shows the base unit name here; the custom name
                            // appears only in the top row.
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

/**
 * The wide preview that replaces the small thumbnail while the preview is open. With the default
 * handler, a tap sets a flag that is already true, so the banner stays until the two-second timer
 * closes it.
 */
@Composable
private fun ExpandedThumbnailBanner(
    thumbnailData: ByteArray,
    unitName: String,
    thumbnailShape: Shape? = null,
    onTap: () -> Unit,
) {
    // Because clickable comes after padding, the tappable area sits 8 dp inside the coloured
    // background on every side.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(horizontal = 8.dp, vertical = 8.dp)
            .clickable { onTap() },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The preview scales ExpandedPreviewBaseSize by the user's setting in both layouts, so a
        // Compact header also previews at 72 dp times the scale.
        SharedUnitThumbnailView(
            thumbnailData = thumbnailData,
            name = unitName,
            thumbnailSize = ThumbnailSize.XLarge,
            shape = thumbnailShape,
            // Base preview size scaled by the user's unit-detail thumbnail setting
            sizeOverride = ExpandedPreviewBaseSize * LocalUnitThumbnailSize.current.unitDetailScale
        )
    }
}

/**
 * Pencil icon with tooltip for editing a unit name.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditNamePencilIcon(
    onClick: () -> Unit,
    iconSize: Dp = 16.dp,
    modifier: Modifier = Modifier
) {
    // Wraps the icon in a plain tooltip whose state is remembered per call site.
    TooltipBox(
        positionProvider = TooltipDefaults.rememberTooltipPositionProvider(),
        tooltip = { PlainTooltip { Text("Edit name") } },
        state = rememberTooltipState()
    ) {
        // Size and clickable are appended to the caller's modifier, so padding the caller passes
        // in sits outside the tap target.
        Icon(
            imageVector = Icons.Default.Edit,
            contentDescription = "Edit name",
            modifier = modifier.size(iconSize).clickable(onClick = onClick),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/**
 * The header's thumbnail: the lightbox banner while the preview is open and bytes exist,
 * otherwise the small tappable thumbnail at baseSize scaled by the user's setting.
 */
@Composable
private fun UnitThumbnailHeaderVisual(
    unitName: String,
    customName: String?,
    isChief: Boolean,
    thumbnailData: ByteArray?,
    isPreview: Boolean,
    shape: Shape?,
    baseSize: Dp,
    contentDescription: String,
    onImageTapped: () -> Unit,
) {
    // The preview is shown only when both the flag and the bytes are present; otherwise the small
    // thumbnail is drawn, even with null bytes.
    if (isPreview && thumbnailData != null) {
        ExpandedThumbnailBanner(thumbnailData, unitName, shape, onImageTapped)
    } else {
        // The semantics description is set on the tappable box. The thumbnail receives the custom
        // name when there is one, falling back to the unit name.
        Box(
            modifier = Modifier
                .padding(end = 6.dp)
                .semantics { this.contentDescription = contentDescription }
                .clickable { onImageTapped() }
        ) {
            SharedUnitThumbnailView(
                thumbnailData = thumbnailData,
                name = customName ?: unitName,
                thumbnailSize = ThumbnailSize.Small,
                shape = shape,
                sizeOverride = baseSize * LocalUnitThumbnailSize.current.unitDetailScale
            )
        }
    }
}

/**
 * The unit name (a custom name in quotes, with the base name below it), the edit pencil while no
 * custom name is set, and the overflow menu with the caller's items and the edit actions.
 */
@Composable
private fun UnitNameRowView(
    unitName: String,
    customName: String?,
    onEditNameTapped: (() -> Unit)?,
    onEditNotesTapped: (() -> Unit)?,
    menuItems: List<UnitMenuItem>?,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The pencil appears only while no custom name is set. Once a custom name exists, editing
        // goes through tapping the quoted name instead.
        if (customName == null && onEditNameTapped != null) {
            EditNamePencilIcon(onClick = onEditNameTapped, modifier = Modifier.padding(end = 6.dp))
        }
        Column(modifier = Modifier.weight(1f)) {
            // With customName "Bob", the first line reads "Bob" in quotes in the primary colour,
            // and the second line shows the base unit name in bodySmall.
            Text(
                text = if (customName != null) "\"$customName\"" else unitName,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = if (customName != null) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                modifier = if (customName != null && onEditNameTapped != null) Modifier.clickable { onEditNameTapped() } else Modifier,
            )
            if (customName != null) {
                Text(text = unitName, style = MaterialTheme.typography.bodySmall)
            }
        }
        // For example, null menuItems with both handlers present gives a two-entry menu: Edit
        // Name, then Edit Notes. With no items and no handlers, the button is left out.
        val items = menuItemsWithEdits(menuItems, onEditNameTapped, onEditNotesTapped)
        if (items.isNotEmpty()) {
            UnitOverflowMenu(items = items, tint = MaterialTheme.colorScheme.onSurface)
        }
    }
}

/** The given menu items, then Edit Name and Edit Notes for each handler that is given. */
private fun menuItemsWithEdits(
    menuItems: List<UnitMenuItem>?,
    onEditNameTapped: (() -> Unit)?,
    onEditNotesTapped: (() -> Unit)?,
): List<UnitMenuItem> = menuItems.orEmpty() +
    listOfNotNull(
        onEditNameTapped?.let { UnitMenuItem("Edit Name", it) },
        onEditNotesTapped?.let { UnitMenuItem("Edit Notes", it) },
    )

/**
 * Battlefield role tags, the chief/scenery/endless spell/incarnate badges, game-specific and
 * chaos god badges, and the unit's emoji tag (a picker when onSaveTag is given).
 */
@Composable
private fun TagsRowView(
    isChief: Boolean,
    isTerrain: Boolean,
    isEndlessSpell: Boolean,
    isIncarnate: Boolean,
    subtypeValues: List<String>?,
    chaosGodTags: List<ChaosGodTag>?,
    gameSpecificTags: List<GameSpecificTag>?,
    gameSystem: GameSystem?,
    onSaveTag: ((String) -> Unit)?,
    tag: String?,
) {
    // FlowRow wraps the badges onto further lines when they do not fit, with 4 dp gaps in both
    // directions.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // When the mapper or resolver yields null, the role tag is still drawn, just without an
        // icon.
        subtypeValues.orEmpty().forEach { subtypeValue ->
            val res = BattlefieldRoleIconMapper.iconForBattlefieldRole(subtypeValue, gameSystem)
                ?.let { IconResolver.drawableForIcon(it) }
            SharedUnitRoleTag(res?.let { painterResource(it) }, subtypeValue)
        }
        BadgeTags(isChief = isChief, isTerrain = isTerrain, isEndlessSpell = isEndlessSpell, isIncarnate = isIncarnate)
        GameSpecificBadgeTags(gameSpecificTags = gameSpecificTags.orEmpty())
        ChaosGodBadgeTags(chaosGodTags = chaosGodTags.orEmpty())
        // A save handler turns the tag into a button with a picker. Without one, the tag is shown
        // as plain text, and only when it is non-empty.
        if (onSaveTag != null) {
            // Remembered inside the branch, so this state exists only while the picker is present.
            var showMenu by remember { mutableStateOf(false) }
            Box {
                TextButton(onClick = { showMenu = true }) {
                    // A null or empty tag shows "Tag". Empty is also what picking No Tag saves.
                    Text(if (tag.isNullOrEmpty()) "Tag" else tag)
                }
                DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                    // Picking saves the emoji and closes the menu in the same step.
                    EmojiTagMenuItems { onSaveTag(it); showMenu = false }
                }
            }
        } else if (!tag.isNullOrEmpty()) {
            Text(tag, style = MaterialTheme.typography.titleMedium)
        }
    }
}

/**
 * More-options button and its menu. A locked item does nothing; an item with a submenu opens
 * that level, with a Back item to return; any other item runs its action and closes the menu.
 */
@Composable
private fun UnitOverflowMenu(
    items: List<UnitMenuItem>,
    tint: Color,
) {
    // levels is a stack of opened submenus. An empty stack means the caller's top-level items are
    // shown.
    var showMenu by remember { mutableStateOf(false) }
    var levels by remember { mutableStateOf(listOf<List<UnitMenuItem>>()) }
    Box {
        // Opening the menu always clears the stack, so it starts at the top level even if it was
        // last closed inside a submenu.
        IconButton(onClick = { showMenu = true; levels = emptyList() }) {
            Icon(Icons.Default.MoreVert, contentDescription = "More", tint = tint)
        }
        // Dismissing only hides the menu; the stack is left as is until the next open resets it.
        DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
            // Back pops one level. For example, after opening A and then its child B, Back returns
            // to A's items.
            if (levels.isNotEmpty()) {
                DropdownMenuItem(text = { Text("Back") }, onClick = { levels = levels.dropLast(1) })
                HorizontalDivider()
            }
            (levels.lastOrNull() ?: items).forEach { item ->
                DropdownMenuItem(
                    text = {
                        Text(
                            text = if (!item.submenu.isNullOrEmpty()) "${item.label} ›" else item.label,
                            color = if (item.isLocked) MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f)
                            else MaterialTheme.colorScheme.onSurface,
                        )
                    },
                    leadingIcon = item.leadingIcon,
                    enabled = !item.isLocked,
                    onClick = {
                        val sub = item.submenu
                        if (!sub.isNullOrEmpty()) {
                            // An item with a non-empty submenu pushes that list and keeps the menu
                            // open, and its own onClick is never called.
                            levels = levels + listOf(sub)
                        } else {
                            // Leaf items run their action before the menu closes.
                            item.onClick()
                            showMenu = false
                        }
                    }
                )
            }
        }
    }
}

/**
 * The choices of a tag menu: one item per emoji tag, then No Tag. Only the emoji is passed on; No
 * Tag passes an empty string.
 */
@Composable
internal fun EmojiTagMenuItems(onPick: (String) -> Unit) {
    // Items appear in the order EmojiTags.getTags returns them. Each label shows the emoji and its
    // name, but only the emoji is passed on.
    EmojiTags.getTags().forEach { emojiTag ->
        DropdownMenuItem(text = { Text("${emojiTag.emoji}  ${emojiTag.label}") }, onClick = { onPick(emojiTag.emoji) })
    }
    HorizontalDivider()
    // The empty string stands for clearing the tag. TagsRowView shows it as "Tag" in the picker,
    // and hides it when read-only.
    DropdownMenuItem(text = { Text("No Tag") }, onClick = { onPick("") })
}
