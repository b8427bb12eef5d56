package com.selvivia.forcescore.usecases

import com.selvivia.bsparse.vo.ConditionVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO

class EvaluateOptionVisibilityUseCase {

    private fun selectionMatchesId(selection: SelectionVO, targetId: String, optionName: String): Boolean {
        // Entry ids also match by substring containment, not only equality.
        return selection.id == targetId || selection.entryId == targetId || selection.entryId.contains(targetId) ||
            (selection.categories?.any { it.entryId == targetId || it.id == targetId } ?: false)
    }

    private fun checkForceInRoster(forceId: String, rosterContext: RosterVO?): Boolean {
        return rosterContext?.forces?.any { it.entryId.contains(forceId) } ?: false
    }

    private fun findAncestorForceMatch(rosterContext: RosterVO?, containingForce: ForceVO?, targetEntryId: String): Boolean {
        if (rosterContext == null || containingForce == null) return false
        // Looks for a force with the target entry id that has the containing force somewhere below it.
        fun searchForParent(force: ForceVO): Boolean {
            fun isDescendant(parentForce: ForceVO): Boolean {
                // Forces are compared by entryId at any depth below parentForce.
                if (parentForce.forces?.any { it.entryId == containingForce.entryId } == true) return true
                return parentForce.forces?.any { isDescendant(it) } ?: false
            }
            // The target must sit above the containing force; a force that is the containing force
            // itself does not count.
            if (force.entryId == targetEntryId && isDescendant(force)) return true
            return force.forces?.any { searchForParent(it) } ?: false
        }
        return rosterContext.forces?.any { root ->
            searchForParent(root)
        } ?: false
    }

    private fun hasCategoryRecursive(sel: SelectionVO, targetCategoryId: String): Boolean {
        // This always descends through nested selections, with no includeChildren switch.
        if (sel.categories?.any { it.id == targetCategoryId || it.entryId == targetCategoryId } == true) return true
        return sel.selections?.any { hasCategoryRecursive(it, targetCategoryId) } ?: false
    }

    private fun countSelectionsWithEntry(parent: SelectionVO, entryId: String?, includeChildren: Boolean): Int {
        if (entryId.isNullOrBlank()) return 0
        // Only the last "::" segment is compared; an id without "::" is compared whole. For
        // example, "a::b" matches "b" but not "a".
        fun matches(sel: SelectionVO) = sel.entryId.substringAfterLast("::", sel.entryId) == entryId || sel.id == entryId
        fun WithEntry(sel: SelectionVO): Int {
            // The count comes from number parsed as a double and truncated, so "2.0" gives 2 and
            // "2.7" gives 2. An unparseable number counts as 1, and a non-match adds 0.
            var total = if (matches(sel)) sel.number.toDoubleOrNull()?.toInt() ?: 1 else 0
            if (includeChildren) {
                total += sel.selections?.sumOf { WithEntry(it) } ?: 0
            }
            return total
        }
        // The parent selection itself is never counted, only selections below it.
        return parent.selections?.sumOf { WithEntry(it) } ?: 0
    }

    // Entry ids may be link paths joined by "::"; any segment may match.
    private fun entryIdMatches(selection: SelectionVO, id: String): Boolean {
        if (selection.id == id) return true
        // Unlike countSelectionsWithEntry, every segment is tried, so "a::b" matches both "a" and
        // "b".
        return selection.entryId.split("::").any { it == id }
    }

    private fun findDescendantWithEntry(root: SelectionVO, id: String): SelectionVO? {
        root.selections?.forEach { child ->
            if (entryIdMatches(child, id)) return child
            // The search is depth-first, so a child is tried before its descendants, and the first
            // match is returned.
            findDescendantWithEntry(child, id)?.let { return it }
        }
        return null
    }

    private fun countSelectionsAnyLink(parent: SelectionVO, entryId: String?, includeChildren: Boolean): Int {
        if (entryId.isNullOrBlank()) return 0
        fun countAnyLink(sel: SelectionVO): Int {
            var total = if (entryIdMatches(sel, entryId)) sel.number.toDoubleOrNull()?.toInt() ?: 1 else 0
            if (includeChildren) {
                total += sel.selections?.sumOf { countAnyLink(it) } ?: 0
            }
            return total
        }
        return parent.selections?.sumOf { countAnyLink(it) } ?: 0
    }

    private fun countSelectionsWithCategory(sel: SelectionVO, targetCategoryId: String, includeChildren: Boolean): Int {
        var count = 0
        // Each matching selection adds 1 regardless of its number. sel itself is counted, not just
        // its children.
        if (sel.categories?.any { it.id == targetCategoryId || it.entryId == targetCategoryId } == true) count += 1
        if (includeChildren) {
            count += sel.selections?.sumOf { countSelectionsWithCategory(it, targetCategoryId, true) } ?: 0
        }
        return count
    }

    private fun shouldDebugOption(optionName: String): Boolean {
        return optionName.contains("Inactive", ignoreCase = true) ||
            optionName.contains("Battle Size", ignoreCase = true) ||
            optionName.contains("CRUSADE", ignoreCase = true) ||
            optionName.contains("Crusade") ||
            optionName.contains("Experience", ignoreCase = true) ||
            optionName.contains("Nachmund", ignoreCase = true) ||
            optionName.contains("Armageddon", ignoreCase = true) ||
            optionName.contains("Mighty Champions", ignoreCase = true) ||
            optionName.contains("Bastion Shield", ignoreCase = true) ||
            optionName.contains("Enhancement", ignoreCase = true) ||
            optionName.contains("Invasion Fleet", ignoreCase = true) ||
            optionName.contains("Alien Cunning", ignoreCase = true) ||
            optionName.contains("Expanding", ignoreCase = true) ||
            optionName.contains("Shapers of Pacts", ignoreCase = true) ||
            optionName.contains("Battle Wounds", ignoreCase = true) ||
            optionName.contains("Paths", ignoreCase = true)
    }

    private fun forceTypeMatchesAnywhere(rosterContext: RosterVO?, targetId: String): Boolean {
        fun walk(f: ForceVO): Boolean {
            if (f.entryId == targetId || f.catalogueId == targetId) return true
            return f.forces?.any { walk(it) } ?: false
        }
        return rosterContext?.forces?.any { walk(it) } ?: false
    }

    private fun selectionExistsAnywhere(rosterContext: RosterVO?, targetId: String): Boolean {
        fun walk(f: ForceVO): Boolean {
            // Only selections held directly by a force are checked, not selections nested inside
            // them.
            if (f.selections?.any { it.entryId.contains(targetId) || it.id == targetId } == true) return true
            return f.forces?.any { walk(it) } ?: false
        }
        return rosterContext?.forces?.any { walk(it) } ?: false
    }

    // Counts matching selections in the given forces, descending into child forces when the condition asks for it.
    private fun countIn(targetId: String, condition: ConditionVO, forces: List<ForceVO>?): Int {
        return (forces ?: emptyList()).sumOf { force ->
            countSelectionsByIdOrCategory(force.selections, targetId) +
                if (condition.includeChildForces == "true") countIn(targetId, condition, force.forces) else 0
        }
    }

}
