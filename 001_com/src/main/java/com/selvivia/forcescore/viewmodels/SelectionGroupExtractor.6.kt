package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.ConstraintVO
import com.selvivia.bsparse.vo.EntryLinkVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionEntryGroupVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.usecases.EvaluateOptionVisibilityUseCase
import com.selvivia.forcescore.validation.ConstraintResolver

internal class SelectionGroupExtractor(
    private val constraintResolver: ConstraintResolver,
    private val evaluateOptionVisibilityUseCase: EvaluateOptionVisibilityUseCase
) {
    // Resolved link max first, then its raw value, then the same for the target entry.
    private fun linkedWeaponMax(link: EntryLinkVO, target: SelectionEntryVO?, model: SelectionVO, force: ForceVO, roster: RosterVO?): Int? {
        val linkMax = link.constraints?.find { it.type == "max" && it.scope == "parent" }
        val targetMax = target?.constraints?.find { it.type == "max" && it.scope == "parent" }
        
        // A raw value such as "2.0" becomes 2. A non-numeric value gives null and falls through to
        // the next source.
        return resolveConstraintMax(linkMax, target, link, model, force, roster)
            ?: linkMax?.value?.toDoubleOrNull()?.toInt()
            ?: resolveConstraintMax(targetMax, target, link, model, force, roster)
            ?: targetMax?.value?.toDoubleOrNull()?.toInt()
    }

    private fun linkedGroupLimit(type: String, group: SelectionEntryGroupVO, link: EntryLinkVO, model: SelectionVO, roster: RosterVO?, force: ForceVO): Int? {
        // Only the first parent-scoped constraint of the given type is used. Without one the limit
        // is null.
        val groupConstraint = group.constraints?.find { it.type == type && it.scope == "parent" }
            ?: return null
        return constraintResolver.resolveGroupConstraintValue(groupConstraint, group, link, model, force, roster)
    }

    private fun linkedWeaponCount(link: EntryLinkVO, parentSelection: SelectionVO, parentListEntryId: String, parentIsModified: Boolean): Int {
        // A missing, non-numeric, zero or negative parent number counts as 1, so the division
        // below never divides by zero.
        val parentNumber = parentSelection.number.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val totalCount = linkedWeaponCountThroughLink(link, parentSelection, parentListEntryId)
        // Integer division truncates: 7 matching weapons across 3 models gives 2 per model.
        val count = totalCount / parentNumber
        
        if (count <= 0 && parentIsModified) {
             // Fall back to counting any child that targets the linked entry
             val totalForLink = parentSelection.selections?.filter { child ->
                 child.entryId.substringAfterLast("::") == link.targetId
             }?.sumOf { it.number.toIntOrNull() ?: 1 } ?: 0
             // A modified parent always reports at least 1, even when no child targets the linked
             // entry.
             return (totalForLink / parentNumber).coerceAtLeast(1)
        }
        return count
    }

    private fun linkedWeaponCountThroughLink(link: EntryLinkVO, parentSelection: SelectionVO, parentListEntryId: String): Int {
        val parentEntryId = "${link.id}::${link.targetId}"
        // A child with a non-numeric number counts as 1. A missing selections list gives 0.
        return parentSelection.selections?.filter { child ->
            child.entryId.endsWith(parentEntryId) ||
                child.entryId.endsWith(link.id) ||
                (child.entryId.substringAfterLast("::") == link.targetId &&
                    child.entryGroupId?.substringAfterLast("::") == parentListEntryId)
        }?.sumOf { it.number.toIntOrNull() ?: 1 } ?: 0
    }

    private fun isOptionVisible(entry: SelectionEntryVO, link: EntryLinkVO, roster: RosterVO?, parentSelection: SelectionVO, containingForce: ForceVO?): Boolean {
        return evaluateOptionVisibilityUseCase.execute(entry, link, roster = roster, parentSelection = parentSelection, containingForce = containingForce)
    }

    private fun resolveConstraintMax(constraint: ConstraintVO?, entry: SelectionEntryVO?, link: EntryLinkVO, model: SelectionVO, force: ForceVO, roster: RosterVO?): Int? {
        // Null here lets the caller fall back to the raw constraint value.
        if (constraint == null || entry == null) return null
        // A missing roster is replaced with an empty RosterVO.
        return constraintResolver.resolveConstraintValueIfModified(constraint, entry, link, model, force, roster ?: com.selvivia.bsparse.vo.rosters.RosterVO(), listOf(model))?.toInt()
    }
}
