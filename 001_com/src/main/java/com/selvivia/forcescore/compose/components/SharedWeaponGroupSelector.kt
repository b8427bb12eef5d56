/*
 * Draws one weapon group of a model group as a collapsible list of choices and sends every user
 * action back through callbacks from the caller, keeping no state of its own. Whether the options
 * show depends on the caller's isExpanded flag, which the caller must flip when onToggleExpanded
 * fires, or on the group's flatten flag, which drops the header and always shows them. Each option
 * row gets one of three controls, chosen from the group max and the option max: a stepper that
 * reports counts through onUpdateCount, a switch that moves a count between 0 and 1, or a
 * single-select row that reports the chosen entry through onChangeWeapon. Two private helpers add
 * the cost pills and the detail pill, reading values through getCost, getSecondaryCost and
 * onShowDetails.
 */
package com.selvivia.forcescore.compose.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.compose.forcelist.SharedPrimaryCostPill
import com.selvivia.forcescore.compose.forcelist.SharedSecondaryCostPill
import com.selvivia.forcescore.viewmodels.ModelGroupInfo
import com.selvivia.forcescore.viewmodels.SelectionOption
import com.selvivia.forcescore.viewmodels.WeaponGroupOption
import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.symbol_arrow_drop_down_24
import forces.forcescore.generated.resources.symbol_chevron_right_24
import forces.forcescore.generated.resources.symbol_warning_24
import org.jetbrains.compose.resources.painterResource

/**
 * Shared weapon-group selector: a collapsible header plus per-weapon options, each with
 * cost pills, a detail pill and a stepper or switch.
 */
