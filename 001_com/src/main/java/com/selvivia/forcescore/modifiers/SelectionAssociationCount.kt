package com.selvivia.forcescore.modifiers

import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO

/**
 * Counts the partners that are currently in association with a subject selection.
 *
 * The partner graph is rebuilt from the roster at evaluation time and is read from
 * these sources:
 *  - [SelectionVO.attached] — the selection the subject is attached to.
 *  - [SelectionVO.associations] — outgoing associations of the subject.
 *  - [SelectionVO.incomingAssociations] — incoming associations (their source is the partner).
 *  - Every other selection in the roster whose attachment or outgoing associations point at
 *    the subject.
 */
object SelectionAssociationCount {

    /**
     * Returns how many partners matching [childId] the [subject] currently has in
     * association, evaluated against [roster].
     *
     * @param subject the selection the modifier is acting on
     * @param childId `"any"` to count every partner, otherwise an ID matched through
     * [LocalConditionGroupSelections.selectionMatchesId]
     * @param roster the roster being evaluated
     */
    fun count(
        subject: SelectionVO,
        childId: String,
        roster: RosterVO?,
    ): Int {
        val unusedSelections = LocalConditionGroupSelections.inRoster(roster, true, true)
        val partnerIds = partnerIds(subject, unusedSelections)

        // "any" returns the raw set size, so partner IDs with no matching selection in the roster
        // still count here, unlike the filtered branch below.
        if (childId == "any") return partnerIds.size

        // When IDs repeat, associateBy keeps the last selection, so only that one is tested
        // against childId.
        val idMap = unusedSelections.associateBy { it.id }
        return partnerIds.count { id ->
            idMap[id]?.let { partner ->
                LocalConditionGroupSelections.selectionMatchesId(partner, childId)
            } ?: false
        }
    }

    /**
     * Returns the [SelectionVO] objects of the current partners that the [subject]
     * has in association, evaluated against [roster]. Empty when there are none.
     * Partner IDs not found in the roster are skipped.
     */
    fun partners(
        subject: SelectionVO,
        roster: RosterVO?,
    ): List<SelectionVO> {
        val all = LocalConditionGroupSelections.inRoster(roster, true, true)
        val idMap = all.associateBy { it.id }
        return partnerIds(subject, all)
            .mapNotNull { idMap[it] }
    }

    /** The set of currently-associated partner IDs (excluding the subject itself). */
    private fun partnerIds(subject: SelectionVO, everySelection: List<SelectionVO>): Set<String> {
        // A set, so a partner linked several ways (for example attached and also associated) is
        // counted once.
        val partners = mutableSetOf<String>()

        // Blank IDs are skipped so an empty attachment or link target never becomes a partner.
        subject.attached?.takeIf { it.isNotBlank() }?.let { partners.add(it) }

        subject.associations?.forEach { assoc ->
            if (assoc.to.isNotBlank()) partners.add(assoc.to)
        }

        subject.incomingAssociations?.forEach { incoming ->
            if (incoming.from.isNotBlank()) partners.add(incoming.from)
        }

        // Also pick up every other selection whose attachment or outgoing
        // associations point at this subject.
        everySelection.forEach { other ->
            if (other === subject) return@forEach
            val links = other.attached == subject.id ||
                other.associations?.any { it.to == subject.id } == true
            if (links) partners.add(other.id)
        }

        // Removing the subject's own ID last keeps a self-attachment, a self-association, or
        // another selection sharing the subject's ID from counting as a partner.
        partners.remove(subject.id)
        return partners
    }
}
