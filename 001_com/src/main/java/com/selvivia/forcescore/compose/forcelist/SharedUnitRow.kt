/*
 * Renders one unit entry of a force list as a clickable, full-width surface that is tinted when
 * selected and holds an optional thumbnail, a details column, an optional tag badge and
 * caller-supplied trailing content. Thumbnail bytes come from a repository provided through a
 * composition local. A coroutine observes them, keyed on the unit name and game system, and writes
 * each emission into remembered state so the row recomposes. Everything else is decided during
 * composition from UnitRowData flags plus the caller's display options. Icons are looked up
 * through IconResolver, and most icon-only tags are dropped when that lookup returns null.
 */
package com.selvivia.forcescore.compose.forcelist

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.compose.theme.forcesExtendedColors
import com.selvivia.forcescore.compose.theme.forcesExtendedFontInfo
import com.selvivia.forcescore.compose.theme.forcesThemeIsDark
import com.selvivia.forcescore.compose.thumbnails.LocalUnitThumbnailRepository
import com.selvivia.forcescore.compose.thumbnails.SharedUnitThumbnailView
import com.selvivia.forcescore.settings.ThumbnailAlignment
import com.selvivia.forcescore.settings.ThumbnailSize
import com.selvivia.forcescore.thumbnails.UnitThumbnail
import com.selvivia.forcesmodels.AppCopy

/**
 * Clickable row showing a unit's name, thumbnail, tags, costs and notes from [UnitRowData].
 */
