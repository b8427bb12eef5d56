/*
 * Renders a nested list of selections as an indented tree of pill-shaped rows, each with a tooltip
 * of details. SharedSelectionTreeView hands the selections to buildTreeNodes, which uses
 * collectSelectionsRecursive to flatten them depth-first into SelectionTreeNode values. Each node
 * carries its depth, whether it is the last of its siblings, and the last-child flags of all its
 * ancestors. The view then draws one SharedSelectionRow per node in that flat order, prefixing
 * nested rows with characters from getTreePrefix and shrinking and fading their text as depth
 * grows. SelectionTooltipContent builds the fuller detail view shown in each row's tooltip.
 */
package com.selvivia.forcescore.compose.forcelist

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvivia.bsparse.helpers.SelectionTreeNode
import com.selvivia.bsparse.helpers.getTreePrefix
import com.selvivia.bsparse.vo.SelectionVO

/**
 * Compose implementation of the selection tree view.
 * 
 * This composable displays a hierarchical view of selections, prefixing nested selections
 * with tree characters to show the relationship between parent and child selections.
 * 
 * The view passes all selections through without any filtering.
 * 
 * @param selections List of selections to display in tree format
 * @param modifier Modifier to be applied to the container
 */
@Composable
fun SharedSelectionTreeView(
    selections: List<SelectionVO>,
    modifier: Modifier = Modifier
) {
    // The tree is flattened again on every recomposition, because the result is not remembered.
    val treeNodes = buildTreeNodes(selections)
    
    Column(
        modifier = modifier.padding(bottom = 2.dp),
        verticalArrangement = Arrangement.spacedBy(1.dp),
        horizontalAlignment = Alignment.Start
    ) {
        treeNodes.forEach { node ->
            SharedSelectionRow(node = node)
        }
    }
}

/**
 * Builds a flat list of tree nodes from the selection hierarchy for display
 */
private fun buildTreeNodes(selections: List<SelectionVO>): List<SelectionTreeNode> {
    val result = mutableListOf<SelectionTreeNode>()
    // Top-level nodes start at depth 0 with an empty parentPath, so they have no ancestor flags.
    collectSelectionsRecursive(selections, result, depth = 0, parentPath = emptyList())
    return result
}

/**
 * Recursively collects the selection hierarchy into a flat list of tree nodes.
 */
private fun collectSelectionsRecursive(
    selections: List<SelectionVO>,
    result: MutableList<SelectionTreeNode>,
    depth: Int,
    parentPath: List<Boolean>
) {
    // The walk is pre-order: a parent is added before its children, so the flat list matches the
    // visual order. For A with children B and C, followed by D, the nodes are A(0, false, []),
    // B(1, false, [false]), C(1, true, [false]), D(0, true, []).
    selections.forEachIndexed { index, selection ->
        val isLastChild = index == selections.size - 1
        val node = SelectionTreeNode(
            selection = selection,
            depth = depth,
            isLastChild = isLastChild,
            parentPath = parentPath
        )
        result.add(node)
        
        // Recursively process nested selections if they exist
        selection.selections?.let { nestedSelections ->
            if (nestedSelections.isNotEmpty()) {
                // Null or empty nested lists are skipped. parentPath + isLastChild builds a new
                // list, so each child's path ends with its own parent's flag and does not affect
                // the paths of its siblings.
                collectSelectionsRecursive(
                    selections = nestedSelections,
                    result = result,
                    depth = depth + 1,
                    parentPath = parentPath + isLastChild
                )
            }
        }
    }
}

