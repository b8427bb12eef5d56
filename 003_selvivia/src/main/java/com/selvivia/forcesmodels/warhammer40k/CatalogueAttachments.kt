package com.selvivia.forcesmodels.warhammer40k

import com.selvivia.bsparse.vo.AssociationLinkVO
import com.selvivia.bsparse.vo.AssociationVO
import com.selvivia.bsparse.vo.CategoryVO
import com.selvivia.bsparse.vo.ConditionGroupVO
import com.selvivia.bsparse.vo.ConditionVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO

/**
 * Catalogue-driven attachment-legality filtering for Warhammer 40,000.
 *
 * Every character whose catalogue entry carries an attachment association names which units it
 * can join; the association's conditions decide whether a given pairing is legal.
 */
object CatalogueAttachments {

    /** Shared catalogue entries and associations, keyed by id. */
    interface Resources {
        val sharedSelectionEntries: Map<String, SelectionEntryVO>
        val sharedAssociations: Map<String, AssociationVO>
    }

    /**
     * The shared catalogue entry backing a roster [selection], or null when its `entryId` is
     * empty or not found. The lookup uses the part after the last `::`.
     */
    fun catalogueEntry(selection: SelectionVO, resources: Resources): SelectionEntryVO? {
        val raw = selection.entryId
        if (raw.isEmpty()) return null
        // For "a::b::c" the key is "c". An id without "::" is used whole.
        return resources.sharedSelectionEntries[raw.substringAfterLast("::")]
    }

    /** True for a force-roster association whose child is the unit, i.e. an attachment link. */
    fun isAttachmentAssociation(association: AssociationVO): Boolean =
        association.scope.equals("force", ignoreCase = true) &&
            association.childId.equals("unit", ignoreCase = true)

    /**
     * Leader vs Support from an attachment association's label and name. Leader markers are
     * checked first, so leader wins when both are present.
     */
    fun roleOf(association: AssociationVO): LeaderAttachments.AttachmentRole? {
        val label = association.label?.trim().orEmpty()
        val name = association.name.trim()
        return when {
            // Labels and names are trimmed and compared without regard to case. A missing label is
            // treated as empty.
            label.equals("Leader", ignoreCase = true) || name.equals("Leading", ignoreCase = true) ->
                LeaderAttachments.AttachmentRole.LEADER
            label.equals("Support", ignoreCase = true) || name.equals("Supporting", ignoreCase = true) ->
                LeaderAttachments.AttachmentRole.SUPPORT
            else -> null
        }
    }

    /**
     * Every attachment association granted to an entry's character: those declared on the entry
     * itself plus those reached through shared association links.
     */
    fun attachmentAssociations(entry: SelectionEntryVO, resources: Resources): List<AssociationVO> {
        val direct = entry.associations.orEmpty()
        val shared = entry.associationLinks.orEmpty()
            .mapNotNull { link -> resources.sharedAssociations[link.targetId] }
        // Direct associations come first, so `distinctBy` keeps the direct one when a shared
        // association has the same id.
        return (direct + shared)
            .filter { isAttachmentAssociation(it) }
            .distinctBy { it.id }
    }

    /**
     * The first attachment role, in enum order, that a roster [selection]'s catalogue character
     * carries across its attachment associations, or null when it has none or cannot be
     * resolved.
     */
    fun attachmentRole(selection: SelectionVO, resources: Resources): LeaderAttachments.AttachmentRole? {
        val entry = catalogueEntry(selection, resources) ?: return null
        val roles = attachmentAssociations(entry, resources).mapNotNull { roleOf(it) }
        // The result follows the enum's declaration order, not the order of the associations.
        return LeaderAttachments.AttachmentRole.entries.firstOrNull { it in roles }
    }

    /**
     * Selections in [forceSelections] that can attach to [unit] for [role], evaluated per
     * candidate so each pairing's own conditions apply. The unit itself never qualifies.
     */
    fun eligibleAttachersForUnit(
        unit: SelectionVO,
        forceSelections: List<SelectionVO>,
        role: LeaderAttachments.AttachmentRole,
        resources: Resources
    ): List<SelectionVO> =
        forceSelections.filter { candidate ->
            candidate.id != unit.id && canAttach(candidate, unit, role, resources)
        }

    /**
     * True when the catalogue declares [character] able to attach to [unit] for [role].
     * Unresolvable catalogue data answers false.
     */
    fun canAttach(
        character: SelectionVO,
        unit: SelectionVO,
        role: LeaderAttachments.AttachmentRole,
        resources: Resources
    ): Boolean = associationFor(character, unit, role, resources) != null

    /**
     * The attachment association on [character] for [role] that admits [unit], or null when
     * none admits the pairing.
     */
    fun associationFor(
        character: SelectionVO,
        unit: SelectionVO,
        role: LeaderAttachments.AttachmentRole,
        resources: Resources
    ): AssociationVO? {
        val entry = catalogueEntry(character, resources) ?: return null
        // Several associations may share the role. The first one that admits the unit wins, with
        // direct ones tried before shared ones.
        return attachmentAssociations(entry, resources)
            .filter { roleOf(it) == role }
            .firstOrNull { admits(it, unit, owner = character) }
    }

