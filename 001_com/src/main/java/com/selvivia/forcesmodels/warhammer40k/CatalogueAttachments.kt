package com.selvivia.forcesmodels.warhammer40k

import com.selvivia.bsparse.vo.AssociationVO
import com.selvivia.bsparse.vo.ConditionGroupVO
import com.selvivia.bsparse.vo.ConditionVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcesmodels.warhammer40k.LeaderAttachments.AttachmentRole

/**
 * Source-of-truth reading of hierarchical character attachment from the catalogue
 * (BattleScribe Associations on entries), instead of heuristics.
 */
object CatalogueAttachments {

    interface Resources {
        /** selectionEntry.id -> entry. */
        val sharedSelectionEntries: Map<String, SelectionEntryVO>
        /** association.id -> association (sharedAssociations). */
        val sharedAssociations: Map<String, AssociationVO>
    }

    fun catalogueEntry(selection: SelectionVO, resources: Resources): SelectionEntryVO? {
        // An empty entryId is treated as having no catalogue entry.
        val eid = selection.entryId.ifEmpty { null } ?: return null
        // Only the part after the last "::" is looked up, so "a::b" finds the shared entry "b".
        return resources.sharedSelectionEntries[eid.substringAfterLast("::")]
    }

    /** BattleScribe hierarchical character attachment: unit-scoped to the force. */
    fun isAttachmentAssociation(association: AssociationVO): Boolean =
        association.scope.equals("force", true) && association.childId.equals("unit", true)

    fun roleOf(association: AssociationVO): AttachmentRole? {
        // A null label becomes empty; either the label or the name alone is enough to pick the
        // role.
        val type = association.label?.trim().orEmpty()
        val nm = association.name.trim()
        return when {
            type.equals("Leader", true) || nm.equals("Leading", true) -> AttachmentRole.LEADER
            type.equals("Support", true) || nm.equals("Supporting", true) -> AttachmentRole.SUPPORT
            else -> null
        }
    }

    /** Attachment associations declared inline on the entry or via associationLinks. */
    fun attachmentAssociations(entry: SelectionEntryVO, resources: Resources): List<AssociationVO> {
        val inline = entry.associations.orEmpty()
        // Links whose target is not in sharedAssociations are dropped without error.
        val linked = entry.associationLinks.orEmpty()
            .mapNotNull { resources.sharedAssociations[it.targetId] }
        // Inline associations come first, so distinctBy keeps the inline copy when a link resolves
        // to the same id.
        return (inline + linked).filter { isAttachmentAssociation(it) }.distinctBy { it.id }
    }

    /** First role in [AttachmentRole] order that the entry declares. null = no catalogue entry or no role. */
    fun attachmentRole(selection: SelectionVO, resources: Resources): AttachmentRole? {
        val entry = catalogueEntry(selection, resources) ?: return null
        val roles = attachmentAssociations(entry, resources).mapNotNull { roleOf(it) }
        // The declaration order of AttachmentRole decides which role wins when an entry declares
        // both.
        return AttachmentRole.entries.firstOrNull { it in roles }
    }

    /** The force selections that may attach to [unit] with [role]. */
    fun eligibleAttachersForUnit(
        unit: SelectionVO,
        forceSelections: List<SelectionVO>,
        role: AttachmentRole,
        resources: Resources
    ): List<SelectionVO> =
        forceSelections.filter { it.id != unit.id && canAttach(it, unit, role, resources, forceSelections) }

    fun canAttach(
        character: SelectionVO,
        unit: SelectionVO,
        role: AttachmentRole,
        resources: Resources,
        forceSelections: List<SelectionVO>? = null
    ): Boolean {
        return associationFor(character, unit, role, resources, forceSelections) != null
    }

    /** The matching unit-scoped attachment association that admits [unit]; null if none admits. */
    fun associationFor(
        character: SelectionVO,
        unit: SelectionVO,
        role: AttachmentRole,
        resources: Resources,
        forceSelections: List<SelectionVO>? = null
    ): AssociationVO? {
        val entry = catalogueEntry(character, resources) ?: return null
        // When several associations share the role, the first one that admits the unit is
        // returned.
        return attachmentAssociations(entry, resources)
            .filter { roleOf(it) == role }
            .firstOrNull { admits(it, unit, character, forceSelections) }
    }

    // --- Condition engine ------------------------

    /** `forceSelections` enables force-scoped constraints across every attachment eligibility path. */
    fun admits(
        association: AssociationVO,
        unit: SelectionVO,
        owner: SelectionVO? = null,
        forceSelections: List<SelectionVO>? = null
    ): Boolean {
        val conditions = association.conditions.orEmpty()
        val groups = association.conditionGroups.orEmpty()
        // An association with no conditions admits every unit.
        if (conditions.isEmpty() && groups.isEmpty()) return true
        return conditions.all { evaluate(it, unit, owner, forceSelections) } &&
            groups.all { evaluateGroup(it, unit, owner, forceSelections) }
    }

