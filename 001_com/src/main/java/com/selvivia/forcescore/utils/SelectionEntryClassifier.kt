package com.selvivia.forcescore.utils

import com.selvivia.bsparse.vo.EntryLinkVO
import com.selvivia.bsparse.vo.SelectionEntryGroupVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources

/**
 * Classifies [SelectionEntryVO] and [SelectionEntryGroupVO] nodes into the specific BattleScribe
 * data patterns the editor needs to distinguish.
 *
 * All functions are stateless with respect to roster selection state — they only inspect the
 * schema (constraints, collective flags, group structure). The [resources] are needed only for
 * [isCompositionContainerEntry], which checks whether linked entries are models.
 */
class SelectionEntryClassifier(private val resources: RosterEditingResources) {

    // ----------------------------------------------------------------
    // Name patterns for BattleScribe conventions
    // ----------------------------------------------------------------

    /** Matches variable-count group names that start with a "N-M " range prefix (e.g. "5-10 Cultists"). */
    private val variableCountNamePattern = Regex("^\\d+-\\d+\\s+.+")

    // ----------------------------------------------------------------
    // SelectionEntryVO classifiers
    // ----------------------------------------------------------------

    /**
     * Returns true if this entry represents a group of models forming a mandatory unit
     * with fixed count (e.g. "5 Sharkstrike Warsuits", min=5, max=5).
     */
    fun isMandatoryModel(entry: SelectionEntryVO): Boolean {
        val constraints = entry.constraints ?: return false
        // Only the first parent-scoped min and max are used. Later duplicates, and constraints in
        // any other scope, are ignored.
        val minConstraint = constraints.firstOrNull { it.type == "min" && it.scope == "parent" }
        val maxConstraint = constraints.firstOrNull { it.type == "max" && it.scope == "parent" }

        if (minConstraint == null || maxConstraint == null) return false

        // Values go through Double first so decimal forms such as "5.0" read as 5. An unparsable
        // min becomes 0 and an unparsable max becomes Int.MAX_VALUE, so either one makes the check
        // fail.
        val min = minConstraint.value.toDoubleOrNull()?.toInt() ?: 0
        val max = maxConstraint.value.toDoubleOrNull()?.toInt() ?: Int.MAX_VALUE

        // The min > 0 test keeps a 0/0 entry from counting as mandatory.
        return min > 0 && min == max
    }

    /**
     * Returns true if this entry is a collective model with a parent-scoped minimum count
     * of at least 1.
     */
    fun isCollectiveModelWithMinimum(entry: SelectionEntryVO): Boolean {
        // The flag is compared as the exact string "true", so "True" or "1" does not count as
        // collective.
        if (entry.collective != "true") return false

        val constraints = entry.constraints ?: return false
        val minConstraint = constraints.firstOrNull { it.type == "min" && it.scope == "parent" }

        val min = minConstraint?.value?.toDoubleOrNull()?.toInt() ?: 0

        return min > 0
    }

    /**
     * Returns true if this entry is a collective model that can be split into multiple groups
     * (e.g. "Intercessors", min=2, max=10).
     */
    fun isCollectiveModelWithMultipleGroups(entry: SelectionEntryVO): Boolean {
        if (entry.collective != "true") return false

        val constraints = entry.constraints ?: return false
        val minConstraint = constraints.firstOrNull { it.type == "min" && it.scope == "parent" }
        val maxConstraint = constraints.firstOrNull { it.type == "max" && it.scope == "parent" }

        val min = minConstraint?.value?.toDoubleOrNull()?.toInt() ?: 0
        // A missing or unparsable max defaults to 99, so a collective with only min=2 still counts
        // as splittable.
        val max = maxConstraint?.value?.toDoubleOrNull()?.toInt() ?: 99

        return min > 0 && max > min
    }

    // ----------------------------------------------------------------
    // SelectionEntryGroupVO classifiers
    // ----------------------------------------------------------------

