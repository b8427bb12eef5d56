/*
 * Builds the "add to army" screen for a force and the summary tile that opens it. The plain
 * helpers pick the child-force options that belong to the force's own catalogue, tidy names, and
 * turn the force's added children into one summary line. SharedArmySummaryRow shows that line as a
 * single tappable tile. SharedAddToArmyPage pins the own options at the top, then lists every
 * other catalogue group with collapse, search and roster preview. The page keeps its search text,
 * open preview and collapsed groups per force.id, while the caller owns addingChildForce and
 * receives every pick through onAddChildForce.
 */
package com.selvivia.forcescore.compose.forcelist

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.painterResource

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.forcescore.compose.components.ExpandCollapseIcon
import com.selvivia.forcescore.helpers.ChildForceHelper
import com.selvivia.forcesmodels.GameSystem

import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.symbol_add_circle_24
import forces.forcescore.generated.resources.symbol_arrow_back_24
import forces.forcescore.generated.resources.symbol_check_24
import forces.forcescore.generated.resources.symbol_chevron_right_24
import forces.forcescore.generated.resources.symbol_crown_24
import forces.forcescore.generated.resources.symbol_search_24
import forces.forcescore.generated.resources.symbol_shield_24

/**
 * Chooses which options count as the force's own. It takes the group whose catalogueName equals
 * the force's after trimming, so " Orks" matches "Orks". If no name matches it takes the first
 * group, and it falls back to `available` only when `groups` is empty. A force with no matching
 * group therefore borrows the first group's list.
 */
fun ownChildForces(
    force: ForceVO,
    groups: List<ChildForceHelper.CatalogueChildForceGroup>,
    available: List<ChildForceHelper.ChildForceOption>,
): List<ChildForceHelper.ChildForceOption> =
    groups.firstOrNull { it.catalogueName.trim() == force.catalogueName.trim() }?.childForces
        ?: groups.firstOrNull()?.childForces
        ?: available

/**
 * Trims the name and replaces every case-sensitive "Auxillary" with "Auxiliary", so " Auxillary
 * Cadre " becomes "Auxiliary Cadre".
 */
fun childForceDisplayName(name: String): String =
    name.trim()
        .replace("Auxillary", "Auxiliary")

fun childForceGroupTitle(name: String): String {
    val clean = name.trim()
    // indexOfFirst gives -1 when no character is a letter or digit, for example for "" or "***",
    // and the title is then "". Otherwise the leading symbols are dropped, so "-- Name A" becomes
    // "Name A".
    val start = clean.indexOfFirst { it.isLetterOrDigit() }
    return if (start < 0) "" else clean.substring(start).trim()
}

/** The trimmed names of the selection entries a force entry holds, joined by " · "; "" when it holds none. */
fun createForceOptionsNote(entries: List<SelectionEntryVO>?): String =
    entries.orEmpty().joinToString(" · ") { it.name.trim() }

/**
 * Summarises the children already added to the force. Children from the own catalogue are grouped
 * by display name and counted; other children keep their own effectiveName and are never merged.
 * Own parts come first, in first-seen order because groupBy keeps insertion order, then the
 * others. For example, two own "Patrol" children plus one other child named "Allied X" give
 * "Patrol ×2 · Allied X".
 */
fun armyStructureSummary(
    force: ForceVO,
    groups: List<ChildForceHelper.CatalogueChildForceGroup>,
    available: List<ChildForceHelper.ChildForceOption>,
): String {
    // A null forces list counts as empty, so the caller gets the "None added yet" text instead of
    // a blank line.
    val children = force.forces ?: emptyList()
    if (children.isEmpty()) return "None added yet"
    val own = ownChildForces(force, groups, available).map { it.forceEntry.id }.toSet()
    // Own children are named from `name` through childForceDisplayName, while the others below use
    // effectiveName, so the two halves can spell the same entry differently.
    val ownParts = children
        .filter { it.entryId in own }
        .groupBy { childForceDisplayName(it.name) }
        .map { (name, items) -> if (items.size > 1) "$name ×${items.size}" else name }
    val others = children
        .filter { it.entryId !in own }
        .map { it.effectiveName.trim() }
    return (ownParts + others).joinToString(" · ")
}

