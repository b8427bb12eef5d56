package com.selvivia.forcescore.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.compose.components.ForcesPopularOptionsCard
import com.selvivia.forcescore.compose.components.SharedWeaponGroupSelector
import com.selvivia.forcescore.viewmodels.EditSelectionViewModel
import com.selvivia.forcescore.viewmodels.PopularOptionsUiState
import com.selvivia.forcescore.viewmodels.SelectionGroup

/**
 * The editor of a unit: the roster editor opens it with
 * `EditSelectionViewModel(selection, rosterVm.getOrLoadResourcesForForce(force)!!, roster)`;
 * it shows the unit's name and cost, its popular loadouts, the weapon-group selectors of each of its model groups,
 * its option groups with their counts and the leaders and support it can take; [onDone] hands the edited unit back.
 */
@Composable
fun EditSelectionScreen(vm: EditSelectionViewModel, onDone: () -> Unit) {
    val state by vm.state.collectAsState()
    val unified by vm.unifiedState.collectAsState()
    val popular by vm.popularOptionsState.collectAsState()
    val expanded = remember(vm) { mutableStateMapOf<String, Boolean>() }
    Column(Modifier.fillMaxSize().padding(8.dp).verticalScroll(rememberScrollState())) {
        Row {
            Text("${state.selection.customName ?: state.selection.name} ${vm.calculateTotalCost()}", Modifier.padding(4.dp))
            Button(onClick = onDone) { Text("Done") }
        }
        val loaded = popular as? PopularOptionsUiState.Loaded
        if (popular != PopularOptionsUiState.Hidden) ForcesPopularOptionsCard(
            loaded?.topLoadouts.orEmpty(), loaded?.armiesWithUnit ?: 0, popular == PopularOptionsUiState.Loading,
            popular == PopularOptionsUiState.Error, vm::retryLoadPopularOptions,
        )
        fun walk(groups: List<SelectionGroup>): List<SelectionGroup> = groups.flatMap { listOf(it) + walk(it.nestedGroups) }
        walk(unified.detectedGroups).flatMap { it.modelGroupSelections }.forEach { info ->
            Text("${info.name ?: state.selection.name} × ${info.count}")
            info.selectableWeapons.forEach { weaponGroup ->
                val key = "${info.selectionId}/${weaponGroup.groupId}"
                SharedWeaponGroupSelector(
                    weaponGroup = weaponGroup,
                    groupInfo = info,
                    isExpanded = expanded[key] ?: false,
                    onToggleExpanded = { expanded[key] = !(expanded[key] ?: false) },
                    onChangeWeapon = { selectionId, groupId, entryId -> vm.changeModelGroupWeapon(selectionId, groupId, entryId) },
                    onUpdateCount = { optionId, count -> vm.updateSelectionCount(optionId, count) },
                    getCount = { vm.getSelectionCount(it) },
                    getCost = { vm.getOptionCost(it) },
                    getSecondaryCost = { vm.getOptionSecondaryCost(it) }
                )
            }
        }
        vm.getOptionGroups().forEach { (group, options) ->
            Text(group, Modifier.padding(top = 8.dp))
            options.forEach { option ->
                val count = vm.getSelectionCount(option.id)
                // an option taken once at most is toggled (one of a group of one choice swaps with the others); others are counted
                if (vm.getMaxSelections(option) <= 1) {
                    Text("${if (count > 0) "●" else "○"} ${option.displayName}  ${vm.getOptionCost(option)}", Modifier.clickable { vm.toggleOption(option) }.padding(4.dp))
                } else Row {
                    Text("${option.displayName} × $count  ${vm.getOptionCost(option)}", Modifier.padding(4.dp))
                    Text("−", Modifier.clickable(enabled = count > vm.getMinSelections(option)) { vm.updateSelectionCount(option.id, count - 1) }.padding(4.dp))
                    Text("+", Modifier.clickable(enabled = count < vm.getMaxSelections(option)) { vm.updateSelectionCount(option.id, count + 1) }.padding(4.dp))
                }
            }
        }
        // the force's characters the view model adds to the detected groups as this unit's leaders and support: a tap attaches or detaches
        unified.detectedGroups.filter { it.id == "__leaders__" || it.id == "__support__" }.forEach { group ->
            Text(group.name, Modifier.padding(top = 8.dp))
            group.options.forEach { option ->
                val label = "${if (option.isSelected) "●" else "○"} ${option.displayName}  ${vm.getOptionCost(option)}  ${option.subtitle.orEmpty()}"
                Text(label.trimEnd(), Modifier.clickable(enabled = !option.disabled) { vm.toggleOption(option) }.padding(4.dp))
            }
        }
    }
}