    /**
     * Returns true for variable-count groups (e.g. "5-10 Cultists").
     * Uses name pattern as a fast pre-check, then requires exactly one model entry with
     * nested sub-option groups whose parent-scoped constraints give min >= 1 and max > 1.
     */
    fun isSelectionEntryGroupWithModels(group: SelectionEntryGroupVO): Boolean {
        // Name must match the "N-M Name" BattleScribe pattern
        if (!variableCountNamePattern.matches(group.name)) return false

        val modelEntries = group.selectionEntries.orEmpty().filter { it.type == "model" }
        // Model entries without nested sub-option groups are ignored. Exactly one model that has
        // them must remain.
        val baseModelEntries = modelEntries.filter { !it.selectionEntryGroups.isNullOrEmpty() }

        if (baseModelEntries.size != 1) return false

        val modelEntry = baseModelEntries.first()
        val constraints = modelEntry.constraints ?: return false

        val minConstraint = constraints.firstOrNull { it.type == "min" && it.scope == "parent" }
        val maxConstraint = constraints.firstOrNull { it.type == "max" && it.scope == "parent" }

        val min = minConstraint?.value?.toDoubleOrNull()?.toInt() ?: 0
        // A missing max defaults to 1, so the group is rejected unless a parent-scoped max above 1
        // is present.
        val max = maxConstraint?.value?.toDoubleOrNull()?.toInt() ?: 1

        // Must allow more than one model
        return min >= 1 && max > 1
    }

    /**
     * Returns the model SelectionEntryVO within the group (type="model" with nested sub-option groups).
     */
    fun getModelEntryFromGroup(group: SelectionEntryGroupVO): SelectionEntryVO? {
        return group.selectionEntries?.find {
            it.type == "model" && !it.selectionEntryGroups.isNullOrEmpty()
        }
    }

    /**
     * Returns true if this group represents a fixed-count model sub-pool.
     *
     * Identified by:
     * - Not a variable-count group (name does NOT match "N-M Name")
     * - Contains exactly one model entry, which itself has sub-options:
     *   either nested selectionEntryGroups OR nested entryLinks
     */
    fun isFixedCountModelSubGroup(group: SelectionEntryGroupVO): Boolean {
        if (variableCountNamePattern.matches(group.name)) return false

        val entries = group.selectionEntries ?: return false
        // singleOrNull gives null for zero models and also for two or more, so both cases return
        // false.
        val modelEntry = entries.singleOrNull { it.type == "model" } ?: return false

        return !modelEntry.selectionEntryGroups.isNullOrEmpty() ||
                !modelEntry.entryLinks.isNullOrEmpty()
    }

    /**
     * Returns true if the group contains multiple model entries and at least one of them
     * has a fixed parent-scoped min=max and its own nested sub-options (e.g. ability choice groups).
     */
    fun isInlineMultiModelGroupWithFixedLeader(group: SelectionEntryGroupVO): Boolean {
        if (variableCountNamePattern.matches(group.name)) return false
        val modelEntries = (group.selectionEntries ?: emptyList()).filter { it.type == "model" }
        // At least two model entries are required, so a lone leader never matches.
        if (modelEntries.size < 2) return false
        return modelEntries.any { entry ->
            val min = entry.constraints?.find { it.type == "min" && it.scope == "parent" }?.value?.toDoubleOrNull()?.toInt() ?: 0
            val max = entry.constraints?.find { it.type == "max" && it.scope == "parent" }?.value?.toDoubleOrNull()?.toInt() ?: 0
            min > 0 && min == max && !entry.selectionEntryGroups.isNullOrEmpty()
        }
    }