/**
 * The whole tile is one clickable button labelled "Add to army". Both icons have null
 * contentDescription, so assistive tech reads only the label, the summary and "Add". The summary
 * is capped at two lines.
 */
@Composable
fun SharedArmySummaryRow(
    label: String,
    summary: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val tint = MaterialTheme.colorScheme.primary
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(tint.copy(alpha = 0.10f))
            .border(1.dp, tint.copy(alpha = 0.35f), RoundedCornerShape(10.dp))
            .clickable(onClickLabel = "Add to army", role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(
            painter = painterResource(Res.drawable.symbol_shield_24),
            contentDescription = null,
            tint = tint,
            modifier = Modifier.size(22.dp),
        )
        // weight(1f) lets the text column take the free width, which pushes "Add" and the chevron
        // to the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.titleSmall)
            Text(
                summary,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2,
            )
        }
        Text(
            "Add",
            style = MaterialTheme.typography.labelLarge,
            color = tint,
        )
        Icon(
            painter = painterResource(Res.drawable.symbol_chevron_right_24),
            contentDescription = null,
            tint = tint,
            modifier = Modifier.size(18.dp),
        )
    }
}

/**
 * Renders the add page for `force`. addingChildForce is the entry id of the pick in flight, or
 * null. childForceUnits maps an entry id to roster lines, and an empty list means that entry has
 * no preview. When header is given, it replaces the default back bar and divider.
 * otherGroupsStartCollapsed sets the initial collapse state.
 */