    /** A compound `<conditionGroups>` node: OR is ANY-of, everything else (AND) is ALL-of. */
    private fun evaluateGroup(
        group: ConditionGroupVO,
        unit: SelectionVO,
        owner: SelectionVO?,
        forceSelections: List<SelectionVO>?
    ): Boolean {
        val results = group.conditions.orEmpty().map { evaluate(it, unit, owner, forceSelections) } +
            group.conditionGroups.orEmpty().map { evaluateGroup(it, unit, owner, forceSelections) }
        // An empty group imposes no restriction.
        if (results.isEmpty()) return true
        // Any type other than "or", including an empty one, requires every result to hold.
        return if (group.type.equals("or", true)) results.any { it } else results.all { it }
    }

    private fun evaluate(
        c: ConditionVO,
        unit: SelectionVO,
        owner: SelectionVO?,
        forceSelections: List<SelectionVO>?
    ): Boolean {
        val targetId = c.childId.substringAfterLast("::")
        // queryFromSelf: evaluate against the owning character instead of the unit.
        val queryUnit = if (c.queryFromSelf.equals("true", true)) owner else unit
        return when (c.type.lowercase()) {
            "instanceof" -> queryUnit != null && isInstanceOf(queryUnit, targetId)
            "notinstanceof" -> queryUnit == null || !isInstanceOf(queryUnit, targetId)
            else -> {
                val queryFromOwner = c.queryFromSelf.equals("true", true)
                val root = if (queryFromOwner) owner else unit
                val includeChildren = c.includeChildSelections.equals("true", true)
                // Force- and roster-scoped conditions count across the whole force when it is known.
                val count = if (!queryFromOwner && forceSelections != null &&
                    (c.scope.equals("force", true) || c.scope.equals("roster", true))
                ) {
                    countInForce(forceSelections, targetId, includeChildren)
                } else {
                    // A null root (queryFromSelf with no owner) counts as 0.
                    root?.let { countMatching(it, targetId, includeChildren) } ?: 0
                }
                // A value that is not numeric lets the condition pass rather than block the
                // attachment.
                val expected = c.value.trim().toDoubleOrNull() ?: return true // unknown data: permissive
                when (c.type.lowercase()) {
                    "lessthanorequalto", "atmost" -> count <= expected
                    "equalto" -> count.toDouble() == expected
                    "atleast", "greaterthanorequalto" -> count >= expected
                    "notequalto" -> count.toDouble() != expected
                    "greaterthan" -> count > expected
                    "lessthan" -> count < expected
                    else -> true  // unmodelled comparison type: permissive, never blocking
                }
            }
        }
    }

    /** INSTANCEOF: matches this unit's own entry or one of its categories. */
    private fun isInstanceOf(unit: SelectionVO, childId: String): Boolean {
        // An empty childId never matches, so it cannot match an empty entryId.
        if (childId.isEmpty()) return false
        return entryMatches(unit, childId) ||
            unit.categories.orEmpty().any { idMatches(it.entryId, childId) }
    }

    /** Match a condition childId against a selection's entry / entry-group (ids may be namespaced). */
    private fun entryMatches(selection: SelectionVO, childId: String): Boolean =
        idMatches(selection.entryId, childId) ||
        (selection.entryGroupId?.let { idMatches(it, childId) } == true)

    /**
     * Every "::" segment is compared, so "a::b" matches a childId of either "a" or "b".
     */
    private fun idMatches(namespaced: String, childId: String): Boolean =
        namespaced.split("::").any { it == childId }

    /** Sums matching selections across the force, optionally including their descendants. */
    private fun countInForce(selections: List<SelectionVO>, childId: String, includeChildren: Boolean): Int {
        fun count(selection: SelectionVO, deep: Boolean): Int {
            // A childId of "any" matches every selection, including nested ones when deep.
            var total = if (childId.equals("any", true) || entryMatches(selection, childId)) {
                // A missing or non-numeric number counts as 1.
                selection.number?.toIntOrNull() ?: 1
            } else {
                0
            }
            if (deep) {
                selection.selections?.forEach { total += count(it, true) }
            }
            return total
        }
        return selections.sumOf { count(it, includeChildren) }
    }

    /** Counts matching selections below [unit]; the unit itself is not counted. */
    private fun countMatching(unit: SelectionVO, childId: String, includeChildren: Boolean): Int {
        fun count(selection: SelectionVO, depth: Int): Int {
            val matches = childId.equals("any", true) || entryMatches(selection, childId)
            // Depth 0 is the unit itself and is never counted. Its direct children are always
            // visited; deeper levels only with includeChildren. Example: two children with number
            // "3" and "2" give 5.
            var total = if (matches && depth > 0) {
                selection.number?.toIntOrNull() ?: 1
            } else {
                0
            }
            if (depth == 0 || includeChildren) {
                selection.selections?.forEach { total += count(it, depth + 1) }
            }
            return total
        }
        return count(unit, 0)
    }

}