    /**
     * Returns true if this upgrade entry is a composition container, recognised by its children:
     * - Children are `entryLink` referencing shared `selectionEntry` with `type="model"`, OR
     * - Children are `selectionEntryGroup` nodes linking to or containing model-typed entries.
     */
    fun isCompositionContainerEntry(entry: SelectionEntryVO): Boolean {
        if (entry.type != "upgrade") return false
        // Links are resolved through the shared entries. A targetId with no shared entry gives
        // null and does not count as a model.
        val hasDirectModelLink = entry.entryLinks.orEmpty().any { link ->
            resources.sharedSelectionEntries[link.targetId]?.type == "model"
        }
        val hasModelPool = entry.selectionEntryGroups.orEmpty().any { seg ->
            seg.entryLinks.orEmpty().any { link ->
                resources.sharedSelectionEntries[link.targetId]?.type == "model"
            } || seg.selectionEntries.orEmpty().any { it.type == "model" }
        }
        val isComposition = hasDirectModelLink || hasModelPool
        if (isComposition) {
            ForcesLog.d("  [COMPOSITION-CONTAINER] Detected composition container entry: '${entry.name}' (id=${entry.id})")
        }
        return isComposition
    }

    /** Returns true if the entry has constraints that enforce a minimum selection of at least 1. */
    fun hasMinConstraint(entry: SelectionEntryVO): Boolean {
        // Scope is not checked here, so a min of 1 or more in any scope counts. A value such as
        // "0.5" does not.
        val hasMinConstraint = entry.constraints?.any { constraint ->
            constraint.type == "min" &&
                    (constraint.value.toDoubleOrNull() ?: 0.0) >= 1.0
        } ?: false

        ForcesLog.d("    [hasMinConstraint] Checking entry '${entry.name}':")
        ForcesLog.d("      constraints count: ${entry.constraints?.size ?: 0}")
        entry.constraints?.forEach { constraint ->
            ForcesLog.d("        - type=${constraint.type}, value=${constraint.value}, scope=${constraint.scope}")
        }
        ForcesLog.d("      → hasMinConstraint: $hasMinConstraint")

        return hasMinConstraint
    }

    // ----------------------------------------------------------------
    // EntryLinkVO classifiers
    // ----------------------------------------------------------------

    fun hasMinConstraint(link: EntryLinkVO): Boolean {
        return link.constraints?.any { constraint ->
            constraint.type == "min" &&
                    (constraint.value.toDoubleOrNull() ?: 0.0) >= 1.0
        } ?: false
    }

    // ----------------------------------------------------------------
    // Selection-to-group membership helper
    // ----------------------------------------------------------------

    /**
     * Returns true if [sel] was made inside [group] (or one of its sub-groups).
     */
    fun selectionBelongsToGroup(sel: SelectionVO, group: SelectionEntryGroupVO): Boolean {
        val entryGroupId = sel.entryGroupId
        // When a group path is present, only that path is consulted and entryId is never used as a
        // fallback.
        if (entryGroupId != null) {
            // The group path is "::"-separated, so a match on any segment also covers selections
            // made in nested sub-groups.
            val rawGroupSegments = entryGroupId.split("::")
            if (rawGroupSegments.contains(group.id)) return true
        } else {
            // The last segment of entryId is the entry itself. The one before it, if any, is the
            // link the selection arrived through.
            val rawSegments = sel.entryId.split("::")
            val selEntryId = rawSegments.last()
            // Direct child
            if (group.selectionEntries?.any { it.id == selEntryId } == true) return true
            // Linked child — when the arriving link is known, it must match as well
            val groupEntryLinks = group.entryLinks?.filter { it.type == "selectionEntry" } ?: emptyList()
            // For a single-segment entryId the index is -1, and getOrNull returns null. For
            // example, "linkA::entryB" gives "linkA".
            val arrivingLinkId = rawSegments.getOrNull(rawSegments.size - 2)
            if (arrivingLinkId != null) {
                if (groupEntryLinks.any { it.id == arrivingLinkId && it.targetId == selEntryId }) return true
            } else {
                // With no arriving link in the path, any selectionEntry link in the group that
                // targets the entry is accepted.
                if (groupEntryLinks.any { it.targetId == selEntryId }) return true
            }
        }
        return false
    }
}