@Composable
fun SharedAddToArmyPage(
    force: ForceVO,
    gameSystem: GameSystem?,
    availableChildForces: List<ChildForceHelper.ChildForceOption>,
    groups: List<ChildForceHelper.CatalogueChildForceGroup>,
    onAddChildForce: (ChildForceHelper.ChildForceOption) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    addingChildForce: String? = null,
    childForceUnits: (String) -> List<String> = { emptyList() },
    otherGroupsStartCollapsed: Boolean = false,
    header: (@Composable () -> Unit)? = null,
) {
    val own = ownChildForces(force, groups, availableChildForces)
    // These ids drive two things: they drop from otherGroups every group that shares an entry with
    // the own list, which includes the own group itself, and they do not filter the own rows.
    val ownIds = own.map { it.forceEntry.id }.toSet()
    // Groups sharing no regiment with the pinned own list.
    val otherGroups = groups.filter { group ->
        group.childForces.none { it.forceEntry.id in ownIds }
    }
    val children = force.forces ?: emptyList()
    // Keying on force.id clears the search, the open preview and the collapse state when another
    // force is shown, but they survive recomposition for the same force. One query is shared by
    // every group's search field, so typing in one filters every expanded group.
    var query by remember(force.id) { mutableStateOf("") }
    // Key of the row whose roster preview is open.
    var openRow by remember(force.id) { mutableStateOf<String?>(null) }
    // Collapsed group names; optionally every group starts collapsed.
    var collapsedGroups by remember(force.id) {
        // The initial set is computed only once per force.id, so a later change to
        // otherGroupsStartCollapsed has no effect. It holds every group name, including the own
        // group, but only otherGroups read it.
        mutableStateOf(
            if (otherGroupsStartCollapsed) groups.map { it.catalogueName }.toSet() else emptySet(),
        )
    }
    // While a pick is in flight, every row is disabled.
    val busy = addingChildForce != null
    val primary = MaterialTheme.colorScheme.primary

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // onBack is used only by this default bar, so a custom header must supply its own way
        // back.
        if (header != null) {
            header()
        } else {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .padding(start = 4.dp, end = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                IconButton(onClick = onBack) {
                    Icon(
                        painter = painterResource(Res.drawable.symbol_arrow_back_24),
                        contentDescription = "Back to units",
                        tint = primary,
                    )
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "Add to army",
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        force.effectiveName.trim(),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.surfaceContainerHigh)
        }

        LazyColumn(
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The "own-", "grp-" and "other-" prefixes keep row keys apart from group header keys
            // in the same LazyColumn, which needs unique keys.
            items(own, key = { "own-${it.forceEntry.id}" }) { option ->
                val alreadyAdded = children.any { it.entryId == option.forceEntry.id }
                val isAdding = addingChildForce == option.forceEntry.id
                // isAdding implies busy, so this equals !busy. While any id is in flight, every
                // own row ignores taps, including the row being added.
                val enabled = !isAdding && !busy
                val name = childForceDisplayName(option.forceEntry.name)
                // A blank category gives no role; otherwise it is bracketed, so "Troops" becomes
                // "[Troops]".
                val role = option.forceCategory.ifBlank { null }?.let { "[$it]" }

                val tint = primary
                // alreadyAdded is checked first, so an entry that is already in the army shows the
                // check mark even while it is being added again.
                val trailing: @Composable () -> Unit = when {
                    alreadyAdded -> ({
                        Icon(
                            painter = painterResource(Res.drawable.symbol_check_24),
                            contentDescription = "Added",
                            tint = tint,
                            modifier = Modifier.size(18.dp),
                        )
                    })
                    isAdding -> ({
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            strokeWidth = 2.dp,
                            color = tint,
                        )
                    })
                    else -> ({
                        Text("Add", style = MaterialTheme.typography.labelLarge, color = tint)
                        Icon(
                            painter = painterResource(Res.drawable.symbol_chevron_right_24),
                            contentDescription = null,
                            tint = tint,
                            modifier = Modifier.size(18.dp),
                        )
                    })
                }

                if (gameSystem != null) {
                    // Other rows are dimmed while a pick is in flight.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .alpha(if (busy && !isAdding) 0.45f else 1f),
                    ) {
                        SelectableForceChoiceRow(
                            entry = option.forceEntry,
                            fallbackName = name,
                            role = role,
                            gameSystem = gameSystem,
                            trailing = trailing,
                            onClick = { if (enabled) onAddChildForce(option) },
                        )
                    }
                } else {
                    // Without a game system the row is shown without its role.
                    SelectableForceChoiceRow(
                        entry = option.forceEntry,
                        fallbackName = name,
                        trailing = trailing,
                        onClick = { if (enabled) onAddChildForce(option) },
                    )
                }
            }

            // Each group adds one header item, followed by one item per shown regiment, directly
            // to the LazyColumn.
            for (group in otherGroups) {
                // These are the force's children whose entryId belongs to this group. They are
                // listed under the header even while the group is collapsed.
                val taken = children.filter { child ->
                    group.childForces.any { it.forceEntry.id == child.entryId }
                }
                // A collapsed group stays open while one of its regiments is being added.
                val expanded = group.catalogueName !in collapsedGroups ||
                    group.childForces.any { it.forceEntry.id == addingChildForce }
                // A collapsed group shows no rows. Otherwise rows are kept when the query is blank
                // or is a case-insensitive substring of the entry name, so "guard" keeps "Palace
                // Guard".
                val shown = if (!expanded) emptyList() else group.childForces.filter {
                    query.isBlank() ||
                        it.forceEntry.name.contains(query, ignoreCase = true)
                }
                item(key = "grp-${group.catalogueName}") {
                    Column(
                        modifier = Modifier.padding(top = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(8.dp))
                                .clickable(
                                    onClickLabel = if (expanded) "Collapse" else "Expand",
                                    role = Role.Button,
                                ) {
                                    val name = group.catalogueName
                                    // The click toggles the stored membership, not the shown
                                    // state. A group held open by an in-flight add still reads
                                    // "Collapse", but tapping it just removes it from the set, so
                                    // it stays open.
                                    collapsedGroups = if (name in collapsedGroups) {
                                        collapsedGroups - name
                                    } else {
                                        collapsedGroups + name
                                    }
                                }
                                .padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            ExpandCollapseIcon(
                                isExpanded = expanded,
                                size = 14.dp,
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            Icon(
                                painter = painterResource(Res.drawable.symbol_crown_24),
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.tertiary,
                                modifier = Modifier.size(18.dp),
                            )
                            Text(
                                text = childForceGroupTitle(group.catalogueName),
                                style = MaterialTheme.typography.labelLarge,
                                modifier = Modifier.weight(1f),
                            )
                            // This counts every regiment in the group, not only the rows that pass
                            // the search.
                            Text(
                                group.childForces.size.toString(),
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        taken.forEach { child ->
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                Icon(
                                    painter = painterResource(Res.drawable.symbol_check_24),
                                    contentDescription = null,
                                    tint = primary,
                                    modifier = Modifier.size(16.dp),
                                )
                                Text(
                                    "In your army: ${child.effectiveName.trim()}",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                        // The field is bound to the shared query, so each expanded group's field
                        // shows the same text.
                        if (expanded) {
                            // Filters the group's regiments by name.
                            OutlinedTextField(
                                value = query,
                                onValueChange = { query = it },
                                placeholder = { Text("Search ${group.childForces.size} regiments") },
                                leadingIcon = {
                                    Icon(
                                        painter = painterResource(Res.drawable.symbol_search_24),
                                        contentDescription = null,
                                    )
                                },
                                singleLine = true,
                                modifier = Modifier.fillMaxWidth(),
                            )
                            // This also appears for an expanded group with no regiments at all,
                            // where it reads Nothing matches "" with an empty query.
                            if (shown.isEmpty()) {
                                Text(
                                    "Nothing matches \"$query\".",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                }
                items(shown, key = { "other-${it.forceEntry.id}" }) { option ->
                    val isAdding = addingChildForce == option.forceEntry.id
                    val enabled = !isAdding && !busy
                    // The roster is requested for every shown row on each composition, not only
                    // when its preview opens.
                    val roster = childForceUnits(option.forceEntry.id)
                    // Only one row can preview at a time, because openRow holds a single id and
                    // opening another row replaces it.
                    val previewing = openRow == option.forceEntry.id
                    // Rows with a roster open a preview first; the rest add straight away.
                    val showOptions = roster.isNotEmpty()
                    // The note lists the entry's selection names. When it is blank, no options
                    // slot is passed.
                    val note = createForceOptionsNote(option.forceEntry.selectionEntries)
                    val tint = primary
                    // A busy page makes the tap a no-op. A row with a roster sets openRow and so
                    // opens its preview, and tapping it again keeps it open. A row without a
                    // roster adds at once.
                    SelectableForceChoiceRow(
                        entry = option.forceEntry,
                        trailing = {
                            if (isAdding) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(16.dp),
                                    strokeWidth = 2.dp,
                                    color = tint,
                                )
                            } else {
                                Icon(
                                    painter = painterResource(Res.drawable.symbol_add_circle_24),
                                    contentDescription = "Add ${option.forceEntry.name} to your army",
                                    tint = tint,
                                    modifier = Modifier.size(18.dp),
                                )
                            }
                        },
                        options = if (note.isNotBlank()) {
                            {
                                Text(
                                    note,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    maxLines = 3,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        } else null,
                        onClick = if (!enabled) {
                            {}
                        } else if (showOptions) {
                            { openRow = option.forceEntry.id }
                        } else {
                            { onAddChildForce(option) }
                        },
                        collapsed = previewing,
                        selected = false,
                        expanded = previewing,
                        expandedContent = if (!previewing || !showOptions) null else {
                            {
                                // The preview's add button rechecks enabled as captured at this
                                // composition, so it stays inert while any pick is in flight.
                                InlineRosterPreview(
                                    units = roster,
                                    onAdd = { if (enabled) onAddChildForce(option) },
                                )
                            }
                        },
                    )
                }
            }
        }
    }
}
