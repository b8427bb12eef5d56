package com.selvivia.forcescore.utils

import androidx.compose.runtime.internal.StabilityInferred
import com.selvivia.bsparse.vo.ConstraintVO
import com.selvivia.bsparse.vo.EntryLinkVO
import com.selvivia.bsparse.vo.ForceEntryVO
import com.selvivia.bsparse.vo.SelectionEntryGroupVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO

@StabilityInferred(parameters = 1)
object SelectionConstructor {

    /**
     * Sums the mandatory minimums of this group's selection entries and
     * entry links, as counted by the four-argument [mandatoryMembersMin].
     *
     * [except] names one entry or link id that is left out of the sum.
     */
    private fun mandatoryMembersMin(
        group: SelectionEntryGroupVO,
        except: String
    ): Int {
        // A missing entry or link list adds nothing to the sum.
        var result =
            (group.selectionEntries?.filterIsInstance<SelectionEntryVO>() ?: emptyList())
                .filter { it.id != except }
                .sumOf { mandatoryMembersMin(
                    group,
                    it.constraints?.mapNotNull { cons -> cons as? ConstraintVO } ?: emptyList(),
                    it.defaultAmount,
                    it.hidden
                ) }
        result +=
            (group.entryLinks?.filterIsInstance<EntryLinkVO>() ?: emptyList())
                .filter { it.id != except }
                .sumOf { mandatoryMembersMin(
                    group,
                    it.constraints?.mapNotNull { cons -> cons as? ConstraintVO } ?: emptyList(),
                    it.defaultAmount,
                    it.hidden
                ) }

        return result
    }

    /**
     * Resolves the group's highest "min selections" constraint value, applying
     * the set/add/increment/decrement modifiers of [links] and of the group
     * that target it, have no repeats and whose conditions hold. Never below zero;
     * 0 when the group has no such constraint.
     */
    private fun resolvedGroupMinCount(
        group: SelectionEntryGroupVO,
        links: EntryLinkVO?,
        mainModel: ForceEntryVO,
        allModels: List<SelectionVO>
    ): Int {
        // An unparsable value ranks and counts as 0.
        val minimum = group.constraints
            ?.mapNotNull { it as? ConstraintVO }
            ?.filter { it.type == "min" && it.field == "selections" }
            ?.maxByOrNull { it.value?.toDoubleOrNull() ?: 0.0 }
            ?: return 0
        var result = minimum.value?.toDoubleOrNull() ?: 0.0
        // Link modifiers come before the group's own, so a group "set" overrides a link "set".
        val modifiers = ((links?.modifiers ?: emptyList()) + (group.modifiers ?: emptyList()))
            .filter { it.field == minimum.id && it.repeats.isNullOrEmpty() }
            .filter { mod ->
                ConditionEvaluator.shouldApplyModifier(
                    mod,
                    mainModel,
                    allModels
                )
            }
        // The order is fixed no matter how the list is ordered: the last "set" wins, then every
        // add or increment, then every decrement. For example, min 2, set 3, increment 1,
        // decrement 5 gives 3 + 1 − 5 = −1, which is clamped to 0.
        modifiers.lastOrNull { it.type == "set" }?.let {
            result = it.value?.toDoubleOrNull() ?: result
        }
        modifiers.filter { it.type == "add" || it.type == "increment" }
            .forEach { result += it.value?.toDoubleOrNull() ?: 0.0 }
        modifiers.filter { it.type == "decrement" }
            .forEach { result -= it.value?.toDoubleOrNull() ?: 0.0 }
        // toInt truncates, so 1.9 becomes 1 before the clamp.
        return result.toInt().coerceAtLeast(0)
    }

    /**
     * Returns the only model entry of the group that carries its own positive
     * "min selections" constraint, or null. Applies only to groups without a
     * default selection entry whose largest minimum is above one and equals
     * their smallest maximum.
     */
    private fun soleAbsorbingModel(group: SelectionEntryGroupVO): SelectionEntryVO? {
        if (group.defaultSelectionEntryId != null) {
            return null
        }
        val groupConstraints = group.constraints?.filterIsInstance<ConstraintVO>()
        val poolSize = soleAbsorbingModel(groupConstraints, "min")?.maxOrNull() ?: return null
        if (poolSize <= 1) {
            return null
        }
        // Only a pool fixed at exactly one size qualifies, with the largest minimum equal to the
        // smallest maximum.
        if (soleAbsorbingModel(groupConstraints, "max")?.minOrNull() != poolSize) {
            return null
        }
        val models = group.selectionEntries?.filter { it.type == "model" } ?: return null
        // Returns null when no model or more than one model qualifies.
        return models.singleOrNull { entry ->
            entry.constraints
                ?.filterIsInstance<ConstraintVO>()
                ?.any {
                    // A fractional value such as "0.5" truncates to 0 and does not count as
                    // positive.
                    it.type == "min" && it.field == "selections" &&
                        (it.value?.toDoubleOrNull()?.toInt() ?: 0) > 0
                } == true
        }
    }
}