@Composable
fun SharedUnitRow(
    data: UnitRowData,
    isSelected: Boolean,
    onClick: () -> Unit,
    hidesCostWhenZero: Boolean = false,
    showSecondaryCost: Boolean = false,
    showChildSelections: Boolean = false,
    hidesNotes: Boolean = false,
    noteLineLimit: Int = 4,
    largeStatIcons: Boolean = true,
    thumbnailShape: Shape? = null,
    thumbnailSize: ThumbnailSize? = ThumbnailSize.Small,
    thumbnailAlignment: ThumbnailAlignment? = ThumbnailAlignment.Centered,
    enableThumbnails: Boolean = true,
    trailingContent: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Selected rows use the primary color at 10% alpha over the surface; unselected rows use the
    // plain surface color.
    val backgroundColor = if (isSelected) {
        MaterialTheme.colorScheme.primary.copy(alpha = 0.1f)
    } else {
        MaterialTheme.colorScheme.surface
    }

    // The repository may be absent; when it is null, nothing is observed (the let below) and no
    // thumbnail view is composed.
    val thumbnailRepository = LocalUnitThumbnailRepository.current
    // Keyed on the unit name, so a row reused for a different unit restarts from null instead of
    // briefly showing the previous unit's image; a change of game system alone keeps the old bytes
    // until the next emission.
    var thumbnailData by remember(data.name) { mutableStateOf<ByteArray?>(null) }

    // Restarts, cancelling the previous collection, whenever the name or game system changes.
    // collect suspends for the life of the flow, and each emitted map replaces thumbnailData with
    // the entry under the normalized name, so a missing key clears the image back to null.
    LaunchedEffect(data.name, data.gameSystemName) {
        thumbnailRepository?.let { repository ->
            repository.observeThumbnailsForUnits(listOf(data.name), data.gameSystemName)
                .collect { map -> thumbnailData = map[UnitThumbnail.normalizeName(data.name)]?.thumbnailData }
        }
    }

    // Top alignment changes both the row's vertical alignment and adds 4dp of top padding to the
    // thumbnail so it lines up with the first text line.
    val isTopAligned = thumbnailAlignment == ThumbnailAlignment.Top
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        color = backgroundColor
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = if (isTopAligned) Alignment.Top else Alignment.CenterVertically
        ) {
            // enableThumbnails only hides the view; the observation in the effect above runs
            // whenever a repository exists.
            if (thumbnailRepository != null && enableThumbnails) {
                // Null size or alignment fall back to Small and Centered, the same values as the
                // parameter defaults.
                SharedUnitThumbnailView(
                    thumbnailData = thumbnailData,
                    name = data.name,
                    thumbnailSize = thumbnailSize ?: ThumbnailSize.Small,
                    thumbnailAlignment = thumbnailAlignment ?: ThumbnailAlignment.Centered,
                    shape = thumbnailShape,
                    modifier = Modifier
                        .padding(top = if (isTopAligned) 4.dp else 0.dp, end = 10.dp)
                )
            }

            // The weight makes the details column take all width left after the thumbnail, badge
            // and trailing content; the 4dp end gap is added only when one of those last two
            // follows it.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .let { if (trailingContent != null || data.tag != null) it.padding(end = 4.dp) else it }
            ) {
                // A custom name is shown quoted in the accent color, with the real unit name on a
                // second line in onSurface; both lines use titleMedium sizing with the titleLarge
                // font family and ellipsize at one line.
                val isCustom = data.customName != null
                val nameColor = if (isCustom) {
                    // Themes whose extended colors leave customNames null fall back to the primary
                    // color.
                    MaterialTheme.forcesExtendedColors.customNames ?: MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.onSurface
                }
                if (isCustom) {
                    val baseStyle = MaterialTheme.typography.titleMedium.copy(
                        fontFamily = MaterialTheme.typography.titleLarge.fontFamily
                    )
                    Text(
                        text = "\"${data.customName}\"",
                        color = nameColor,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = baseStyle
                    )
                    Text(
                        text = data.name,
                        color = MaterialTheme.colorScheme.onSurface,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = baseStyle
                    )
                } else {
                    // Without a custom name only the real name is shown, and no explicit color is
                    // set, so it takes the surrounding content color.
                    Text(
                        text = data.name,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.titleMedium.copy(
                            fontFamily = MaterialTheme.typography.titleLarge.fontFamily
                        )
                    )
                }

                // Attachment indicator line.
                val attachmentText = when {
                    // Attached leaders take precedence over leadsUnitName; for example, leaders
                    // ["A", "B"] give ledByLabel("A, B"), and any leadsUnitName is then ignored.
                    data.attachedLeaderNames.isNotEmpty() ->
                        AppCopy.ledByLabel(data.attachedLeaderNames.joinToString(", "))
                    // Reached only when the unit has no attached leaders; the indicator line is
                    // omitted entirely when both are absent.
                    data.leadsUnitName != null -> AppCopy.leadsLabel(data.leadsUnitName!!)
                    else -> null
                }
                if (attachmentText != null) {
                    Text(
                        text = attachmentText,
                        modifier = Modifier.padding(top = 2.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelSmall
                    )
                }

                // The selection tree appears only when the caller opts in and the unit actually
                // has child selections.
                if (showChildSelections && data.childSelections.isNotEmpty()) {
                    SharedSelectionTreeView(
                        selections = data.childSelections,
                        modifier = Modifier.padding(top = 4.dp)
                    )
                }

                if (data.statTags.isNotEmpty()) {
                    FlowRow(
                        modifier = Modifier.padding(top = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(0.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // A stat tag whose icon does not resolve is dropped completely, its value
                        // included.
                        data.statTags.forEach { tag ->
                            val iconRes = com.selvivia.forcescore.utils.IconResolver.drawableForIcon(tag.icon)
                            if (iconRes != null) {
                                SharedUnitStatTag(
                                    icon = iconRes,
                                    name = tag.value,
                                    large = largeStatIcons
                                )
                            }
                        }
                    }
                }

                // The cost pill always shows unless hidesCostWhenZero is set; then a blank cost or
                // exactly "0" hides it. The test compares strings, so "0" is hidden but "0.0" or
                // "00" is still shown.
                val showCostPill = !hidesCostWhenZero ||
                    (data.primaryCost.isNotBlank() && data.primaryCost != "0")
                val hasBooleanTags = data.isChief || data.isTerrain || data.isEndlessSpell || data.isIncarnate
                val hasOtherTags = data.hasTrait || data.hasRelic || data.hasMountTrait || data.gameSpecificTags.isNotEmpty()
                // Notes count toward composing this flow row only when they are hidden, because
                // only then do they appear here as a compact "Notes" tag rather than as text
                // below.
                if (data.roles.isNotEmpty() || showCostPill || hasBooleanTags || hasOtherTags || (data.notes != null && hidesNotes)) {
                    FlowRow(
                        modifier = Modifier.padding(top = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        if (showCostPill) {
                            SharedPrimaryCostPill(
                                cost = data.primaryCost,
                                costName = data.primaryCostName
                            )
                        }
                        // Needs the unit flag, the caller's opt-in and a non-empty value; the
                        // isNullOrEmpty check guarantees the value is non-null for the !! below.
                        if (data.hasSecondaryCost && showSecondaryCost && !data.secondaryCost.isNullOrEmpty()) {
                            SharedSecondaryCostPill(
                                cost = data.secondaryCost!!,
                                costName = data.secondaryCostName
                            )
                        }
                        // Chief, trait, relic and mount-trait markers are icon-only tags with an
                        // empty name, so each is skipped when its icon does not resolve.
                        if (data.isChief) {
                            val chiefIcon = com.selvivia.forcescore.utils.IconResolver.drawableForIcon(UnitRowIcons.CHIEF)
                            if (chiefIcon != null) {
                                SharedUnitRoleTag(icon = org.jetbrains.compose.resources.painterResource(chiefIcon), name = "")
                            }
                        }
                        // Roles always appear even without an icon; a missing or unresolved icon
                        // yields a null painter and the tag shows the role name alone.
                        data.roles.forEach { role ->
                            val iconRes = role.icon?.let { com.selvivia.forcescore.utils.IconResolver.drawableForIcon(it) }
                            val painter = iconRes?.let { org.jetbrains.compose.resources.painterResource(it) }
                            SharedUnitRoleTag(icon = painter, name = role.name)
                        }
                        if (data.hasTrait) {
                            val traitIcon = com.selvivia.forcescore.utils.IconResolver.drawableForIcon(UnitRowIcons.TRAIT)
                            if (traitIcon != null) {
                                SharedUnitRoleTag(icon = org.jetbrains.compose.resources.painterResource(traitIcon), name = "")
                            }
                        }
                        if (data.hasRelic) {
                            val relicIcon = com.selvivia.forcescore.utils.IconResolver.drawableForIcon(UnitRowIcons.RELIC)
                            if (relicIcon != null) {
                                SharedUnitRoleTag(icon = org.jetbrains.compose.resources.painterResource(relicIcon), name = "")
                            }
                        }
                        if (data.hasMountTrait) {
                            val mountTraitIcon = com.selvivia.forcescore.utils.IconResolver.drawableForIcon(UnitRowIcons.MOUNT_TRAIT)
                            if (mountTraitIcon != null) {
                                SharedUnitRoleTag(icon = org.jetbrains.compose.resources.painterResource(mountTraitIcon), name = "")
                            }
                        }
                        // Scenery, Endless Spell and Incarnate tags carry fixed labels, so they
                        // still appear with a null painter when the icon is unresolved.
                        if (data.isTerrain) {
                            val icon = com.selvivia.forcescore.utils.IconResolver.drawableForIcon(UnitRowIcons.TERRAIN)
                            SharedUnitRoleTag(icon = icon?.let { org.jetbrains.compose.resources.painterResource(it) }, name = "Scenery")
                        }
                        if (data.isEndlessSpell) {
                            val icon = com.selvivia.forcescore.utils.IconResolver.drawableForIcon(UnitRowIcons.ENDLESS_SPELL)
                            SharedUnitRoleTag(icon = icon?.let { org.jetbrains.compose.resources.painterResource(it) }, name = "Endless Spell")
                        }
                        if (data.isIncarnate) {
                            val icon = com.selvivia.forcescore.utils.IconResolver.drawableForIcon(UnitRowIcons.INCARNATE)
                            SharedUnitRoleTag(icon = icon?.let { org.jetbrains.compose.resources.painterResource(it) }, name = "Incarnate")
                        }
                        // Game-specific tags
                        data.gameSpecificTags.forEach { tag ->
                            val icon = com.selvivia.forcescore.utils.IconResolver.drawableForIcon(tag.icon)
                            // Game-specific tags appear only when their icon resolves.
                            if (icon != null) {
                                SharedUnitRoleTag(icon = org.jetbrains.compose.resources.painterResource(icon), name = tag.name)
                            }
                        }
                        // Chaos god tags, tinted with the god's color
                        val isDarkTheme = forcesThemeIsDark()
                        // Each tag supplies its color for the current light or dark theme, and
                        // that value is wrapped with Color(...) and used to tint the tag.
                        data.chaosGodTags.forEach { tag ->
                            val godColor = androidx.compose.ui.graphics.Color(tag.color(isDarkTheme))
                            val icon = com.selvivia.forcescore.utils.IconResolver.drawableForIcon(tag.icon)
                            if (icon != null) {
                                SharedUnitRoleTag(icon = org.jetbrains.compose.resources.painterResource(icon), name = tag.name, color = godColor)
                            }
                        }
                        // When notes are hidden, a "Notes" tag in this flow row stands in for the
                        // text, as long as the notes icon resolves.
                        if (data.notes != null && hidesNotes) {
                            val notesIcon = com.selvivia.forcescore.utils.IconResolver.drawableForIcon(UnitRowIcons.NOTES)
                            if (notesIcon != null) {
                                SharedUnitRoleTag(icon = org.jetbrains.compose.resources.painterResource(notesIcon), name = "Notes")
                            }
                        }
                    }
                }

                // For non-null notes exactly one display is used: this full text block when
                // hidesNotes is false, otherwise the tag in the flow row above.
                if (data.notes != null && !hidesNotes) {
                    // Theme fallbacks: secondary color when no notes color is defined, and
                    // monospace only when the theme's font info asks for it.
                    val notesColor = MaterialTheme.forcesExtendedColors.notes ?: MaterialTheme.colorScheme.secondary
                    val notesFontFamily = if (MaterialTheme.forcesExtendedFontInfo.notesMonospaced) FontFamily.Monospace else FontFamily.Default
                    Row(
                        modifier = Modifier.padding(top = 6.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // The notes icon is tinted with the notes color, and its 5dp top padding
                        // sits it level with the text's 6dp offset.
                        val noteIcon = com.selvivia.forcescore.utils.IconResolver.drawableForIcon(UnitRowIcons.NOTES)
                        if (noteIcon != null) {
                            SharedUnitRoleTag(
                                icon = org.jetbrains.compose.resources.painterResource(noteIcon),
                                name = "",
                                color = notesColor,
                                modifier = Modifier.padding(top = 5.dp, end = 6.dp)
                            )
                        }
                        // Long notes are cut at noteLineLimit lines (4 by default) and end in an
                        // ellipsis.
                        Text(
                            text = data.notes,
                            modifier = Modifier.padding(top = 6.dp),
                            color = notesColor,
                            fontFamily = notesFontFamily,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = noteLineLimit,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }

            // Optional tag badge after the details column
            if (data.tag != null) {
                // The badge gets a 4dp end gap only when trailing content follows it in the row.
                Text(
                    text = data.tag!!,
                    modifier = Modifier.padding(end = if (trailingContent != null) 4.dp else 0.dp)
                )
            }

            // Trailing content is composed last in the row, after the badge, with no extra padding
            // around it.
            trailingContent?.invoke()
        }
    }
}