@Composable
fun SharedWeaponGroupSelector(
    weaponGroup: WeaponGroupOption,
    groupInfo: ModelGroupInfo,
    isExpanded: Boolean,
    onToggleExpanded: () -> Unit,
    onChangeWeapon: (String, String, String) -> Unit,
    onUpdateCount: (String, Int) -> Unit,
    getCount: (String) -> Int = { 0 },
    getCost: (SelectionOption) -> Int = { 0 },
    getSecondaryCost: (SelectionOption) -> Int = { 0 },
    onShowDetails: (SelectionOption) -> Unit = {},
    startPadding: Dp = 4.dp,
    optionStartPadding: Dp = 24.dp,
    switchScale: Float = 0.7f
) {
    // One violation flag colours the header arrow, group name and count text with the error
    // colour, and adds the warning icon.
    val isWeaponViolated = weaponGroup.isViolated
    // find returns the first selected option, so this is null when no option is selected, and the
    // header then shows either nothing or the "No weapon selected" line.
    val selectedWeaponName = weaponGroup.options.find { it.isSelected }?.name
    // A null groupMax counts as 1, so the group is single-select. For example, groupMax 3 gives
    // multi-select, while groupMax null or 1 gives single-select.
    val isMultiSelect = (weaponGroup.groupMax ?: 1) > 1
    // A flattened group has no header to expand it, so its options are shown whatever isExpanded
    // says.
    val effectivelyExpanded = isExpanded || weaponGroup.flatten
    Column(
        modifier = Modifier.padding(top = 2.dp)
    ) {
        // Header with expand/collapse (hidden when flatten=true)
        if (!weaponGroup.flatten) {
        // Tapping anywhere on the header only calls onToggleExpanded, and nothing changes here
        // until the caller passes a new isExpanded.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onToggleExpanded)
                .padding(start = startPadding, top = 3.dp, bottom = 3.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the left part all the width the count text does not need, which
            // keeps the count pinned to the right edge.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The arrow points down when expanded and right when collapsed, and it takes the
                // error colour while the group is violated.
                Icon(
                    painter = painterResource(if (isExpanded) Res.drawable.symbol_arrow_drop_down_24 else Res.drawable.symbol_chevron_right_24),
                    contentDescription = if (isExpanded) "Collapse" else "Expand",
                    modifier = Modifier.size(16.dp),
                    tint = if (isWeaponViolated) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant
                )

                Spacer(modifier = Modifier.width(4.dp))

                // Stacks the group name above an optional status line: the selected weapon's name,
                // or the no-selection warning.
                Column {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = weaponGroup.groupName,
                            color = if (isWeaponViolated) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.labelMedium
                        )
                        // The warning icon appears only for a violated group and adds to the red
                        // text beside it.
                        if (isWeaponViolated) {
                            Icon(
                                painter = painterResource(Res.drawable.symbol_warning_24),
                                contentDescription = "Warning",
                                modifier = Modifier.size(14.dp),
                                tint = MaterialTheme.colorScheme.error
                            )
                        }
                    }
                    
                    // Show selected weapon name when collapsed
                    if (!isExpanded && selectedWeaponName != null && !isMultiSelect) {
                        // This line is shown only for single-select groups. In a multi-select
                        // group, find would name just the first selected option.
                        Text(
                            text = selectedWeaponName,
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.bodySmall
                        )
                    } else if (!isExpanded && isWeaponViolated && (!isMultiSelect || weaponGroup.options.none { getCount(it.id) > 0 })) {
                        // This shows when collapsed and violated with no name above, which
                        // includes a violated multi-select group only when all its counts are
                        // zero.
                        Text(
                            text = "No weapon selected",
                            color = MaterialTheme.colorScheme.error.copy(alpha = 0.8f),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }

            // Count or selection info on right side
            Text(
                text = "${weaponGroup.headerCount}/${weaponGroup.headerMax}",
                color = if (isWeaponViolated) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                style = MaterialTheme.typography.labelSmall
            )
        }
        }

        // Weapon options (only when expanded or flattened)
        AnimatedVisibility(visible = effectivelyExpanded) {
            // Wrapping all option rows in one Column makes them appear and disappear as a single
            // animated block.
            Column {
            // Rows follow the order of weaponGroup.options, and each option goes to exactly one of
            // the three branches below.
            weaponGroup.options.forEach { weapon ->
                val optionMax: Int = weapon.maxSelections ?: 1
                // Read once per composition. The toggle lambdas below work out the new count from
                // this captured value.
                val currentCount: Int = getCount(weapon.id)

                // A stepper needs both a multi-select group and an option max above 1. For
                // example, groupMax 4 with maxSelections 3 gives a stepper from 0 to 3.
                if (isMultiSelect && optionMax > 1) {
                    // Multi-select weapon with quantity limit > 1
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = optionStartPadding, top = 3.dp, bottom = 3.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The name takes the leftover width and is cut with an ellipsis after two
                        // lines, so the pills and the control keep their full size.
                        Text(
                            text = weapon.name,
                            modifier = Modifier
                                .weight(1f)
                                .padding(end = 8.dp),
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                            style = MaterialTheme.typography.bodySmall
                        )

                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Cost and detail pills sit before the control in all three branches,
                            // so they line up the same way in every row.
                            WeaponCostPills(weapon, getCost, getSecondaryCost)
                            WeaponInfoButton(weapon, onShowDetails)
                            // The range 0..optionMax is inclusive and limits only this option. The
                            // group's combined total is not checked in this function, and each new
                            // count goes to onUpdateCount unchanged, together with the weapon id.
                            PlatformStepper(
                                currentCount,
                                { newCount ->
                                    onUpdateCount(weapon.id, newCount)
                                },
                                range = 0..optionMax,
                            )
                        }
                    }
                } else if (isMultiSelect && optionMax == 1) {
                    // Multi-select weapon with qty 1 → toggle behaved like single select
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = {
                                val newCount = if (currentCount > 0) 0 else 1
                                onUpdateCount(weapon.id, newCount)
                            })
                            .padding(start = optionStartPadding, top = 3.dp, bottom = 3.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A count above zero marks the option as on, shown with the primary colour
                        // and medium weight.
                        Text(
                            text = weapon.name,
                            modifier = Modifier
                                .weight(1f)
                                .padding(end = 8.dp),
                            color = if (currentCount > 0) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
                            fontWeight = if (currentCount > 0) FontWeight.Medium else FontWeight.Normal,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                            style = MaterialTheme.typography.bodySmall
                        )

                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            WeaponCostPills(weapon, getCost, getSecondaryCost)
                            WeaponInfoButton(weapon, onShowDetails)
                            // The row click and the switch work out the same value and ignore the
                            // Boolean the switch passes: count 0 becomes 1, and any count above
                            // zero, including 2, becomes 0.
                            Switch(
                                checked = currentCount > 0,
                                onCheckedChange = {
                                    val newCount = if (currentCount > 0) 0 else 1
                                    onUpdateCount(weapon.id, newCount)
                                },
                                modifier = Modifier.scale(switchScale)
                            )
                        }
                    }
                } else {
                    // Single-select weapon: choosing it replaces the group's current weapon.
                    val weaponEntryId = weapon.selectionEntry?.id ?: weapon.entryLink?.id ?: "__none__"

                    // Selection here comes from the option's own isSelected flag, not from
                    // getCount. This branch also catches a multi-select group whose option has
                    // maxSelections 0 or less, and any single-select group; for example, groupMax
                    // null with maxSelections 5 still gives a single-select row.
                    val selected = weapon.isSelected

                    // A click passes the model's selectionId, the group id and the option's entry
                    // id. That id is taken from selectionEntry, then from entryLink, and is the
                    // literal "__none__" when both are null.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = { onChangeWeapon(groupInfo.selectionId, weaponGroup.groupId, weaponEntryId) })
                            .padding(start = optionStartPadding, top = 3.dp, bottom = 3.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = weapon.name,
                            modifier = Modifier
                                .weight(1f)
                                .padding(end = 8.dp),
                            color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
                            fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                            style = MaterialTheme.typography.bodySmall
                        )

                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            WeaponCostPills(weapon, getCost, getSecondaryCost)
                            WeaponInfoButton(weapon, onShowDetails)
                            // Tapping an already selected switch calls onChangeWeapon again with
                            // the same id. This function never clears a selection itself, so what
                            // happens depends on the callback.
                            Switch(
                                checked = selected,
                                onCheckedChange = { onChangeWeapon(groupInfo.selectionId, weaponGroup.groupId, weaponEntryId) },
                                modifier = Modifier.scale(switchScale)
                            )
                        }
                    }
                }
            }
            }
        } // end AnimatedVisibility
    }
}

