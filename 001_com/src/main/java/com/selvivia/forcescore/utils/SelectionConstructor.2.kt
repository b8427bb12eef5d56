package com.selvivia.forcescore.utils

import com.selvivia.bsparse.vo.ConstraintVO
import com.selvivia.bsparse.vo.ForceEntryVO
import com.selvivia.bsparse.vo.SelectionEntryGroupVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO

object SelectionConstructor {

    /**
     * The pooled pick count to seed a model entry's selection with, treating the entry as the
     * group's default, or null when the entry is not a model or the count is not above 1.
     */
    private fun pooledDefaultNumber(
        group: SelectionEntryGroupVO,
        entry: SelectionEntryVO,
        forceEntry: ForceEntryVO,
        forceSelections: List<SelectionVO>
    ): Int? {
        if (entry.type != "model") return null
        // Passing true grants the group slack even when this entry is not the resolved default.
        val n = pooledModelCount(group, entry, forceEntry, forceSelections, true)
        // pooledModelCount never returns below 1, so a count of 1 carries no pooled amount and
        // becomes null.
        return if (n > 1) n else null
    }

    /**
     * The effective pick count available to [selectionEntry] inside [group].
     *
     * The entry's own minimum constraints give a base count. Only the group's default entry
     * (or the group's sole absorbing model) also takes on the group's auto-added pool size,
     * less the minimum already covered by the group's mandatory members. The entry's own
     * selections maximum caps the result, and the result is never below 1.
     */
    private fun pooledModelCount(
        group: SelectionEntryGroupVO,
        selectionEntry: SelectionEntryVO,
        forceEntry: ForceEntryVO,
        forceSelections: List<SelectionVO>?,
        isGroupDefault: Boolean = false
    ): Int {
        val entryMin = selectionEntry.constraints?.filterIsInstance<ConstraintVO>()
            ?.filter { hasMinimumConstraint(it, group.id, selectionEntry, forceEntry, forceSelections) }
            ?.maxOfOrNull { resolveEffectiveConstraintValue(it, selectionEntry, forceEntry, forceSelections) }
            ?: 0
        // Only the group's default (or its sole absorbing model) gets the group pool slack;
        // an ordinary sibling never does.
        val absorbsSlack = isGroupDefault ||
            selectionEntry.id == resolvedDefaultId(group) ||
            soleAbsorbingModel(group)?.id == selectionEntry.id
        // groupMin can go negative when mandatory members cover more than the pool. The max with
        // entryMin and the floor of 1 absorb that.
        val groupMin = if (!absorbsSlack) 0 else {
            // Take the largest auto-added group constraint value rather than the first one.
            val rawPool = group.constraints?.filterIsInstance<ConstraintVO>()
                ?.filter { shouldAutoAdd(it, group.id) }
                ?.mapNotNull { it.value.toDoubleOrNull()?.toInt() }
                ?.maxOrNull() ?: 0
            // Subtract the minimum already covered by the group's mandatory members.
            rawPool - mandatoryMembersMin(group, selectionEntry.id)
        }
        // The entry's own non-negative selections maximum caps the shown count.
        val entryMax = selectionEntry.constraints?.filterIsInstance<ConstraintVO>()
            ?.filter { it.type == "max" && it.field == "selections" }
            ?.mapNotNull { it.value.toDoubleOrNull()?.toInt() }
            ?.filter { it >= 0 }
            ?.minOrNull()
        // A model drawn from this pool always counts at least 1.
        val capped = kotlin.math.max(entryMin, groupMin)
        // The cap is applied after the larger of the two minimums is taken. For example, entryMin
        // 2, groupMin 5 and entryMax 3 give 3. An entryMax of 0 caps to 0, which the next line
        // lifts to 1.
        val base = if (entryMax != null && capped > entryMax) entryMax else capped
        return kotlin.math.max(base, 1)
    }
}
