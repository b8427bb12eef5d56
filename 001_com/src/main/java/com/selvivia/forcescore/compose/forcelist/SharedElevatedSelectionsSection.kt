/*
 * Shows a force's elevated configuration selections as labelled rows.
 * SharedElevatedSelectionsSection matches the game system's name patterns against the force's
 * selections and hands each match to ElevatedSelectionRow. The row shows an icon, the selection
 * name and the chosen child values. When collectRules finds any rules, the row also shows a button
 * that opens them in a bottom sheet or an alert dialog. Both overlays render through RulesContent,
 * and rule text has its caret keywords uppercased by processCaretKeywords.
 */
package com.selvivia.forcescore.compose.forcelist

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selvivia.bsparse.vo.CharacteristicVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcescore.compose.FullscreenImageDialog
import com.selvivia.forcescore.compose.components.MarkdownDataImage
import com.selvivia.forcescore.compose.components.SharedExpandableText
import com.selvivia.forcescore.thumbnails.ThumbnailStaticIconConfig
import com.selvivia.forcescore.utils.IconResolver
import com.selvivia.forcesmodels.GameSystem
import java.util.Locale
import org.jetbrains.compose.resources.painterResource
import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.symbol_settings_24

/**
 * Renders elevated configuration selections as a compact list of informational rows.
 *
 * Each row shows the selection's name, the chosen value (joined child selection names) and,
 * when the selection has rules, an icon button that opens them in a dialog or bottom sheet.
 *
 * Renders nothing if [forceSelections] contains no match for the elevated configuration
 * selection name patterns of [gameSystem].
 */