/**
 * A missing pill draws nothing at all, so rows with different costs have different widths.
 */
@Composable
private fun WeaponCostPills(
    weapon: SelectionOption,
    getCost: (SelectionOption) -> Int,
    getSecondaryCost: (SelectionOption) -> Int
) {
    val cost = getCost(weapon)
    // Only a positive primary cost gets a pill, so zero and negative values hide it.
    if (cost > 0) SharedPrimaryCostPill(cost.toString())
    val secondaryCost = getSecondaryCost(weapon)
    // Any nonzero secondary cost gets a pill, negatives included; for example, -5 shows as "-5",
    // while zero hides it.
    if (secondaryCost != 0) SharedSecondaryCostPill(secondaryCost.toString())
}

@Composable
private fun WeaponInfoButton(
    weapon: SelectionOption,
    onShowDetails: (SelectionOption) -> Unit
) {
    // isNullOrEmpty treats null and empty lists the same, so an option needs at least one rule or
    // profile to show the button.
    val hasDetails = !weapon.rules.isNullOrEmpty() || !weapon.profiles.isNullOrEmpty()
    if (hasDetails) {
        // The whole option is passed to onShowDetails, leaving the caller to decide how its rules
        // and profiles are shown.
        SelectionInfoPillButton(onClick = { onShowDetails(weapon) })
    }
}
