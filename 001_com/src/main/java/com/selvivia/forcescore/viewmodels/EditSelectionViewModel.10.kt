package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.validation.SelectionValidator
import com.selvivia.forcescore.validation.ValidationError
import com.rickclephas.kmp.observableviewmodel.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

open class EditSelectionViewModel : ViewModel() {

    private val resources = RosterEditingResources.getInstance()

    private val _state = MutableStateFlow(EditSelectionState())
    val state: StateFlow<EditSelectionState> = _state
    private var selection: SelectionVO = resources.selection

    /**
     * The roster reference is read once, when the view model is built.
     */
    private val rosterContext: RosterVO? = resources.currentRoster

    private val groupExtractor = SelectionGroupExtractor(rosterContext?.resourceContext)

    // Rebuilds the groups (and their nested groups) with every option priced by its modifiers
    private fun withModifierPrices(groups: List<SelectionGroup>): List<SelectionGroup> {
        return groups.map { group ->
            group.copy(
                options = group.options.map { option ->
                    val priced = withModifierPrice(option)
                    // Options without nested groups are returned as priced; those with them get
                    // their nested groups priced too.
                    priced.nestedGroups?.let { priced.copy(nestedGroups = withModifierPrices(it)) } ?: priced
                },
                nestedGroups = withModifierPrices(group.nestedGroups)
            )
        }
    }

    // Marks model-group containers that can offer one more model group
    private fun withModelGroupSplitOffers(groups: List<SelectionGroup>): List<SelectionGroup> {
        return groups.map { group ->
            group.copy(
                nestedGroups = if (group.nestedGroups.isEmpty()) group.nestedGroups
                else withModelGroupSplitOffers(group.nestedGroups),
                canAddModelGroup = group.isModelGroupContainer && canOfferAnotherModelGroup(group)
            )
        }
    }

    private fun canOfferAnotherModelGroup(group: SelectionGroup): Boolean {
        if (group.modelGroupEntryId == null) return false

        // Some row must hold a weapon picker with more than one real choice
        val hasWeaponChoice = {
            group.modelGroupSelections.any { row ->
                row.selectableWeapons.any { picker ->
                    picker.options.count { it.selectionEntry != null } > 1
                }
            }
        }

        // A fixed-count split never changes the total, so a new group can only be carved out of a
        // row that still holds more than one model.
        if (group.isFixedCountSplit) {
            return group.modelGroupSelections.any { it.count > 1 } && hasWeaponChoice()
        }

        // Without a cap there is no room to check, so no offer is made. Example: cap 10, 8 models
        // already placed, group min 3 gives 8 + 3 = 11 > 10, so no offer.
        val cap = group.maxCount ?: return false
        val models = group.modelGroupSelections.sumOf { it.count }
        // A missing or zero group minimum still counts as one model, since a new group holds at
        // least one.
        val smallestGroup = maxOf(1, group.modelGroupMin ?: 1)
        if (models + smallestGroup > cap) return false
        // The weapon scan runs last, only after the cheaper count checks pass.
        return hasWeaponChoice()
    }

    private fun computeValidationIssues(): List<ValidationError> {
        // Any exception during validation yields no issues instead of failing the screen; the
        // message is only logged.
        return try {
            val force = findContainingForce()
            val result = SelectionValidator(resources).validate(
                selection,
                null,
                force,
                rosterContext
            )
            result.allIssues
        } catch (e: Exception) {
            ForcesLog.d("[EditSelectionViewModel] validation failed: ${e.message}")
            emptyList()
        }
    }

    private fun detectSelectionGroups(): Pair<List<SelectionGroup>, List<SelectionOption>> {
        // The extractor gets this class's own control-type rules, so groups and single options are
        // classified the same way.
        return groupExtractor.detectSelectionGroups(
            selection,
            _state.value.selectionEntry,
            state.value.availableOptions,
            rosterContext,
            findContainingForce(),
            ::getControlType
        )
    }

