package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.SelectionEntryGroupVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.utils.SelectionConstructor
import com.selvivia.forcescore.utils.SelectionEntryClassifier
import com.selvivia.forcescore.utils.UUIDGenerator
import com.rickclephas.kmp.observableviewmodel.ViewModel

// This file shows part of the class EditSelectionViewModel. This part swaps the weapon
// chosen for a weapon group on a unit or model, searching the entry tree for the group.
// Members used here that are declared in other parts of the class:
//   private fun markDirty()
//   private fun findGroupInEntryTree(vo: SelectionEntryVO?, groupId: String, depth: Int = 0, visited: Set<String>? = null): Pair<SelectionEntryVO, SelectionEntryGroupVO>?
//   private fun pruneStrayGroupMembers(root: SelectionVO, groupId: String, keep: SelectionVO)
//   private fun findSelectionByEntryId(root: SelectionVO, entryId: String): SelectionVO?
//   private fun analyzeAndInitializeState()
//   private fun scaleFreshWeaponToCard(weapon: SelectionVO, card: SelectionVO)
//   private fun displaceOverflowingContainerSiblings(ownerSelection: SelectionVO, pickedGroupId: String)
//   private fun findContainerGroupOf(subGroupId: String): SelectionEntryGroupVO?
//   private fun findEntryLinkOnModel(linkId: String): EntryLinkVO?
//   private fun findSelectionRecursively(parent: SelectionVO, id: String): SelectionVO?
//   handleEntryLinkToggle (by name only)
open class EditSelectionViewModel(
    private var selection: SelectionVO,
    private val resources: RosterEditingResources,
    private val classifier: SelectionEntryClassifier
) : ViewModel() {

    // Swaps the weapon picked in a weapon group of the given selection, after locating the
    // group in the unit's entry tree.
    private fun changeModelGroupWeaponUnreconciled(
        selectionId: String,
        weaponGroupId: String,
        newWeaponEntryId: String
    ) {
        // The unit is marked dirty before any lookup, so even the early returns below leave it
        // marked.
        markDirty()
        ForcesLog.d("DEBUG changeModelGroupWeapon: selectionId=$selectionId, weaponGroupId=$weaponGroupId, newWeaponEntryId=$newWeaponEntryId")

        // Find the selection (model) that needs the weapon change
        val targetSelection = findSelectionRecursively(selection, selectionId)
        if (targetSelection == null) {
            ForcesLog.d("  ERROR: Selection not found for ID: $selectionId")
            return
        }

        // Search for the weapon group, starting with the unit entry's own groups
        val unitEntry = _state.value.selectionEntry
        // The searches run in a fixed order, and each later one runs only while weaponGroup is
        // still null, so the first match wins. Unit groups come first, then the first model entry,
        // then models inside unit groups, then composition containers, then shared groups.
        var weaponGroup: SelectionEntryGroupVO? = unitEntry?.selectionEntryGroups?.firstOrNull { it.id == weaponGroupId }

        // Then the unit's first model entry
        if (weaponGroup == null) {
            // Only the first entry of type "model" is checked here. Other direct model entries are
            // reached only by the later searches.
            val modelEntry = unitEntry?.selectionEntries?.firstOrNull { it.type == "model" }
            weaponGroup = modelEntry?.selectionEntryGroups?.firstOrNull { it.id == weaponGroupId }
            ForcesLog.d("  Looking in direct model entry: ${modelEntry?.name}, found weaponGroup: ${weaponGroup?.name}")

            // Also check if the weapon group is nested inside a container group on the direct model entry
            if (weaponGroup == null && modelEntry != null) {
                modelEntry.selectionEntryGroups?.forEach { containerGroup ->
                    if (weaponGroup == null) {
                        weaponGroup = containerGroup.selectionEntryGroups?.firstOrNull { it.id == weaponGroupId }
                        if (weaponGroup != null) {
                            ForcesLog.d("  Found weaponGroup in nested container: ${containerGroup.name} -> ${weaponGroup.name}")
                        }
                    }
                }
            }
        }

        // Check groups of the unit selection entry
        if (weaponGroup == null) {
            unitEntry?.selectionEntryGroups?.forEach { group ->
                group.selectionEntries?.filter { it.type == "model" }?.forEach { modelEntry ->
                    if (weaponGroup == null) {
                        weaponGroup = modelEntry.selectionEntryGroups?.firstOrNull { it.id == weaponGroupId }
                        if (weaponGroup != null) {
                            ForcesLog.d("  Found weaponGroup in group->model: ${group.name} -> ${modelEntry.name} -> ${weaponGroup?.name}")
                        }
                    }
                    // Also check nested container groups on model entries
                    if (weaponGroup == null) {
                        modelEntry.selectionEntryGroups?.forEach { containerGroup ->
                            if (weaponGroup == null) {
                                weaponGroup =
                                    containerGroup.selectionEntryGroups?.firstOrNull { it.id == weaponGroupId }
                                if (weaponGroup != null) {
                                    ForcesLog.d("  Found weaponGroup in group->model->container: ${group.name} -> ${modelEntry.name} -> ${containerGroup.name} -> ${weaponGroup?.name}")
                                }
                            }
                        }
                    }
                }
            }
        }

        // Check composition container → model → weapon groups
        if (weaponGroup == null) {
            unitEntry?.selectionEntryGroups?.forEach { group ->
                group.selectionEntries?.filter { classifier.isCompositionContainerEntry(it) }?.forEach { compositionEntry ->
                    compositionEntry.entryLinks?.forEach { link ->
                        val modelEntry = resources.sharedSelectionEntries[link.targetId]
                        if (weaponGroup == null && modelEntry?.type == "model") {
                            weaponGroup = modelEntry.selectionEntryGroups?.firstOrNull { it.id == weaponGroupId }
                            if (weaponGroup != null) {
                                ForcesLog.d("  Found weaponGroup via composition container: ${compositionEntry.name} -> ${modelEntry.name} -> ${weaponGroup?.name}")
                            }
                            if (weaponGroup == null) {
                                modelEntry.selectionEntryGroups?.forEach { containerGroup ->
                                    if (weaponGroup == null) {
                                        weaponGroup =
                                            containerGroup.selectionEntryGroups?.firstOrNull { it.id == weaponGroupId }
                                        if (weaponGroup != null) {
                                            ForcesLog.d("  Found weaponGroup via composition container->nested: ${compositionEntry.name} -> ${modelEntry.name} -> ${containerGroup.name} -> ${weaponGroup?.name}")
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Check shared selection entry groups
        if (weaponGroup == null) {
            // A group found only here may still get its owner from the tree walk below. If the
            // walk finds nothing, weaponGroupOwner stays null.
            weaponGroup = resources.sharedSelectionEntryGroups[weaponGroupId]
            if (weaponGroup != null) {
                ForcesLog.d("  Found weaponGroup in sharedSelectionEntryGroups: ${weaponGroup.name}")
            }
        }

        // Walk the unit's entry tree to learn which entry owns the group (and find the group
        // itself if the searches above missed it)
        var weaponGroupOwner: SelectionEntryVO? = null
        // This always runs, even when weaponGroup is already set, because its main purpose is to
        // find the owning entry. A group found by an earlier search is kept over the one found
        // here.
        findGroupInEntryTree(unitEntry, weaponGroupId)?.let { (foundOwner, foundGroup) ->
            weaponGroupOwner = foundOwner
            if (weaponGroup == null) {
                weaponGroup = foundGroup
            }
            ForcesLog.d("  Weapon group '${foundGroup.name}' is owned by entry '${foundOwner.name}'")
        }

        // If not found as a weapon group, it may be an entry-link-based toggle on the model
        if (weaponGroup == null) {
            // An entry-link toggle is handed off completely. No state copy or revision bump
            // happens in this method for it.
            val matchingEntryLink = findEntryLinkOnModel(weaponGroupId)
            if (matchingEntryLink != null) {
                ForcesLog.d("  Found entryLink-based toggle: ${matchingEntryLink.name} (targetId=${matchingEntryLink.targetId})")
                handleEntryLinkToggle(targetSelection, matchingEntryLink, newWeaponEntryId)
                return
            }
            ForcesLog.d("  ERROR: Weapon group not found for ID: $weaponGroupId in unit or model entry")
            return
        }

        // This fixes the group as a non-null val so the filter lambdas below can use it without
        // null checks.
        val group = weaponGroup

        // If the weapon group is owned by an entry other than the unit's own entry, work on the
        // child selection made from that entry; fall back to targetSelection when there is none.
        val weaponOwnerSelection: SelectionVO = if (weaponGroupOwner != null && weaponGroupOwner.id != _state.value.selectionEntry?.id) {
            findSelectionByEntryId(targetSelection, weaponGroupOwner.id) ?: targetSelection
        } else {
            targetSelection
        }

        // Prune stray members of this group before collecting its current choices
        pruneStrayGroupMembers(targetSelection, weaponGroupId, weaponOwnerSelection)

        // Selections filed under a sibling group of this one are not counted as its members. The
        // sibling groups are the sub-groups of the enclosing container group, or else the owner
        // entry's groups.
        val siblingGroupIds = (findContainerGroupOf(weaponGroupId)?.selectionEntryGroups
            ?: weaponGroupOwner?.selectionEntryGroups)?.map { it.id }?.toSet() ?: emptySet()

        // Find current weapon selections from this weapon group.
        // A selection belongs to this group if its entryId ends with the id of one of the group's entries,
        // or with the id or target id of one of its entry links.
        val currentWeaponSelections = weaponOwnerSelection.selections?.filter {
            // The sibling filter runs before the suffix match. A selection filed under a sibling
            // group is therefore excluded even if its entryId ends with one of this group's ids.
            !isFiledUnderSiblingGroup(it, weaponGroupId, siblingGroupIds)
        }?.filter { selection ->
            group.selectionEntries?.any { selection.entryId.endsWith(it.id) } == true ||
            group.entryLinks?.any { selection.entryId.endsWith(it.id) || selection.entryId.endsWith(it.targetId) } == true
        } ?: emptyList()

        ForcesLog.d("  Found ${currentWeaponSelections.size} current weapon selections in this group")

        // Check if selecting the same weapon (to deselect it)
        val isSameWeapon = currentWeaponSelections.any { it.entryId.endsWith(newWeaponEntryId) }
        // The "__none__" value clears the group without adding anything.
        val isNoneSelected = newWeaponEntryId == "__none__"

        // Keep every selection that isn't one of this group's current weapons
        val updatedWeapons = ArrayList(weaponOwnerSelection.selections?.filter { it !in currentWeaponSelections } ?: emptyList())

        // Add new selection if not "None" and not deselecting same weapon
        if (!isNoneSelected && !isSameWeapon) {
            // Find the new weapon entry - search in both selectionEntries and entryLinks
            val newWeaponEntry = group.selectionEntries?.find { it.id == newWeaponEntryId }
            val newWeaponEntryLink = if (newWeaponEntry == null) {
                // A link matches by its own id or its target id, the same rule used for membership
                // above.
                group.entryLinks?.find { it.id == newWeaponEntryId || it.targetId == newWeaponEntryId }
            } else null

            if (newWeaponEntry != null) {
                ForcesLog.d("  Adding new weapon: ${newWeaponEntry.name}")
                val catalogue = resources.catalogue
                // Without a catalogue, the fallback is a bare selection with number "1". Its
                // profiles, costs and rules are copied straight from the entry.
                val newWeaponSelection = if (catalogue != null) {
                    SelectionConstructor.construct(
                        newWeaponEntry,
                        resources,
                        catalogue,
                        emptyList()
                    ).also {
                        it.entryGroupId = weaponGroupId
                        it.from = "group"
                    }
                } else {
                    SelectionVO(
                        id = UUIDGenerator.generateId(),
                        name = newWeaponEntry.name,
                        entryId = newWeaponEntry.id,
                        entryGroupId = weaponGroupId,
                        number = "1",
                        type = "upgrade",
                        from = "group",
                        profiles = newWeaponEntry.profiles?.let { ArrayList(it) },
                        costs = newWeaponEntry.costs?.let { ArrayList(it) },
                        rules = newWeaponEntry.rules?.let { ArrayList(it) }
                    )
                }
                // The new weapon is scaled to the owner's card before it is added to the list.
                scaleFreshWeaponToCard(newWeaponSelection, weaponOwnerSelection)
                updatedWeapons.add(newWeaponSelection)
            } else if (newWeaponEntryLink != null) {
                ForcesLog.d("  Adding new weapon from entry link: ${newWeaponEntryLink.name}")
                val targetEntry = resources.sharedSelectionEntries[newWeaponEntryLink.targetId]
                val newWeaponSelection = SelectionVO(
                    id = UUIDGenerator.generateId(),
                    name = newWeaponEntryLink.name,
                    entryId = "${newWeaponEntryLink.id}::${newWeaponEntryLink.targetId}",
                    entryGroupId = weaponGroupId,
                    number = "1",
                    type = "upgrade",
                    from = "group",
                    profiles = targetEntry?.profiles?.let { ArrayList(it) },
                    costs = newWeaponEntryLink.costs?.toList()?.takeIf { it.isNotEmpty() }?.let { ArrayList(it) }
                        ?: targetEntry?.costs?.toList()?.let { ArrayList(it) },
                    rules = targetEntry?.rules?.let { ArrayList(it) }
                )
                scaleFreshWeaponToCard(newWeaponSelection, weaponOwnerSelection)
                updatedWeapons.add(newWeaponSelection)
            } else {
                ForcesLog.d("  ERROR: New weapon entry not found for ID: $newWeaponEntryId")
                // Returning here skips the assignment below, so the owner's selections list is not
                // replaced.
                return
            }
        } else {
            ForcesLog.d("  Deselecting: isNone=$isNoneSelected, isAlreadySelected=$isSameWeapon")
        }

        // The owner's list is replaced in every path that reaches this line, which covers adding,
        // deselecting and choosing "None".
        weaponOwnerSelection.selections = updatedWeapons
        // After adding a weapon, displace container siblings that now overflow the container group
        if (!isNoneSelected && !isSameWeapon) {
            displaceOverflowingContainerSiblings(weaponOwnerSelection, weaponGroupId)
        }
        // The root gets a new reference and the revision goes up by one, so the new state always
        // differs from the previous one even when the tree's contents compare equal.
        _state.value = _state.value.copy(
            selection = selection.copy(),
            revision = _state.value.revision + 1
        )
        // Derived state is recomputed only after the new selection has been published.
        analyzeAndInitializeState()
    }

}