@Composable
private fun SharedSelectionRow(node: SelectionTreeNode) {
    // Indentation grows by 6dp per level, so a depth-2 row starts 12dp in.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = (node.depth * 6).dp), // Compact indentation based on depth
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Draw the tree characters if not root level
        if (node.depth > 0) {
            // This branch runs only for nested rows; root rows draw no prefix.
            val treePrefix = getTreePrefix(node)
            Text(
                text = treePrefix,
                color = MaterialTheme.colorScheme.outline.copy(alpha = 0.5f), // More muted color for tree lines
                style = MaterialTheme.typography.bodySmall.copy(
                    fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace, // Monospace for proper alignment
                    fontSize = 10.sp // Smaller font for tree characters
                ),
                modifier = Modifier.padding(end = 2.dp) // Minimal padding after tree characters
            )
        }
        
        // Selection content with material3 tooltip (chip-like appearance to highlight the node name)
        TooltipBox(
            positionProvider = TooltipDefaults.rememberTooltipPositionProvider(),
            tooltip = {
                PlainTooltip {
                    // The tooltip gets the raw selection rather than the tree node, so it shows no
                    // depth information.
                    SelectionTooltipContent(node.selection)
                }
            },
            state = rememberTooltipState()
        ) {
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(50)) // Pill shape
                    .background(MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.3f))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Count indicator for multiple quantities only
                val number = node.selection.number.toIntOrNull() ?: 0
                // The number is parsed with toIntOrNull, and blank or non-numeric values become 0.
                // As a result, only counts of 2 or more get an "Nx" label.
                if (number > 1) {
                    // Every text in the pill fades and shrinks with depth, down to a floor. Alpha
                    // is 1 - 0.15 × depth with a minimum of 0.6: depth 1 gives 0.85, depth 2 gives
                    // 0.7, and depth 3 would give 0.55, so it is clamped to 0.6. Font size is 10 -
                    // depth with a minimum of 8: depth 1 gives 9sp, and depth 2 or more gives 8sp.
                    Text(
                        text = "${number}x",
                        color = MaterialTheme.colorScheme.primary.copy(
                            alpha = maxOf(1.0f - node.depth * 0.15f, 0.6f)
                        ),
                        style = MaterialTheme.typography.bodySmall.copy(
                            fontSize = maxOf(10 - node.depth, 8).sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    )
                }
                
                // Selection name with size based on depth
                Text(
                    text = node.selection.name,
                    color = MaterialTheme.colorScheme.primary.copy(
                        alpha = maxOf(1.0f - node.depth * 0.15f, 0.6f)
                    ),
                    style = MaterialTheme.typography.bodySmall.copy(
                        fontSize = maxOf(10 - node.depth, 8).sp
                    ),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                
                // First cost, unless it is zero
                node.selection.costs?.let { costs ->
                    if (costs.isNotEmpty()) {
                        // Only the first cost is checked. If its value is exactly "0" the pill
                        // shows no cost, even when later costs are nonzero. A value such as "0.0"
                        // is not equal to "0", so it is still shown.
                        val costText = costs.first().let { cost ->
                            if (cost.value != "0") {
                                "(${cost.value} ${cost.name})"
                            } else null
                        }
                        
                        // A null costText means the first cost was zero, so nothing is drawn.
                        costText?.let { costDisplay ->
                            Text(
                                text = costDisplay,
                                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(
                                    alpha = maxOf(1.0f - node.depth * 0.15f, 0.6f)
                                ),
                                style = MaterialTheme.typography.bodySmall.copy(
                                    fontSize = maxOf(10 - node.depth, 8).sp
                                )
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Details of a selection shown inside the tooltip: name, type, costs, categories,
 * visible profiles, rules, nested count, notes and page.
 */
@Composable
private fun SelectionTooltipContent(selection: SelectionVO) {
    Column(
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // When a custom name exists, it becomes the quoted title and the real name moves to the
        // smaller line below.
        Text(
            text = selection.customName?.let { "\"$it\"" } ?: selection.name,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Bold
        )

        if (selection.customName != null) {
            Text(
                text = selection.name,
                style = MaterialTheme.typography.labelSmall
            )
        }

        val number = selection.number.toIntOrNull() ?: 0
        // Type and count are joined with a middle dot. For example, type "unit" with number "3"
        // gives "Unit · 3x". If both are missing, the line is left out.
        val details = buildList {
            if (selection.type.isNotBlank()) {
                add(selection.type.replaceFirstChar { it.uppercase() })
            }
            if (number > 1) add("${number}x")
        }
        if (details.isNotEmpty()) {
            Text(text = details.joinToString(" · "), style = MaterialTheme.typography.labelSmall)
        }

        // Unlike the row, the tooltip lists every cost except blank ones and those equal to "0".
        selection.costs?.filter { it.value.isNotBlank() && it.value != "0" }?.takeIf { it.isNotEmpty() }?.let { costs ->
            Text(text = costs.joinToString(" · ") { "${it.value} ${it.name}" }, style = MaterialTheme.typography.labelSmall)
        }

        // Blank category names are dropped, and the line is omitted when none remain.
        selection.categories?.mapNotNull { it.name.ifBlank { null } }?.takeIf { it.isNotEmpty() }?.let { categories ->
            Text(text = categories.joinToString(", "), style = MaterialTheme.typography.labelSmall)
        }

        // Only profiles whose hidden field is exactly the string "true" are excluded. Of the rest,
        // at most the first four are listed.
        selection.profiles?.filter { it.hidden != "true" }?.take(4)?.forEach { profile ->
            val stats = profile.characteristicList
                .mapNotNull { c ->
                    val value = c.value()
                    // Characteristics whose value is blank or longer than 24 characters are left
                    // out of the stat line.
                    if (value.isBlank() || value.length > 24) null else "${c.name} $value"
                }
                .joinToString(" · ")
            // If no characteristic survives, only the profile name is shown.
            Text(text = if (stats.isNotBlank()) "${profile.name}: $stats" else profile.name, style = MaterialTheme.typography.labelSmall)
        }

        // Rule names are handled like categories: blanks are dropped, and no line is drawn if the
        // list ends up empty.
        selection.rules?.mapNotNull { it.name.ifBlank { null } }?.takeIf { it.isNotEmpty() }?.let { rules ->
            Text(text = "Rules: ${rules.joinToString(", ")}", style = MaterialTheme.typography.labelSmall)
        }

        // Only direct children are counted, not deeper descendants.
        val childCount = selection.selections?.size ?: 0
        if (childCount > 0) {
            // The word is singular only for exactly one child, for example "1 nested selection"
            // but "3 nested selections".
            Text(text = "$childCount nested selection${if (childCount == 1) "" else "s"}", style = MaterialTheme.typography.labelSmall)
        }

        // Blank notes are treated the same as missing notes.
        selection.customNotes?.takeIf { it.isNotBlank() }?.let { notes ->
            Text(text = notes, style = MaterialTheme.typography.labelSmall)
        }

        // The page is shown last in a muted colour, and only when it is non-blank.
        selection.page?.takeIf { it.isNotBlank() }?.let { page ->
            Text(text = "pg. $page", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
    }
}