    // A model belongs to a composition pool when its entry group holds at least two model
    // entries, counted directly or through selectionEntry links to shared entries.
    private fun isInModelPool(option: SelectionOption): Boolean {
        val group = option.selectionEntryGroup ?: return false
        var modelEntries = 0
        // Links whose target is not among the shared entries are not counted. Example: one direct
        // model entry plus one linked shared model gives 2, a pool.
        group.selectionEntries?.forEach { if (it.type == "model") modelEntries++ }
        group.entryLinks?.filter { it.type == "selectionEntry" }?.forEach { link ->
            val target = resources.sharedSelectionEntries[link.targetId]
            if (target?.type == "model") modelEntries++
        }
        return modelEntries >= 2
    }

    fun getControlType(option: SelectionOption): SelectionControlType {
        ForcesLog.d("\n[getControlType] Checking control type for option: '${option.name}'")
        ForcesLog.d("  entryType: ${option.selectionEntry?.type}")
        ForcesLog.d("  isRequired: ${option.isRequired}")
        ForcesLog.d("  collective: ${option.selectionEntry?.collective}")

        // Check for collective model entries (e.g., crew, warriors)
        // These should always be counters for variable model sizes
        if (option.selectionEntry?.collective == "true" && option.selectionEntry?.type == "model") {
            ForcesLog.d("  → COUNTER (collective model)")
            return SelectionControlType.COUNTER
        }

        // Fixed-count model: a required model entry whose min equals max can't be
        // counted or toggled, so it is shown read-only with its committed amount.
        if (option.selectionEntry?.type == "model" && option.isRequired) {
            // This runs before the pool rule, so a fixed-count model inside a pool stays
            // read-only.
            val min = getMinSelections(option)
            val max = getMaxSelections(option)
            // min > 0 keeps a 0..0 entry out of this rule.
            if (min > 0 && min == max) {
                ForcesLog.d("  → READONLY (fixed-count model: min=$min, max=$max)")
                return SelectionControlType.READONLY
            }
        }

        // Composition-pool model: a model whose entry group holds several models is
        // always a counter, even when it is single-valued.
        if (option.selectionEntry?.type == "model" && isInModelPool(option)) {
            ForcesLog.d("  → COUNTER (model in a composition pool)")
            return SelectionControlType.COUNTER
        }

        // Required upgrade choices ("Include one of:")
        if (option.selectionEntry?.type == "upgrade" && option.isRequired) {
            // Required upgrades always return here, so they never reach the max-count or group
            // rules. Example: min 1, max 3 is a counter; min 1, max 1 is read-only.
            val min = getMinSelections(option)
            val max = getMaxSelections(option)

            ForcesLog.d("═══════════════════════════════════════════════════════════")
            ForcesLog.d("getControlType: Required upgrade check for '${option.name}'")
            ForcesLog.d("  type: ${option.selectionEntry.type}")
            ForcesLog.d("  isRequired: ${option.isRequired}")
            ForcesLog.d("  minSelections: $min")
            ForcesLog.d("  maxSelections: $max")
            ForcesLog.d("  min < max: ${max > min}")

            // If max > min, this is a required choice with multiple options → COUNTER
            // Otherwise, this is an exact requirement → READONLY
            if (max > min) {
                ForcesLog.d("  → Returning COUNTER (can vary)")
                ForcesLog.d("═══════════════════════════════════════════════════════════")
                return SelectionControlType.COUNTER
            }
            ForcesLog.d("  → Returning READONLY (exact requirement)")
            ForcesLog.d("═══════════════════════════════════════════════════════════")
            return SelectionControlType.READONLY
        }

        // Variable-count selections: anything that allows more than one is a counter
        val maxSelections = getMaxSelections(option)
        ForcesLog.d("  Checking variable-count logic: maxSelections=$maxSelections")
        // Only options that did not match any earlier rule reach this check.
        if (maxSelections > 1) {
            ForcesLog.d("  → COUNTER (maxSelections > 1)")
            return SelectionControlType.COUNTER
        }
        ForcesLog.d("  Variable-count check failed (maxSelections <= 1), continuing...")

        // Group-based control types
        val finalControlType = when {
            // At this point max is at most 1, so a required option is a single fixed pick.
            option.isRequired -> SelectionControlType.READONLY
            isInMutuallyExclusiveGroup(option) -> SelectionControlType.RADIO
            else -> SelectionControlType.CHECKBOX
        }
        ForcesLog.d("  → Final control type: $finalControlType")
        return finalControlType
    }

}