@Composable
fun SharedElevatedSelectionsSection(
    forceSelections: List<SelectionVO>,
    gameSystem: GameSystem,
    iconShape: Shape = CircleShape,
    showRulesAsBottomSheet: Boolean = false,
    abilityLineLimit: Int = 0,
    modifier: Modifier = Modifier
) {
    // The patterns are recomputed only when gameSystem changes. An empty pattern list ends
    // composition here, so nothing is emitted, not even the padded Column.
    val patterns = remember(gameSystem) { gameSystem.elevatedConfigurationSelectionNames() }
    if (patterns.isEmpty()) return

    // Each pattern contributes at most one selection: the first whose name matches it
    // case-insensitively. Result order follows pattern order, not forceSelections order. For
    // example, pattern "detachment.*" picks "Detachment Choice" but not "My Detachment", because
    // matches() requires the whole name to fit.
    val matches = remember(forceSelections, patterns) {
        patterns.mapNotNull { pattern ->
            val regex = Regex(pattern, RegexOption.IGNORE_CASE)
            forceSelections.firstOrNull { regex.matches(it.name) }
        }
    }
    // If no pattern found a selection, the section renders nothing.
    if (matches.isEmpty()) return

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Emits one row per matched pattern, in pattern order.
        matches.forEach { selection ->
            ElevatedSelectionRow(
                selection = selection,
                iconShape = iconShape,
                showRulesAsBottomSheet = showRulesAsBottomSheet,
                abilityLineLimit = abilityLineLimit
            )
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ElevatedSelectionRow(
    selection: SelectionVO,
    iconShape: Shape = CircleShape,
    showRulesAsBottomSheet: Boolean = false,
    abilityLineLimit: Int = 0
) {
    // Holds whether the rules overlay is open for this row. Only the rules button sets it to true,
    // and every dismiss or close path resets it.
    var showRulesDialog by remember { mutableStateOf(false) }

    // Built from the child selections' names, recomputed on each recomposition. Blank or null
    // names are skipped and a leading "N. " index is stripped. For example, ["1. Gladius", " ",
    // null, "2. Anvil"] gives "Gladius, Anvil". The result is null when there are no children or
    // nothing non-blank remains, and the value line is then hidden.
    val chosenValue = selection.selections
        ?.mapNotNull { it.name?.takeIf { name -> name.isNotBlank() }?.let(::stripLeadingIndex) }
        ?.joinToString(", ")
        ?.takeIf { it.isNotBlank() }

    // The rules are gathered once per selection. Their emptiness decides whether the rules button
    // appears below.
    val rules = remember(selection) { collectRules(selection) }

    // Primary category if one is flagged, otherwise the first category
    val primaryCategoryName = remember(selection.categories) {
        // The primary flag is a string, compared to "true" with no regard to case. The value is
        // null when the selection has no categories.
        selection.categories?.firstOrNull { it.primary?.lowercase(Locale.ROOT) == "true" }?.name
            ?: selection.categories?.firstOrNull()?.name
    }

    // The icon lookup is keyed on name and primary category. A null result falls through to the
    // settings icon painter in the Box below.
    val staticIconDrawable = remember(selection.name, primaryCategoryName) {
        ThumbnailStaticIconConfig.iconForUnit(selection.name, primaryCategoryName)
            ?.let { IconResolver.drawableForIcon(it) }
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 8.dp, top = 6.dp, end = 8.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 34dp icon container holding a 16dp static unit icon, falling back to the settings icon
        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(iconShape)
                .background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center
        ) {
            val painter: Painter = if (staticIconDrawable != null) {
                painterResource(staticIconDrawable)
            } else {
                settingsIconPainter()
            }
            Icon(
                painter = painter,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)
            )
        }
        Spacer(modifier = Modifier.width(8.dp))
        // weight(1f) gives the text column all width left after the icon and spacer, which pushes
        // the optional rules button to the row's end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Selection name on top as a de-emphasized label
            Text(
                text = selection.name,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.Medium
            )
            // Chosen value underneath
            if (chosenValue != null) {
                Text(
                    text = chosenValue,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
        // The button is shown only when collectRules returned at least one rule, so a selection
        // with no usable text or images has no way to open the overlay.
        if (rules.isNotEmpty()) {
            IconButton(
                onClick = { showRulesDialog = true },
                modifier = Modifier.size(32.dp)
            ) {
                Icon(
                    imageVector = Icons.Filled.Settings,
                    contentDescription = "Rules",
                    modifier = Modifier.size(16.dp)
                )
            }
        }
    }

    // The overlay is composed only while the flag is set. The showRulesAsBottomSheet parameter
    // chooses between a sheet and a dialog.
    if (showRulesDialog) {
        if (showRulesAsBottomSheet) {
            // skipPartiallyExpanded makes the sheet open straight to full height rather than
            // stopping halfway.
            val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
            ModalBottomSheet(
                onDismissRequest = { showRulesDialog = false },
                sheetState = sheetState
            ) {
                // The padding and navigationBarsPadding keep the last rule clear of the system
                // navigation bar at the bottom of the sheet.
                RulesContent(
                    title = selection.name,
                    rules = rules,
                    abilityLineLimit = abilityLineLimit,
                    modifier = Modifier
                        .padding(horizontal = 16.dp)
                        .padding(bottom = 24.dp)
                        .navigationBarsPadding()
                )
            }
        } else {
            // The dialog already shows the selection name in its title slot. RulesContent receives
            // the same title so it can hide a rule heading that would repeat it, and its content
            // scrolls when the rules are long.
            AlertDialog(
                onDismissRequest = { showRulesDialog = false },
                confirmButton = {
                    TextButton(onClick = { showRulesDialog = false }) {
                        Text("Close")
                    }
                },
                title = { Text(text = selection.name) },
                text = {
                    RulesContent(
                        title = selection.name,
                        rules = rules,
                        abilityLineLimit = abilityLineLimit,
                        modifier = Modifier.verticalScroll(rememberScrollState())
                    )
                }
            )
        }
    }
}

@Composable
private fun RulesContent(
    title: String,
    rules: List<ElevatedRule>,
    abilityLineLimit: Int = 0,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        rules.forEach { rule ->
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // A rule's heading is skipped when it is blank or equals the overlay title. For
                // example, a parent rule named exactly like the selection shows only its
                // description.
                if (rule.name.isNotBlank() && rule.name != title) {
                    Text(
                        text = rule.name,
                        style = MaterialTheme.typography.titleSmall,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold
                    )
                }
                if (!rule.description.isNullOrBlank()) {
                    // Long descriptions go through SharedExpandableText, with abilityLineLimit
                    // passed as its lineLimit.
                    SharedExpandableText(
                        text = rule.description,
                        lineLimit = abilityLineLimit,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Decoded images follow the rule's text, in the order elevatedRuleFor collected
                // them.
                rule.images.forEach { img ->
                    EmbeddedRuleImage(value = img, contentDescription = rule.name)
                }
            }
        }
    }
}

/**
 * Renders a rule's data-image inline; tapping it opens the image in [FullscreenImageDialog].
 * Renders nothing if the value can't be decoded.
 */
@Composable
private fun EmbeddedRuleImage(value: String, contentDescription: String) {
    // Decoding is remembered per value string. A null result returns before any state is created,
    // so an undecodable image leaves no trace in the layout.
    val bitmap = remember(value) { MarkdownDataImage.decode(value) } ?: return
    var showFullscreen by remember { mutableStateOf(false) }
    // ContentScale.Fit with a 260dp height cap keeps the aspect ratio while limiting tall images.
    // A tap opens the full-size view.
    androidx.compose.foundation.Image(
        bitmap = bitmap,
        contentDescription = contentDescription,
        contentScale = ContentScale.Fit,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 260.dp)
            .clip(RoundedCornerShape(8.dp))
            .clickable { showFullscreen = true }
    )
    // The fullscreen dialog reuses the already decoded bitmap rather than decoding the value
    // again.
    if (showFullscreen) {
        FullscreenImageDialog(
            imageBitmap = bitmap,
            contentDescription = contentDescription,
            onDismiss = { showFullscreen = false }
        )
    }
}

/**
 * Flattens the rules associated with an elevated configuration selection:
 *   - the parent's own rules
 *   - the parent's own profiles
 *   - the first child's rules
 *   - all children's profiles
 * Deduped by name; rules with blank descriptions are dropped.
 */
private fun collectRules(selection: SelectionVO): List<ElevatedRule> {
    // Parent rules with a null or blank description are dropped first. That filter is what lets
    // the !! on the description hold, and caret keywords are then uppercased.
    val fromParent = selection.rules
        ?.filter { !it.description.isNullOrBlank() }
        ?.map { ElevatedRule(it.name, processCaretKeywords(it.description!!)) }
        .orEmpty()

    // Each parent profile becomes its own rule through elevatedRuleFor, and profiles with neither
    // text nor images are left out.
    val fromParentProfiles = selection.profiles
        ?.mapNotNull { profile -> elevatedRuleFor(profile.name, profile.characteristicList) }
        .orEmpty()

    // Only the first child selection's rules are read here.
    val fromChildrenRules = selection.selections
        ?.firstOrNull()
        ?.rules
        ?.filter { !it.description.isNullOrBlank() }
        ?.map { ElevatedRule(it.name, it.description) }
        .orEmpty()

    // All profiles of one child are merged into a single characteristic list, so each child yields
    // at most one rule, named after the child.
    val fromChildrenProfiles = selection.selections
        ?.mapNotNull { child ->
            val flattenedAttrs = child.profiles?.flatMap { it.characteristicList }.orEmpty()
            elevatedRuleFor(child.name, flattenedAttrs)
        }
        .orEmpty()

    // distinctBy keeps the first rule of each name, so the concatenation order sets precedence.
    // For example, a parent rule "Oath" and a child profile "Oath" leave only the parent's rule.
    return (fromParent + fromParentProfiles + fromChildrenRules + fromChildrenProfiles).distinctBy { it.name }
}

/**
 * Builds an [ElevatedRule] from a profile or child selection's characteristics. Data-image
 * values become [ElevatedRule.images]; the remaining text characteristics are joined into the
 * description with caret-keywords processed. Returns null when there is neither text nor images.
 */
private fun elevatedRuleFor(name: String, attrs: List<CharacteristicVO>): ElevatedRule? {
    // Characteristics whose value() is blank are discarded before the split into images and text.
    val present = attrs.filter { it.value().isNotBlank() }
    val images = present.map { it.value() }.filter { MarkdownDataImage.isDataImage(it) }
    // Text characteristics become "name: value" entries separated by a blank line. For example,
    // Range "24\"" and Effect "^^Hit^^ bonus" plus one data image give the description "Range:
    // 24\"\n\nEffect: HIT bonus" and one image.
    val joinedText = present
        .filter { !MarkdownDataImage.isDataImage(it.value()) }
        .joinToString("\n\n") { "${it.name}: ${processCaretKeywords(it.value())}" }
    // With no text and no images there is nothing to show, so callers' mapNotNull drops this
    // entry.
    if (joinedText.isBlank() && images.isEmpty()) return null
    return ElevatedRule(
        name = name,
        description = joinedText.takeIf { it.isNotBlank() },
        images = images
    )
}

/**
 * Removes only a leading run of digits, a dot and any spaces. "3. Foo" and "3.Foo" both become
 * "Foo", while "Foo 3." is unchanged.
 */
private fun stripLeadingIndex(name: String) = name.replace(Regex("^\\d+\\.\\s*"), "")

/**
 * Matches caret keywords, optionally wrapped in or wrapping markdown bold:
 *   `^^Keyword^^`
 *   `**^^Keyword^^**`
 *   `^^**Keyword**^^`
 *   `^^***Keyword***^^`
 * Group 1 captures the bare keyword.
 */
val caretKeywordsRegex =
    Regex("""(?:\*{2,3})?\^\^(?:\*{2,3})?([^^\*]+?)(?:\*{2,3})?\^\^(?:\*{2,3})?""")

/**
 * Each match is replaced by its bare keyword in upper case, together with any bold markers around
 * it. For example, "Gain **^^Fly^^** now" becomes "Gain FLY now". The optional markers on each
 * side are matched independently, so "**^^Fly^^" also becomes "FLY".
 */
fun processCaretKeywords(text: String): String =
    text.replace(caretKeywordsRegex) { match ->
        match.groupValues[1].uppercase()
    }

/**
 * This painter is the row's fallback icon when no static unit icon is found for the selection.
 */
@Composable
internal fun settingsIconPainter(): Painter = painterResource(Res.drawable.symbol_settings_24)