    /**
     * Whether an association's conditions hold for one concrete unit. Conditions AND together
     * and every condition group must hold. Conditions that cannot be evaluated (unparsable
     * values, unknown types) answer true.
     */
    fun admits(association: AssociationVO, unit: SelectionVO, owner: SelectionVO? = null): Boolean {
        val conditions = association.conditions.orEmpty()
        val groups = association.conditionGroups.orEmpty()
        if (conditions.isEmpty() && groups.isEmpty()) return true
        return conditions.all { evaluate(it, unit, owner) } &&
            groups.all { evaluateGroup(it, unit, owner) }
    }

    private fun evaluateGroup(group: ConditionGroupVO, unit: SelectionVO, owner: SelectionVO?): Boolean {
        val results = (group.conditions.orEmpty().map { evaluate(it, unit, owner) } +
            group.conditionGroups.orEmpty().map { evaluateGroup(it, unit, owner) })
        // An empty group holds even when its type is "or", where `any` alone would give false.
        if (results.isEmpty()) return true
        // Every type other than "or", including unknown ones, ANDs its results.
        return if (group.type.equals("or", ignoreCase = true)) results.any { it }
        else results.all { it }
    }

    private fun evaluate(condition: ConditionVO, unit: SelectionVO, owner: SelectionVO?): Boolean {
        // Only the last `::` segment is kept. `idMatches` then compares it against every segment
        // of the unit's ids.
        val childId = condition.childId.substringAfterLast("::")
        // Instance checks return here, so they ignore `value` and `queryFromSelf`.
        when (condition.type.lowercase()) {
            "instanceof" -> return isInstanceOf(unit, childId)
            "notinstanceof" -> return !isInstanceOf(unit, childId)
        }
        // Counts run against the attaching character when the condition queries from self,
        // otherwise against the unit.
        val scoped = condition.queryFromSelf.equals("true", ignoreCase = true)
        val scope = if (scoped) owner else unit
        val includeChildren = condition.includeChildSelections.equals("true", ignoreCase = true)
        // A self-scoped condition with no owner counts 0.
        val count = scope?.let { countMatching(it, childId, includeChildren) } ?: 0
        // An unparsable threshold admits the pairing, whatever the count.
        val threshold = condition.value.trim().toDoubleOrNull() ?: return true
        // The integer count is compared against a double, so "equalto" with a value of 2.5 never
        // holds.
        return when (condition.type.lowercase()) {
            "atleast", "greaterthanorequalto" -> count >= threshold
            "greaterthan" -> count > threshold
            "equalto" -> count.toDouble() == threshold
            "notequalto" -> count.toDouble() != threshold
            "atmost", "lessthanorequalto" -> count <= threshold
            "lessthan" -> count < threshold
            else -> true // other condition types: admit
        }
    }

    private fun isInstanceOf(unit: SelectionVO, childId: String): Boolean {
        // Without this guard, an empty id would match the empty segment of ids such as "::x".
        if (childId.isEmpty()) return false
        if (entryMatches(unit, childId)) return true
        // Otherwise match against the unit's category entries.
        return unit.categories?.any { idMatches(it.entryId, childId) } == true
    }

    private fun entryMatches(selection: SelectionVO, childId: String): Boolean {
        // The entry id is tried first. `isInstanceOf` falls back to categories only after both the
        // entry id and the group id fail.
        if (idMatches(selection.entryId, childId)) return true
        // Fall back to the entry group id.
        val group = selection.entryGroupId
        return group != null && idMatches(group, childId)
    }

    /** True when any `::`-separated segment of [namespaced] equals [childId]. */
    private fun idMatches(namespaced: String, childId: String): Boolean =
        namespaced.split("::").any { it == childId }

    private fun countMatching(unit: SelectionVO, childId: String, includeChildren: Boolean): Int =
        countMatchingAt(childId, includeChildren, unit, depth = 0)

    private fun countMatchingAt(childId: String, includeChildren: Boolean, selection: SelectionVO, depth: Int): Int {
        // The id "any" matches every selection at any depth.
        val selected = childId.equals("any", ignoreCase = true) || entryMatches(selection, childId)
        // The root selection never counts itself, only its descendants. A matching child adds its
        // parsed `number`, or 1 when that is missing or not an integer, so children numbered "3"
        // and null add 4.
        var total = if (selected && depth > 0) selection.number?.toIntOrNull() ?: 1 else 0
        // Direct children are always visited. Deeper levels are visited only when
        // `includeChildren` is set, so by default grandchildren never count.
        if (depth == 0 || includeChildren) {
            selection.selections?.forEach { total += countMatchingAt(childId, includeChildren, it, depth + 1) }
        }
        return total
    }
}
