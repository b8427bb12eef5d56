package com.selvivia.forcescore.modifiers

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.ModifierGroupVO
import com.selvivia.bsparse.vo.ModifierVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.RosterEditingResources

class ModifierEvaluator {
    private var forceScopeIndexKey: ForceVO? = null
    private var forceScopeIndexResources: RosterEditingResources? = null
    private var forceScopeIndex: Map<String, List<ModifierVO>> = emptyMap()

    /**
     * Selections linked to [unit] via [SelectionVO.attached], [SelectionVO.associations]
     * or the unit's incoming associations.
     */
    private fun leadersOf(unit: SelectionVO, roster: RosterVO): List<SelectionVO> {
        // Blank source ids on incoming associations are dropped.
        val incoming = unit.incomingAssociations
            ?.mapNotNull { a -> a.from.takeIf { it.isNotBlank() } }
            .orEmpty()
            .toSet()
        // The unit itself is excluded by identity even when it links to its own id.
        return LocalConditionGroupSelections.inRoster(roster, false, true)
            .filter { candidate ->
                candidate !== unit &&
                    (
                        candidate.attached == unit.id ||
                            candidate.associations?.any { it.to == unit.id } == true ||
                            candidate.id in incoming
                        )
            }
    }

    private fun forEachSelfAndDescendantEntryModifier(rootSelection: SelectionVO,
                                                      resources: RosterEditingResources,
                                                      block: (SelectionVO, ModifierVO, ModifierGroupVO?) -> Unit) {
        forEachSelfAndDescendantEntryModifierVisit(resources, block, rootSelection)
    }

    private fun forEachDescendantEntryModifierWithUpgradeAncestor(
        rootSelection: SelectionVO,
        resources: RosterEditingResources,
        block: (SelectionVO, ModifierVO, SelectionVO) -> Unit
    ) {
        // The root's own entry modifiers are not visited, only those of its descendants.
        rootSelection.selections?.forEach { child ->
            forEachDescendantEntryModifierWithUpgradeAncestorVisit(resources, block, child, null)
        }
    }

    private fun forEachDescendantEntryModifierWithModelAncestor(
        rootSelection: SelectionVO,
        resources: RosterEditingResources,
        block: (SelectionVO, ModifierVO, SelectionVO) -> Unit
    ) {
        // The root acts as the starting model ancestor only if its type is "model". Otherwise
        // children start with none.
        val rootModelAncestor = rootSelection.takeIf { it.type == "model" }
        rootSelection.selections?.forEach { child ->
            forEachDescendantEntryModifierWithModelAncestorVisit(resources, block, child, rootModelAncestor)
        }
    }

    private fun forEachDescendantEntryModifierWithModelOrUnitAncestor(
        rootSelection: SelectionVO,
        resources: RosterEditingResources,
        block: (SelectionVO, ModifierVO, SelectionVO) -> Unit
    ) {
        val rootModelOrUnitAncestor = rootSelection
            .takeIf { it.type == "model" || it.type == "unit" }
        rootSelection.selections?.forEach { child ->
            forEachDescendantEntryModifierWithModelOrUnitAncestorVisit(
                resources,
                block,
                child,
                rootModelOrUnitAncestor
            )
        }
    }

    private fun forEachDescendantEntryModifierWithParent(
        rootSelection: SelectionVO,
        resources: RosterEditingResources,
        block: (SelectionVO, ModifierVO, SelectionVO) -> Unit
    ) {
        rootSelection.selections?.forEach { child ->
            forEachDescendantEntryModifierWithParentVisit(resources, block, child, rootSelection)
        }
    }

    private fun findAncestorChain(root: SelectionVO, target: SelectionVO): List<SelectionVO> {
        // Returns the ancestors from root down to the target's parent, excluding the target
        // itself. It is empty both when target is root and when target is not found.
        if (root === target) return emptyList()
        for (child in root.selections.orEmpty()) {
            if (child === target) return listOf(root)
            val sub = findAncestorChain(child, target)
            if (sub.isNotEmpty()) return listOf(root) + sub
        }
        return emptyList()
    }

    /**
     * True when [target] is the upgrade anchor itself or any selection nested under it.
     */
    private fun isTargetInUpgradeAncestorTree(target: SelectionVO, upgradeAncestor: SelectionVO): Boolean {
        if (target === upgradeAncestor) return true
        // Id equality counts only for non-empty ids, so selections with blank ids never match each
        // other.
        if (target.id == upgradeAncestor.id && target.id.isNotEmpty()) return true
        for (child in upgradeAncestor.selections.orEmpty()) {
            if (containsSelectionInTree(child, target)) return true
        }
        return false
    }

    private fun containsSelectionInTree(root: SelectionVO, needle: SelectionVO): Boolean {
        if (root === needle) return true
        if (root.id == needle.id && root.id.isNotEmpty()) return true
        for (child in root.selections.orEmpty()) {
            if (containsSelectionInTree(child, needle)) return true
        }
        return false
    }

