/*
 * Draws one entry of a lazy list of child-force options as a rounded row that can open to preview
 * units and offers an add action. All state comes from the caller: openRow is shared by the rows,
 * so writing one id into it closes whichever row was open before. addingChildForce marks the row
 * whose add is in progress, and busy turns off tapping and adding on every row. The header shows
 * the expand icon, trimmed name, an optional primary-cost pill and either an add button or a
 * spinner. Only an open row shows the body, with units from childForceUnits and, for the row being
 * added, progress feedback.
 */
package com.selvivia.forcescore.compose.forcelist

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.selvivia.forcescore.compose.components.ExpandCollapseIcon
import com.selvivia.forcescore.helpers.ChildForceHelper
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.cost.CostDisplay

/**
 * One row on the "add a child force" list: name, primary-cost pill and an add button.
 * Tapping the row opens it to show a read-only preview of the child force's units.
 *
 * At most one row is open at a time — the open id lives in [openRow].
 */
@Composable
fun LazyItemScope.SharedAddToArmyPageItem(
    items: List<ChildForceHelper.ChildForceOption>,
    index: Int,
    addingChildForce: String?,
    busy: Boolean,
    openRow: MutableState<String?>,
    childForceUnits: (String) -> List<String>,
    onAddChildForce: (ChildForceHelper.ChildForceOption) -> Unit,
    gameSystem: GameSystem?,
    primary: Color
) {
    val option = items[index]
    // The entry id is the one key used for the open state, the adding match and the units lookup.
    val id = option.forceEntry.id
    // The row being added is shown open even if it wasn't toggled.
    val isOpen = openRow.value == id || addingChildForce == id
    val isAdding = addingChildForce == id
    // Only the other rows are dimmed during an add. The row being added keeps full-strength text.
    val dim = busy && !isAdding
    // The trimmed name feeds both the visible text and the add button's content description.
    val name = option.forceEntry.name.trim()

    // Tapping the open row sets openRow back to null. Tapping another row replaces the id: with
    // "a" open, tapping "b" leaves only "b" open. The lambda is remembered per openRow and id.
    val toggle = remember(openRow, id) {
        { openRow.value = if (openRow.value == id) null else id }
    }

    // The clickable is disabled while busy, so no row can be toggled during an add, not even the
    // row being added.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .then(
                if (isOpen) Modifier
                    .background(primary.copy(alpha = 0.08f))
                    .border(1.dp, primary.copy(alpha = 0.35f), RoundedCornerShape(10.dp))
                else Modifier
            )
            .clickable(
                enabled = !busy,
                onClickLabel = if (isOpen) "Hide units" else "Show units",
                onClick = toggle
            )
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            ExpandCollapseIcon(
                isOpen,
                size = 14.dp,
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Text(
                modifier = Modifier.weight(1f),
                text = name,
                style = MaterialTheme.typography.bodyMedium,
                color = if (dim) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface
            )

            // The pill shows only for a positive value. A null or 0 cost shows nothing, while 150
            // shows "150" with the system's primary cost name, if a game system is set.
            val pcNum = CostDisplay.findCostValue(option.forceEntry.costs, gameSystem, CostDisplay.Kind.Primary)
            pcNum
                ?.takeIf { it > 0 }
                ?.let { SharedPrimaryCostPill(it.toString(), costName = gameSystem?.primaryCostName()) }

            // The spinner box is the same 32dp as the add button, so swapping them does not shift
            // the name or pill.
            if (isAdding) {
                Box(modifier = Modifier.size(32.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                }
            } else {
                // The click lambda is remembered per callback and option, so recompositions reuse
                // it until either changes.
                val addClick = remember(onAddChildForce, option) { { onAddChildForce(option) } }
                IconButton(
                    onClick = addClick,
                    modifier = Modifier.size(32.dp),
                    enabled = !busy
                ) {
                    Icon(
                        imageVector = Icons.Filled.Add,
                        contentDescription = "Add $name as a child force",
                        tint = if (busy) MaterialTheme.colorScheme.onSurfaceVariant else primary
                    )
                }
            }
        }

        // Everything in the body starts 22dp in: the 14dp icon plus the row's 8dp spacing, which
        // lines it up with the name.
        if (isOpen) {
            // Units are only fetched for an open row.
            val units = remember(id) { childForceUnits(id) }
            // Units are joined with " · ", so ["A", "B"] reads "A · B". An empty list shows no
            // line at all.
            if (units.isNotEmpty()) {
                Text(
                    modifier = Modifier.padding(start = 22.dp),
                    text = units.joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            if (isAdding) {
                // Progress feedback while the child force is being added.
                LinearProgressIndicator(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 22.dp, top = 4.dp)
                )
                Text(
                    modifier = Modifier.padding(start = 22.dp),
                    text = "Loading its units…",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
