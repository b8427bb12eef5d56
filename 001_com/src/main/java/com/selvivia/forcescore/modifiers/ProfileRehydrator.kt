/*
 * Rebuilds, in place, the profiles, rules and appended name text of every selection in a force
 * from the catalogue's shared selection entries. rehydrateForce first syncs root-entry categories,
 * then walks the selections depth-first with their ancestor chain and one shared
 * ModifierEvaluator. Each selection whose entry key matches a shared entry gets a visibility
 * context, which decides which gathered profiles and rules are kept and how their modifiers
 * resolve. A selection with no matching entry keeps its data, but its children are still visited.
 */
package com.selvivia.forcescore.modifiers

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.ModifierVO
import com.selvivia.bsparse.vo.RuleVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.utils.SelectionConstructor

/**
 * Rebuilds a force's entry-sourced info — profiles, rules and the unit name — from the
 * catalogue's shared selection entries.
 */
object ProfileRehydrator {

    /**
     * @param roster the roster the force belongs to. When omitted, a roster containing just
     *   [force] stands in.
     */
    @JvmOverloads
    fun rehydrateForce(force: ForceVO, resources: RosterEditingResources, roster: RosterVO? = null) {
        // The category sync gets the roster exactly as passed, which may be null.
        RootEntryCategorySync.syncForce(force, resources, roster)

        // A new RosterVO holding only this force is built here, so modifier contexts see no other
        // forces.
        val effectiveRoster = roster ?: RosterVO().also { it.forces = arrayListOf(force) }
        val evaluator = ModifierEvaluator()
        force.selections?.forEach { rehydrateRecursively(it, emptyList(), force, effectiveRoster, resources, evaluator) }
    }

    private fun rehydrateRecursively(
        selection: SelectionVO,
        ancestors: List<SelectionVO>,
        force: ForceVO,
        roster: RosterVO,
        resources: RosterEditingResources,
        evaluator: ModifierEvaluator,
    ) {
        // An entryId of "a::b::c" yields "c", and an id without "::" is used whole.
        val entryKey = selection.entryId.substringAfterLast("::")
        val entry = resources.sharedSelectionEntries[entryKey]
        if (entry != null) {
            val context = InfoVisibility.contextFor(selection, ancestors, force, roster, resources)
            // A null profiles list stays null and is not rebuilt.
            selection.profiles?.let { profiles ->
                // Gather the sources before clearing, since gathering reads the selection.
                val pool = SelectionConstructor.gatherSelectionProfileSources(selection, entry, resources)
                profiles.clear()
                pool.forEach {
                    if (!InfoVisibility.isHidden(it, context, evaluator)) {
                        // Link modifiers are applied to the result of copy(), not to the gathered
                        // profile object.
                        profiles.add(InfoVisibility.applyLinkModifiers(it.profile.copy(), it.link, context, evaluator))
                    }
                }
            }
            rehydrateRules(selection, SelectionConstructor.gatherSelectionRuleSources(selection, entry, resources), context, evaluator)
            rehydrateName(selection, entry, context, evaluator)
        }
        // A fresh list is built per level, so siblings never share a growing ancestor chain.
        val nested = ancestors + selection
        selection.selections?.forEach { rehydrateRecursively(it, nested, force, roster, resources, evaluator) }
    }

    /**
     * Replaces the rules offered by [sources] with their visible, resolved versions, keeping any
     * existing rule whose key none of the sources offers.
     */
    private fun rehydrateRules(
        selection: SelectionVO,
        sources: List<InfoVisibility.SourcedRule>,
        context: ModifierEvaluator.RosterContext,
        evaluator: ModifierEvaluator,
    ) {
        // Keys from both the catalogue rule and the sourced rule are collected, so an existing
        // rule matching either one is dropped rather than duplicated.
        val sharedKeys = sources.mapTo(HashSet()) { ruleKey(it.catalogueRule) } +
            sources.map { ruleKey(it.rule) }
        val catalogue = sources
            .filterNot { InfoVisibility.isHidden(it, context, evaluator) }
            .map { InfoVisibility.resolvedRule(it, context, evaluator) }
        val preserved = (selection.rules ?: emptyList()).filter { ruleKey(it) !in sharedKeys }
        val rebuilt = catalogue + preserved
        val current = selection.rules
        // An existing list is cleared and refilled so holders of that list see the new rules,
        // while a null list is only replaced when there is something to store.
        if (current != null) {
            current.clear()
            current.addAll(rebuilt)
        } else if (rebuilt.isNotEmpty()) {
            selection.rules = ArrayList(rebuilt)
        }
    }

    /**
     * A rule with an empty id is keyed by its name instead.
     */
    private fun ruleKey(rule: RuleVO): String = rule.id.ifEmpty { rule.name }

    /**
     * Applies the entry's name-append modifiers (direct ones and those of applicable modifier
     * groups), skipping any whose value the selection name already contains.
     */
    private fun rehydrateName(
        selection: SelectionVO,
        entry: SelectionEntryVO,
        context: ModifierEvaluator.RosterContext,
        evaluator: ModifierEvaluator,
    ) {
        // Group modifiers count only when their group applies, and each modifier is still checked
        // on its own below.
        val modifiers = nameAppends(entry.modifiers) +
            (entry.modifierGroups ?: emptyList())
                .filter { evaluator.shouldApplyModifierGroup(it, context) }
                .flatMap { nameAppends(it.modifiers) }

        for (modifier in modifiers) {
            // With name "Squad", value "w/ Banner" and an empty join this gives "Squad w/ Banner",
            // and a rerun finds the value already contained and skips it.
            if (modifier.value.isNotEmpty() &&
                !selection.name.contains(modifier.value) &&
                evaluator.shouldApplyModifier(modifier, context)
            ) {
                selection.name += modifier.join.ifEmpty { " " } + modifier.value
            }
        }
    }

    /**
     * Only name appends with a blank affects field are taken, so appends aimed elsewhere are
     * ignored.
     */
    private fun nameAppends(modifiers: List<ModifierVO>?): List<ModifierVO> =
        (modifiers ?: emptyList()).filter { it.field == "name" && it.type == "append" && it.affects.isBlank() }
}
