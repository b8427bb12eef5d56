package com.selvivia.forcescore.validation

import com.selvivia.bsparse.vo.ConstraintVO
import com.selvivia.bsparse.vo.EntryLinkVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.ModifierVO
import com.selvivia.bsparse.vo.RepeatVO
import com.selvivia.bsparse.vo.SelectionEntryGroupVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.modifiers.ModifierEvaluator

/**
 * ConstraintResolver - Service for resolving constraint values
 *
 * Resolves constraint values by applying modifiers to base constraint values:
 * 1. Start with base constraint value
 * 2. Apply 'set' modifiers (in order)
 * 3. Apply 'add'/'increment'/'decrement' modifiers (cumulative)
 * 4. Apply 'multiply' modifiers
 * 5. Return final resolved value
 */
class ConstraintResolver(
    private val resources: RosterEditingResources
) {

    private val modifierEvaluator = ModifierEvaluator()

    /**
     * Resolves a constraint value by applying all applicable modifiers
     *
     * @param constraint The constraint to resolve
     * @param selectionEntry The selection entry containing the constraint
     * @param parentSelection The parent selection (needed for scope checking)
     * @param force The force (needed for roster-scoped modifiers)
     * @param roster The roster (needed for roster-scoped modifiers)
     * @param ancestorSelections Selections above parentSelection in the tree
     * @param additionalModifiers Optional list of additional modifiers to consider
     * @param selfSelection The selection of the entry itself, if any
     * @return The resolved constraint value after applying all modifiers
     */
    fun resolveConstraintValue(
        constraint: ConstraintVO,
        selectionEntry: SelectionEntryVO,
        parentSelection: SelectionVO?,
        force: ForceVO?,
        roster: RosterVO?,
        ancestorSelections: List<SelectionVO> = emptyList(),
        additionalModifiers: List<ModifierVO>? = null,
        selfSelection: SelectionVO? = null
    ): Int {
        // A value that does not parse as a number becomes 0.0, so the constraint resolves to 0.
        val baseValue = constraint.value.toDoubleOrNull() ?: 0.0

        // Collect modifiers that target this constraint
        val entryModifiers = selectionEntry.modifiers?.filter { it.field == constraint.id } ?: emptyList()
        val extraModifiers = additionalModifiers?.filter { it.field == constraint.id } ?: emptyList()

        // Without a roster no modifier is applied, not even the entry's own, because conditions
        // need a roster context.
        if (roster == null) {
            return baseValue.toInt()
        }

        val context = ModifierEvaluator.RosterContext(
            roster = roster,
            force = force,
            parentSelection = parentSelection,
            resources = resources,
            ancestorSelections = ancestorSelections,
            selfSelection = selfSelection
        )

        // Pull modifiers targeting this constraint from modifierGroups that should apply.
        // Also remember each group modifier's repeats so the apply pass can multiply.
        val groupRepeats = HashMap<ModifierVO, List<RepeatVO>>()
        val groupModifiers = selectionEntry.modifierGroups
            ?.filter { group -> modifierEvaluator.shouldApplyModifierGroup(group, context) }
            ?.flatMap { group ->
                val mods = group.modifiers?.filter { it.field == constraint.id } ?: emptyList()
                // Repeats are recorded only for groups that have them. Any modifier not in the map
                // falls back to 1x in timesFor. If the same modifier key turns up in two groups,
                // the later group's repeats replace the earlier ones.
                group.repeats?.takeIf { it.isNotEmpty() }?.let { reps ->
                    mods.forEach { groupRepeats[it] = reps }
                }
                mods
            } ?: emptyList()

        // This order carries into each step, because the filters keep list order. Entry modifiers
        // act before link modifiers, and link modifiers before group modifiers, which matters for
        // competing sets.
        val applicableModifiers = entryModifiers + extraModifiers + groupModifiers
        return applyModifiers(constraint, baseValue, applicableModifiers, context, groupRepeats)
    }

    /**
     * Resolves a constraint value for a selectionEntryGroup. Applies the modifiers targeting
     * the constraint that sit on the group or on the given [link], plus those from the
     * group's and the link's modifierGroups that should apply. Returns the base value when
     * nothing targets the constraint or no roster is given.
     *
     * @param link The entryLink, or null if there is none.
     * @param ownerSelection The group's own selection (used as the condition context).
     */
    fun resolveGroupConstraintValue(
        constraint: ConstraintVO,
        group: SelectionEntryGroupVO,
        link: EntryLinkVO?,
        ownerSelection: SelectionVO?,
        force: ForceVO?,
        roster: RosterVO?
    ): Int {
        val baseValue = constraint.value.toDoubleOrNull() ?: 0.0

        // Modifiers sitting directly on the group or the entryLink that target this constraint.
        val flatModifiers = (group.modifiers.orEmpty() + (link?.modifiers.orEmpty()))
            .filter { it.field == constraint.id }

        // ModifierGroups of the group and the link; their modifiers only count when the group applies.
        val gatedGroups = group.modifierGroups.orEmpty() + link?.modifierGroups.orEmpty()

        // Whether any modifierGroup holds a modifier targeting this constraint.
        val mayGate = gatedGroups.any { g -> g.modifiers?.any { it.field == constraint.id } == true }

        // The cheap checks run first, so a constraint with no targeting modifiers never builds a
        // context or evaluates group conditions.
        if (flatModifiers.isEmpty() && !mayGate) return baseValue.toInt()
        if (roster == null) return baseValue.toInt()

        // The owner selection serves as both parent and self, and there are no ancestor
        // selections.
        val context = ModifierEvaluator.RosterContext(
            roster = roster,
            force = force,
            parentSelection = ownerSelection,
            resources = resources,
            selfSelection = ownerSelection
        )

        // Pull modifiers targeting this constraint from modifierGroups that should apply,
        // remembering each group's repeats for the apply pass.
        val groupRepeats = HashMap<ModifierVO, List<RepeatVO>>()
        val gatedModifiers = gatedGroups
            .filter { g -> modifierEvaluator.shouldApplyModifierGroup(g, context) }
            .flatMap { g ->
                val mods = g.modifiers?.filter { it.field == constraint.id } ?: emptyList()
                g.repeats?.takeIf { it.isNotEmpty() }?.let { reps ->
                    mods.forEach { groupRepeats[it] = reps }
                }
                mods
            }

        // Flat modifiers come before gated ones, so a gated set overrides a flat set.
        val applicableModifiers = flatModifiers + gatedModifiers
        return applyModifiers(constraint, baseValue, applicableModifiers, context, groupRepeats)
    }

    /**
     * Resolves the value of an arbitrary constraint by applying any modifiers in
     * [modifiers] that target it.
     *
     * Note: modifierGroups are not evaluated here; only the given flat modifiers apply.
     */
    fun resolveConstraintValue(
        constraint: ConstraintVO,
        modifiers: List<ModifierVO>?,
        force: ForceVO?,
        roster: RosterVO?
    ): Int {
        val baseValue = constraint.value.toDoubleOrNull() ?: 0.0
        val applicableModifiers = modifiers?.filter { it.field == constraint.id } ?: emptyList()
        // Only the given flat modifiers are checked. ModifierGroups are never consulted on this
        // path.
        if (applicableModifiers.isEmpty()) return baseValue.toInt()
        if (roster == null) return baseValue.toInt()

        // This context carries neither a parent selection nor a self selection.
        val context = ModifierEvaluator.RosterContext(
            roster = roster,
            force = force,
            parentSelection = null,
            resources = resources
        )
        return applyModifiers(constraint, baseValue, applicableModifiers, context)
    }

    /**
     * Applies the modifiers targeting [constraint] (in set → add → multiply order) and returns
     * the integer result. Shared by the resolver entry points.
     */
    private fun applyModifiers(
        constraint: ConstraintVO,
        baseValue: Double,
        applicableModifiers: List<ModifierVO>,
        context: ModifierEvaluator.RosterContext,
        groupRepeats: Map<ModifierVO, List<RepeatVO>> = emptyMap()
    ): Int {
        if (applicableModifiers.isEmpty()) {
            // No modifiers affecting this constraint
            return baseValue.toInt()
        }

        var currentValue = baseValue
        ForcesLog.d("  [ConstraintResolver] Resolving constraint: id=${constraint.id}, type=${constraint.type}, baseValue=$baseValue")
        ForcesLog.d("  [ConstraintResolver] Found ${applicableModifiers.size} modifiers targeting this constraint")

        // Step 1: Apply 'set' modifiers
        // A set is applied once, and only if its repeat multiplier is above zero.
        val setModifiers = applicableModifiers.filter { it.type == "set" }
        // A set runs at most once, even when its repeat multiplier is above one, and is skipped
        // when the multiplier is zero. Sets run in list order, so a later set overrides an earlier
        // one.
        setModifiers.forEach { modifier ->
            if (modifierEvaluator.shouldApplyModifier(modifier, context) &&
                timesFor(groupRepeats, context, modifier) > 0) {
                val newValue = modifierEvaluator.applyModifierToValue(
                    modifier,
                    currentValue.toString(),
                    context
                )
                // If the evaluator returns text that does not parse, the previous value is kept.
                currentValue = newValue.toDoubleOrNull() ?: currentValue
                ForcesLog.d("  [ConstraintResolver] Applied SET modifier: $currentValue")
            }
        }

        // Step 2: Apply 'add'/'increment'/'decrement' modifiers
        val addModifiers = applicableModifiers.filter {
            // Decrement shares the add step, so it runs after every set and before every multiply.
            it.type in listOf("add", "increment", "decrement")
        }
        addModifiers.forEach { modifier ->
            if (modifierEvaluator.shouldApplyModifier(modifier, context)) {
                val times = timesFor(groupRepeats, context, modifier)
                // The modifier is applied once per repeat, and not at all when times is zero or
                // negative. For example, base 2 with an add of 1 and a multiplier of 3 gives 3, 4,
                // 5, ending at 5.
                repeat(times) {
                    val newValue = modifierEvaluator.applyModifierToValue(
                        modifier,
                        currentValue.toString(),
                        context
                    )
                    currentValue = newValue.toDoubleOrNull() ?: currentValue
                }
                ForcesLog.d("  [ConstraintResolver] Applied ${modifier.type.uppercase()} modifier: $currentValue")
            }
        }

        // Step 3: Apply 'multiply' modifiers
        val multiplyModifiers = applicableModifiers.filter { it.type == "multiply" }
        multiplyModifiers.forEach { modifier ->
            if (modifierEvaluator.shouldApplyModifier(modifier, context)) {
                val times = timesFor(groupRepeats, context, modifier)
                // Each repetition multiplies the running value again. For example, base 1 with a
                // multiply of 2 and a multiplier of 3 gives 2, 4, 8, ending at 8.
                repeat(times) {
                    val newValue = modifierEvaluator.applyModifierToValue(
                        modifier,
                        currentValue.toString(),
                        context
                    )
                    currentValue = newValue.toDoubleOrNull() ?: currentValue
                }
                ForcesLog.d("  [ConstraintResolver] Applied MULTIPLY modifier: $currentValue")
            }
        }

        // toInt truncates toward zero, so 2.9 becomes 2 and -1.5 becomes -1. Fractions are kept
        // only between steps.
        val finalValue = currentValue.toInt()
        ForcesLog.d("  [ConstraintResolver] Final resolved value: $finalValue (from base $baseValue)")
        return finalValue
    }

    /**
     * Resolves the constraint value only if it has been modified by selection-entry or link modifiers
     *
     * @param constraint The constraint to check
     * @param selectionEntry The selection entry containing the constraint (can be null)
     * @param link The entryLink, whose modifiers are also considered (can be null)
     * @param parentSelection The parent selection
     * @param force The force (needed for roster-scoped modifiers)
     * @param roster The roster (needed for roster-scoped modifiers)
     * @param ancestorSelections Selections above parentSelection in the tree
     * @param selfSelection The selection of the entry itself, if any
     * @return The resolved constraint value, or null if no modifiers apply
     */
    fun resolveConstraintValueIfModified(
        constraint: ConstraintVO,
        selectionEntry: SelectionEntryVO?,
        link: EntryLinkVO?,
        parentSelection: SelectionVO?,
        force: ForceVO?,
        roster: RosterVO?,
        ancestorSelections: List<SelectionVO> = emptyList(),
        selfSelection: SelectionVO? = null
    ): Int? {
        // Link modifiers that target this constraint's ID
        val linkModifiers = link?.modifiers?.filter { it.field == constraint.id } ?: emptyList()

        // Check if any selection-entry modifiers target this constraint's ID
        val entryModifiers = selectionEntry?.modifiers?.filter { it.field == constraint.id } ?: emptyList()

        // Only return resolved value if SE/link modifiers exist
        if (entryModifiers.isEmpty() && linkModifiers.isEmpty()) {
            // Null means no flat entry or link modifier targets the constraint. Modifiers found
            // only inside modifierGroups do not count here.
            return null
        }

        // Without a selectionEntry, return the constraint's base value.
        if (selectionEntry == null) {
            // With no selectionEntry the link modifiers are not applied. An unparseable value
            // gives null here, while the other paths return 0.
            return constraint.value.toDoubleOrNull()?.toInt()
        }

        return resolveConstraintValue(
            constraint = constraint,
            selectionEntry = selectionEntry,
            parentSelection = parentSelection,
            force = force,
            roster = roster,
            ancestorSelections = ancestorSelections,
            additionalModifiers = linkModifiers.takeIf { it.isNotEmpty() },
            selfSelection = selfSelection
        )
    }

    /**
     * Determines if a constraint is satisfied based on actual count and constraint value
     *
     * @param constraint The constraint to check
     * @param actualCount The actual count of selections/units
     * @param resolvedValue The resolved constraint value
     * @return true if constraint is satisfied, false otherwise
     */
    fun isConstraintSatisfied(
        constraint: ConstraintVO,
        actualCount: Int,
        resolvedValue: Int
    ): Boolean {
        // For max only, -1 means no limit. A min or exactly of -1 is compared literally. Any other
        // constraint type always counts as satisfied.
        return when (constraint.type) {
            "max" -> resolvedValue == -1 || actualCount <= resolvedValue
            "min" -> actualCount >= resolvedValue
            "exactly" -> actualCount == resolvedValue
            else -> true
        }
    }

    /** Resolved `<repeat>` multiplier for [modifier], defaulting to 1x when no repeat targets it. */
    private fun timesFor(
        groupRepeats: Map<ModifierVO, List<RepeatVO>>,
        context: ModifierEvaluator.RosterContext,
        modifier: ModifierVO
    ): Int =
        groupRepeats[modifier]?.let { modifierEvaluator.repeatMultiplier(it, context).toInt() } ?: 1
}