    private fun forEachForceTreeEntryModifier(
        force: ForceVO,
        resources: RosterEditingResources,
        block: (SelectionVO, ModifierVO) -> Unit
    ) {
        force.selections?.forEach { child ->
            forEachForceTreeEntryModifierVisit(resources, block, child)
        }
    }

    /**
     * Force-tree modifiers grouped by modifier field, cached for the last force and resources.
     */
    private fun forceScopeModifiersByField(
        force: ForceVO,
        resources: RosterEditingResources
    ): Map<String, List<ModifierVO>> {
        // The cache hit is by reference identity on both force and resources, so the index is
        // rebuilt only when a different instance of either is passed. The same instance with
        // changed contents returns the previous index.
        if (forceScopeIndexKey === force && forceScopeIndexResources === resources) {
            return forceScopeIndex
        }
        val collected = mutableListOf<ModifierVO>()
        forEachForceTreeEntryModifier(force, resources) { selection, modifier ->
            collectForceScopeModifier(collected, selection, modifier)
        }
        forceScopeIndex = collected.groupBy { it.field }
        forceScopeIndexKey = force
        forceScopeIndexResources = resources
        return forceScopeIndex
    }

    private fun forEachDescendantEntryModifier(rootSelection: SelectionVO,
                                               resources: RosterEditingResources,
                                               block: (SelectionVO, ModifierVO) -> Unit) {
        // Shared entries are keyed by the part after the last "::". Recursion continues into
        // children even when no shared entry matches.
        rootSelection.selections?.forEach { child ->
            val entryId = child.entryId.substringAfterLast("::")
            (resources.sharedSelectionEntries[entryId])?.let { sharedEntry ->
                sharedEntry.modifiers?.forEach { modifier ->
                    block(child, modifier)
                }
                sharedEntry.modifierGroups?.forEach { group ->
                    group.modifiers?.forEach { modifier ->
                        block(child, modifier)
                    }
                }
            }
            forEachDescendantEntryModifier(child, resources, block)
        }
    }

    private fun affectsTargetsProfile(
        affects: String,
        profileTypeName: String,
        targetSelection: SelectionVO? = null,
        viaLeader: Boolean = false
    ): Boolean {
        // Example: "entries.associations.profiles.A.B" gives the type name "A.B" and path parts
        // ["associations"]. The path therefore matches only when viaLeader is true, and no entry
        // filter applies.
        val parts = affects.split(".")
        val profilesIndex = parts.indexOf("profiles")
        // Without a "profiles" segment, or with "profiles" as the last segment, there is no type
        // name to compare.
        if (profilesIndex == -1 || profilesIndex == parts.lastIndex) return false
        val targetTypeName = parts.subList(profilesIndex + 1, parts.size)
            .joinToString(".")
        if (targetTypeName != profileTypeName) return false
        // Only the subtree after `entries` (before `profiles`) participates in path matching.
        val entriesIndex = parts.indexOf("entries")
        val pathStart = if (entriesIndex >= 0) entriesIndex + 1 else 0
        val pathParts = parts.subList(pathStart, profilesIndex)
        val pathHasAssociations = pathParts.contains("associations")
        // The "associations" segment must be present exactly when the match is made through a
        // leader. Leader paths never match direct targets, and direct paths never match leader
        // targets.
        if (pathHasAssociations != viaLeader) return false
        // Only the first part that is neither a walk keyword nor "associations" filters the
        // target. Later parts are ignored.
        val filterEntry = pathParts.firstOrNull { part ->
            part !in AFFECTS_WALK_KEYWORDS && part != "associations"
        }
        if (filterEntry != null) {
            // A filtered path cannot match when there is no target selection.
            if (targetSelection == null) return false
            // Entry ids may carry a "::" prefix. The last segment, the full entry id and the
            // selection id are all accepted.
            val entryIdLast = targetSelection.entryId.substringAfterLast("::")
            val entryMatches = entryIdLast == filterEntry ||
                targetSelection.id == filterEntry ||
                targetSelection.entryId == filterEntry
            val entryCategories = targetSelection.categories
            val categoryMatches = entryCategories?.any { cat ->
                cat.entryId == filterEntry || cat.id == filterEntry
            } == true
            if (!entryMatches && !categoryMatches) return false
        }
        return true
    }

    private fun applyFrom(
        childContext: RosterContext,
        effective: LinkedHashSet<String>,
        modifier: ModifierVO,
    ) {
        // Only modifiers with "parent" scope take part here.
        if (modifier.scope != "parent") return
        if (modifier.field == "category" && modifier.affects.isBlank()) {
            // Un-targeted category modifier: applies to this instance's effective set.
            if (!shouldApplyModifier(modifier, childContext)) return
            // Types other than "add" and "remove", and empty values, leave the set unchanged.
            when (modifier.type) {
                "add" -> if (modifier.value.isNotEmpty()) effective.add(modifier.value)
                "remove" -> if (modifier.value.isNotEmpty()) effective.remove(modifier.value)
            }
            return
        }
    }
}
