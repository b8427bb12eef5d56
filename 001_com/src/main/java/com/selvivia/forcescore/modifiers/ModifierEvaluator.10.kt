package com.selvivia.forcescore.modifiers

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.RosterEditingResources

/**
 * Holds the two evaluation contexts. RosterContext always requires a roster; its ancestor list
 * defaults to empty and its self selection to null. CatalogueContext can be built with no roster
 * or force.
 */
object ModifierEvaluator {

    /**
     * Context for evaluating modifiers against a selection inside a roster.
     */
    data class RosterContext(
        val roster: RosterVO,
        val force: ForceVO?,
        val parentSelection: SelectionVO?,
        val resources: RosterEditingResources,
        /** Ancestor selections of the evaluated entity. */
        val ancestorSelections: List<SelectionVO> = emptyList(),
        /** The selection whose modifiers are being evaluated, if any. */
        val selfSelection: SelectionVO? = null
    )

    /**
     * Context for evaluating modifiers against a catalogue entry.
     */
    data class CatalogueContext(
        val roster: RosterVO? = null,
        val force: ForceVO? = null,
        val resources: RosterEditingResources,
        /** Category ids of the catalogue entry itself. */
        val entryCategoryIds: Set<String> = emptySet()
    )

}
