package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.EntryLinkVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionEntryGroupVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.RosterEditingResources

class SelectionGroupExtractor(private val resources: RosterEditingResources) {

    private fun linkedGroupSubGroups(
        option: SelectionOption,
        selection: SelectionVO,
        selectedIds: Set<String>,
        roster: RosterVO,
        containingForce: ForceVO,
        addedGroupIds: Set<String>,
    ): List<SelectionGroup> {
        val entry = option.selectionEntry ?: return emptyList()
        // Picks the child selection whose entryId ends with the option id, so a prefixed id still
        // matches; null when none does.
        val upgradeSelection = selection.selections?.find {
            it.entryId.endsWith(option.id)
        }
        val subGroups = mutableListOf<SelectionGroup>()

        // Sub-groups come out in this order: linked shared groups, then the entry's own groups,
        // then the link's extra groups.
        entry.entryLinks
            ?.filter { it.type == "selectionEntryGroup" }
            ?.forEach { link ->
                val linkedGroup = resources.sharedSelectionEntryGroups[link.targetId] ?: return@forEach
                addSubGroup(
                    roster,
                    upgradeSelection,
                    selection,
                    containingForce,
                    selectedIds,
                    option,
                    subGroups,
                    addedGroupIds,
                    asLinkedGroup(linkedGroup, link),
                    link,
                    link.name
                )
            }

        entry.selectionEntryGroups?.forEach { group ->
            addSubGroup(
                roster,
                upgradeSelection,
                selection,
                containingForce,
                selectedIds,
                option,
                subGroups,
                addedGroupIds,
                group,
                null,
                group.name
            )
        }

        // Groups the link carries are added only when the entry lacks a group with the same id, so
        // a group is never listed twice.
        option.entryLink?.selectionEntryGroups
            ?.filter { linkGroup -> entry.selectionEntryGroups.orEmpty().none { it.id == linkGroup.id } }
            ?.forEach { group ->
                addSubGroup(
                    roster,
                    upgradeSelection,
                    selection,
                    containingForce,
                    selectedIds,
                    option,
                    subGroups,
                    addedGroupIds,
                    group,
                    null,
                    group.name
                )
            }

        return subGroups
    }

    /**
     * True only for an upgrade that reaches its choices solely through groups, with no direct
     * entry links or inline entries.
     */
    private fun isUpgradeWithGroupLinks(option: SelectionOption): Boolean {
        val entry = option.selectionEntry ?: return false
        if (entry.type != "upgrade") return false
        val groupLinks = entry.entryLinks?.count { it.type == "selectionEntryGroup" } ?: 0
        val inlineGroups =
            (entry.selectionEntryGroups?.size ?: 0) +
                (option.entryLink?.selectionEntryGroups?.size ?: 0)
        if (groupLinks == 0 && inlineGroups == 0) return false
        val directLinks = entry.entryLinks?.count { it.type == "selectionEntry" } ?: 0
        val inlineEntries = entry.selectionEntries?.size ?: 0
        return directLinks == 0 && inlineEntries == 0
    }

    private fun isCollapsibleGroupStructure(
        groupOptions: List<SelectionOption>,
        groupId: String? = null
    ): Boolean {
        if (groupOptions.isEmpty()) return false

        val firstOption = groupOptions.firstOrNull()

        // The first option alone decides here; the max must be the exact text "1.0" with parent
        // scope.
        firstOption?.selectionEntry?.let { entry ->
            if (
                (entry.selectionEntries.orEmpty().isNotEmpty() || entry.selectionEntryGroups.orEmpty().isNotEmpty())
                && entry.constraints?.any { it.type == "max" && it.value == "1.0" && it.scope == "parent" } == true
                && entry.type == "upgrade"
            ) {
                return true
            }
        }

        // A collective or parent-capped group collapses only with more than two options.
        firstOption?.selectionEntryGroup?.let { group ->
            if ((group.collective == "true" || group.constraints?.any { it.type == "max" && it.scope == "parent" } == true) && groupOptions.size > 2) {
                return true
            }
        }

        // With more than three options, collapse when every option is optional, not required, and
        // limited to one pick.
        if (groupOptions.size > 3
        ) {
            if (groupOptions.all { !it.isRequired && it.type in listOf(SelectionOptionType.OPTIONAL, SelectionOptionType.GROUP_OPTION) } &&
                groupOptions.all { it.maxSelections == 1 || (it.selectionEntry?.constraints?.any { c -> c.type == "max" && c.value == "1.0" } == true) }
            ) {
                return true
            }
        }

        return false
    }

    private fun isWeaponGroup(option: SelectionOption): Boolean {
        // Case-insensitive profile type match; null profiles count as false.
        return option.profiles?.any { profile ->
            profile.typeName.equals("Weapon", ignoreCase = true) ||
                profile.typeName.equals("Ranged Weapon", ignoreCase = true) ||
                profile.typeName.equals("Melee Weapon", ignoreCase = true)
        } ?: false
    }

    // Merges the link's own entries, entry links and groups into the shared group, dropping duplicate ids.
    fun asLinkedGroup(group: SelectionEntryGroupVO, link: EntryLinkVO): SelectionEntryGroupVO {
        val linkEntryLinks = link.entryLinks.orEmpty()
        val linkSelectionEntries = link.selectionEntries.orEmpty()
        val linkSelectionEntryGroups = link.selectionEntryGroups.orEmpty()
        if (
            linkEntryLinks.isEmpty() &&
            linkSelectionEntries.isEmpty() &&
            linkSelectionEntryGroups.isEmpty()
        ) {
            // Nothing to merge, so the shared group itself is returned rather than a copy.
            return group
        }
        // distinctBy keeps the first item per id, so on a clash the shared group's own item wins
        // over the link's.
        return group.copy(
            entryLinks = ArrayList((group.entryLinks.orEmpty() + linkEntryLinks).distinctBy { it.id }),
            selectionEntries = ArrayList((group.selectionEntries.orEmpty() + linkSelectionEntries).distinctBy { it.id }),
            selectionEntryGroups = ArrayList((group.selectionEntryGroups.orEmpty() + linkSelectionEntryGroups).distinctBy { it.id })
        )
    }
}
