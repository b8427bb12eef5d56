package com.selvivia.forcescore.utils

import com.selvivia.bsparse.vo.ConstraintVO
import com.selvivia.bsparse.vo.ForceEntryVO
import com.selvivia.bsparse.vo.SelectionEntryGroupVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.EntryLinkVO
import com.selvivia.forcescore.helpers.ForcesLog
import androidx.compose.runtime.internal.StabilityInferred
import com.selvivia.bsparse.vo.ModifierGroupVO
import com.selvivia.bsparse.vo.ModifierVO
import com.selvivia.bsparse.vo.CategoryLinkVO
import com.selvivia.bsparse.vo.CategoryVO
import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.bsparse.vo.catalogues.CatalogueVO
import kotlin.math.max
import com.selvivia.bsparse.vo.CostVO
import com.selvivia.forcescore.modifiers.InfoVisibility
import com.selvivia.bsparse.vo.InfoGroupVO
import com.selvivia.bsparse.vo.InfoLinkVO
import com.selvivia.bsparse.vo.RuleVO
import com.selvivia.bsparse.vo.ConditionGroupVO
import com.selvivia.bsparse.vo.ConditionVO
import com.selvivia.forcescore.modifiers.CostRehydrator

/**
 * Set membership is exact, so spelling and case must match.
 */
internal val constructionKeywordScopes = setOf(
    "self",
    "parent",
    "ancestor",
    "force",
    "roster",
    "root-entry",
    "primary-catalogue",
    "upgrade",
    "unit",
    "model",
    "model-or-unit",
    "game",
    "primary-category",
    "current-entry",
    "any"
)

/**
 * Stateless object: every function works only on its arguments, so calls don't depend on earlier
 * calls.
 */
/**
 * Stateless builder that turns catalogue entries into SelectionVO trees. Each construct call
 * recurses into the children it decides to add.
 */
// Gathers the profile and rule sources of a selection entry, following shared info links and
// info groups.
// Helpers for normalizing line costs, comparing default-selection candidates and matching categories.
@StabilityInferred(parameters = 1)
object SelectionConstructor {

    /**
     * The pooled pick count to seed a model entry's selection with, treating the entry as the
     * group's default, or null when the entry is not a model or the count is not above 1.
     */
    private fun pooledDefaultNumber(
        group: SelectionEntryGroupVO,
        entry: SelectionEntryVO,
        forceEntry: ForceEntryVO?,
        forceSelections: List<SelectionVO>?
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
        forceEntry: ForceEntryVO?,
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

    // ------------------------------------------------------------------
    // Selection-time default resolution
    // ------------------------------------------------------------------

    /**
     * This group's default, resolved to the id of one of its members.
     *
     * A declared default that names a member entry or link is returned as is; one that
     * names the target of a link resolves to that link's id. When the default names no
     * member, and the group's auto-added minimum is above zero, the best eligible entry
     * or link is taken instead, as NewRecruit does. Otherwise there is no default.
     */
    private fun resolvedDefaultId(
        group: SelectionEntryGroupVO,
        resources: RosterEditingResourcesInterface? = null
    ): String? {
        // A blank or "none" default returns null here, so no fallback is chosen even when the
        // group has a positive minimum.
        val declared = group.defaultSelectionEntryId
            ?.takeIf { it.isNotBlank() && it != "none" }
            ?: return null

        val entries = group.selectionEntries?.filterIsInstance<SelectionEntryVO>().orEmpty()
        val links = group.entryLinks?.filterIsInstance<EntryLinkVO>().orEmpty()

        if (entries.any { it.id == declared }) return declared
        if (links.any { it.id == declared }) return declared
        // A default naming a link's target resolves to the link's own id, so callers always get a
        // member id.
        links.find { it.targetId == declared }?.let { return it.id }

        // Takes the largest numeric value among auto-add constraints; unparsable values are
        // dropped and "1.9" truncates to 1. No such constraint gives 0.
        val groupMin = group.constraints?.filterIsInstance<ConstraintVO>()
            ?.filter { shouldAutoAdd(it, group.id) }
            ?.mapNotNull { it.value.toDoubleOrNull()?.toInt() }
            ?.maxOrNull() ?: 0

        if (groupMin <= 0) return null

        val candidates =
            entries.mapNotNull { e ->
                resolvedDefaultIdEligible(
                    groupMin, e.id,
                    e.name, e.hidden,
                    e.constraints?.filterIsInstance<ConstraintVO>().orEmpty()
                )
            } +
            links.mapNotNull { l ->
                resolvedDefaultIdEligible(
                    groupMin,
                    l.id, l.name,
                    l.hidden,
                    l.constraints?.filterIsInstance<ConstraintVO>().orEmpty()
                )
            }
        // On ties the earlier candidate is kept, so entries win over links of equal rank.
        val chosen = candidates.minWithOrNull { a, b -> compareDefaultCandidates(links, entries, resources, a, b) }
        if (chosen != null) {
            ForcesLog.d(
                "        Group '${group.name}' default '$declared' names no member; " +
                    "taking '${chosen.second}' as NewRecruit does"
            )
        }
        return chosen?.first
    }

    // Compares strings case-insensitively, putting embedded digit runs in numeric order.
    private fun naturalCompare(a: String, b: String): Int {
        // Splits into alternating digit and text runs, e.g. "Squad 10" gives ["squad ", "10"].
        val ta = ("\\d+|\\D+".toRegex().findAll(a.lowercase()).map { it.value }).toList()
        val tb = ("\\d+|\\D+".toRegex().findAll(b.lowercase()).map { it.value }).toList()
        val n = minOf(ta.size, tb.size)
        for (i in 0 until n) {
            val x = ta[i]; val y = tb[i]
            val cmp = if (x[0].isDigit() && y[0].isDigit()) compareDigitRuns(x, y)
                      else x.compareTo(y)
            if (cmp != 0) return cmp
        }
        // When all shared runs match, fewer runs sorts first.
        return ta.size - tb.size
    }

    // Numeric comparison of two digit-only strings without Int overflow.
    private fun compareDigitRuns(x: String, y: String): Int {
        // Leading zeros are stripped, so "007" equals "7" and "000" becomes "0".
        val xs = x.trimStart('0').ifEmpty { "0" }
        val ys = y.trimStart('0').ifEmpty { "0" }
        // More significant digits means larger, e.g. "100" beats "99" without parsing.
        if (xs.length != ys.length) return xs.length - ys.length
        return xs.compareTo(ys)
    }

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
                .sumOf { mandatoryMembersMinCovered(
                    group,
                    it.constraints?.mapNotNull { cons -> cons as? ConstraintVO } ?: emptyList(),
                    it.defaultAmount,
                    it.hidden
                ) }
        result +=
            (group.entryLinks?.filterIsInstance<EntryLinkVO>() ?: emptyList())
                .filter { it.id != except }
                .sumOf { mandatoryMembersMinCovered(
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
        mainModel: ForceEntryVO?,
        allModels: List<SelectionVO>?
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
        val poolSize = soleAbsorbingModelBound(groupConstraints, "min")?.maxOrNull() ?: return null
        if (poolSize <= 1) {
            return null
        }
        // Only a pool fixed at exactly one size qualifies, with the largest minimum equal to the
        // smallest maximum.
        if (soleAbsorbingModelBound(groupConstraints, "max")?.minOrNull() != poolSize) {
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

    /**
     * Check if a constraint is a positive "min" scoped to the parent or to the
     * containing group.
     */
    private fun hasMinimumConstraint(
        constraint: ConstraintVO,
        containingGroupId: String? = null,
        entry: SelectionEntryVO? = null,
        forceEntry: ForceEntryVO? = null,
        forceSelections: List<SelectionVO>? = null,
        contextGatedOnly: Boolean = false
    ): Boolean {
        // Use modifier-resolved value when entry is provided, otherwise fall back to base XML value
        val effectiveMin = if (entry != null) {
            resolveEffectiveConstraintValue(constraint, entry, forceEntry, forceSelections, contextGatedOnly)
        } else {
            // A non-numeric value counts as 0, so it never qualifies as a minimum. "1.5" truncates
            // to 1.
            constraint.value.toDoubleOrNull()?.toInt() ?: 0
        }
        // A "parent" scope always qualifies. A group-id scope qualifies only when
        // containingGroupId is given.
        return (constraint.scope == "parent" ||
                (containingGroupId != null && constraint.scope == containingGroupId)) &&
                constraint.type == "min" &&
                effectiveMin >= 1
    }

    /**
     * Check whether a constraint has automatic="true" with a positive min value.
     */
    private fun isAutomaticConstraint(
        constraint: ConstraintVO,
        entry: SelectionEntryVO? = null,
        forceEntry: ForceEntryVO? = null,
        forceSelections: List<SelectionVO>? = null,
        contextGatedOnly: Boolean = false
    ): Boolean {
        val effectiveValue = if (entry != null) {
            resolveEffectiveConstraintValue(constraint, entry, forceEntry, forceSelections, contextGatedOnly).toDouble()
        } else {
            constraint.value.toDoubleOrNull() ?: 0.0
        }
        return constraint.automatic == "true" &&
                constraint.type == "min" &&
                effectiveValue >= 1.0
    }

    /** Returns true if a constraint should trigger auto-add/remove. */
    private fun shouldAutoAdd(
        constraint: ConstraintVO,
        containingGroupId: String? = null,
        entry: SelectionEntryVO? = null,
        forceEntry: ForceEntryVO? = null,
        forceSelections: List<SelectionVO>? = null,
        contextGatedOnly: Boolean = false
    ): Boolean {
        // An automatic min qualifies whatever its scope.
        return hasMinimumConstraint(constraint, containingGroupId, entry, forceEntry, forceSelections, contextGatedOnly)
                || isAutomaticConstraint(constraint, entry, forceEntry, forceSelections, contextGatedOnly)
    }

    /**
     * Resolve the effective constraint value by applying the entry's modifiers
     * (direct ones and those of non-repeating modifier groups whose gate passes)
     * that target the constraint's id and pass `shouldApplyModifier`.
     * Supports `set`, `increment`, `decrement`, `add`; the result never drops below 0.
     */
    private fun resolveEffectiveConstraintValue(
        constraint: ConstraintVO,
        entry: SelectionEntryVO,
        forceEntry: ForceEntryVO?,
        forceSelections: List<SelectionVO>?,
        contextGatedOnly: Boolean = false
    ): Int {
        val baseValue = constraint.value.toDoubleOrNull() ?: 0.0
        val fieldId = constraint.id
        // An empty id cannot be matched by a modifier's field, so the truncated base is returned.
        if (fieldId.isEmpty()) return baseValue.toInt()

        val directMods = entry.modifiers
            ?.filter { it.field == fieldId && resolveEffectiveConstraintValueIsUnconditionalScalable(contextGatedOnly, it) }
            ?.filter { ConditionEvaluator.shouldApplyModifier(it, forceEntry, forceSelections) }
            ?: emptyList()

        // Groups with repeats are skipped entirely here, even when their gate would pass.
        val groupMods = entry.modifierGroups
            ?.filter { it.repeats.isNullOrEmpty() }
            ?.filter { modifierGroupGatePasses(it, forceEntry, forceSelections) }
            ?.flatMap { group ->
                // A group with its own conditions counts as a gate for all of its modifiers
                val groupHasGate = !group.conditions.isNullOrEmpty() ||
                    !group.conditionGroups.isNullOrEmpty()
                group.modifiers?.filter {
                    // In contextGatedOnly mode, a group modifier counts only if its group has
                    // conditions or the modifier itself passes isGated. Repeating modifiers never
                    // count.
                    it.field == fieldId && it.repeats.isNullOrEmpty() &&
                        (!contextGatedOnly || groupHasGate || resolveEffectiveConstraintValueIsGated(it))
                }?.filter { ConditionEvaluator.shouldApplyModifier(it, forceEntry, forceSelections) }
                    ?: emptyList()
            }
            ?: emptyList()

        val applicable = directMods + groupMods
        // With no applicable modifiers, the truncated base is returned as is.
        if (applicable.isEmpty()) return baseValue.toInt()

        var result = baseValue
        // Only the last "set" in list order counts, and it is applied before any add or decrement
        // wherever those appear. For example, base 1 with set 3, increment 1 and decrement 2 gives
        // 3 + 1 - 2 = 2.
        applicable.filter { it.type == "set" }.lastOrNull()
            ?.let { result = it.value.toDoubleOrNull() ?: result }
        applicable.filter { it.type == "add" || it.type == "increment" }
            .forEach { result += (it.value.toDoubleOrNull() ?: 0.0) }
        applicable.filter { it.type == "decrement" }
            .forEach { result -= (it.value.toDoubleOrNull() ?: 0.0) }
        // toInt truncates toward zero before the clamp, so 2.9 becomes 2 and -0.5 becomes 0.
        return result.toInt().coerceAtLeast(0)
    }

    /**
     * Evaluate whether a modifier group's conditions/conditionGroups pass.
     * Empty groups pass; `type="or"` is OR, anything else AND.
     */
    private fun modifierGroupGatePasses(
        group: ModifierGroupVO,
        forceEntry: ForceEntryVO?,
        forceSelections: List<SelectionVO>?,
        catalogueId: String? = null,
        roster: RosterVO? = null
    ): Boolean {
        val hasConditions = !group.conditions.isNullOrEmpty()
        val hasGroups = !group.conditionGroups.isNullOrEmpty()
        // A group without conditions always passes, so its modifiers apply unconditionally.
        if (!hasConditions && !hasGroups) return true

        // An empty type is treated as AND.
        return when (group.type.ifEmpty { "and" }) {
            "or" -> {
                (group.conditions?.any { ConditionEvaluator.evaluateCondition(it, forceEntry, forceSelections, roster, catalogueId) } ?: false) ||
                (group.conditionGroups?.any { ConditionEvaluator.evaluateConditionGroup(it, forceEntry, forceSelections, roster, catalogueId) } ?: false)
            }
            else -> {
                (group.conditions?.all { ConditionEvaluator.evaluateCondition(it, forceEntry, forceSelections, roster, catalogueId) } ?: true) &&
                (group.conditionGroups?.all { ConditionEvaluator.evaluateConditionGroup(it, forceEntry, forceSelections, roster, catalogueId) } ?: true)
            }
        }
    }


    /**
     * Determines if a selection entry should be hidden.
     *
     * Two paths supported:
     *   1) Static `hidden=true` attribute on the <selectionEntry> itself.
     *   2) <modifier type="set" field="hidden" ...> with optional
     *      conditions, either directly on the entry or inside one of its
     *      modifier groups whose gate passes.
     *
     * A modifier overrides the static value when its conditions evaluate
     * true; the last applying modifier wins.  If no modifier applies, the
     * entry follows its static `hidden` flag.
     */
    private fun shouldEntryBeHidden(
        entry: SelectionEntryVO,
        forceEntry: ForceEntryVO?,
        forceSelections: List<SelectionVO>?
    ): Boolean {
        // Seed from the static hidden attribute.  If the attribute is
        // missing or non-"true", default to visible.
        var result = (entry.hidden == "true")

        // Step 1: direct entry modifiers (condition-gated).
        entry.modifiers?.forEach { modifier ->
            if (modifier.type == "set" && modifier.field == "hidden" &&
                modifier.affects.isBlank() &&
                (modifier.value == "true" || modifier.value == "false") &&
                // Modifiers with entry-scoped conditions are skipped here.
                !hasEntryScopedCondition(modifier) &&
                ConditionEvaluator.shouldApplyModifier(modifier, forceEntry, forceSelections)) {
                // Assignment rather than early return, so the last applying modifier wins. A
                // "false" modifier can therefore unhide an entry whose static attribute is "true".
                // Values other than "true"/"false" are filtered out above and never change the
                // result.
                result = (modifier.value == "true")
            }
        }

        // Step 2: modifier groups on the entry.  Only groups whose gate
        // passes contribute their child modifiers.
        entry.modifierGroups?.forEach { group ->
            if (modifierGroupGatePasses(group, forceEntry, forceSelections)) {
                // Group modifiers run after all direct modifiers, so an applying modifier in a
                // passing group overrides any direct one. For example, static "true", then a
                // direct "false", then a group "true" leaves the entry hidden.
                group.modifiers?.forEach { modifier ->
                    if (modifier.type == "set" && modifier.field == "hidden" &&
                        modifier.affects.isBlank() &&
                        (modifier.value == "true" || modifier.value == "false") &&
                        // Same entry-scoped guard as Step 1.
                        !hasEntryScopedCondition(modifier) &&
                        ConditionEvaluator.shouldApplyModifier(modifier, forceEntry, forceSelections)) {
                        result = (modifier.value == "true")
                    }
                }
            }
        }

        // Reaching here with no applying modifier returns the static flag unchanged.
        return result
    }

    /**
     * Return true when [modifier] carries any entry-scoped condition or
     * condition group.  Null-safe for the common case where the modifier
     * declares no conditions.
     */
    private fun hasEntryScopedCondition(modifier: ModifierVO): Boolean {
        // Plain conditions are checked before condition groups, and any() stops at the first
        // entry-scoped match.
        val conditions = modifier.conditions ?: emptyList()
        if (conditions.any { isEntryScopedCondition(it) }) return true
        val condGroups = modifier.conditionGroups ?: emptyList()
        return condGroups.any { hasEntryScopedCondition(it) }
    }

    /**
     * Public façade over [shouldProfileBeHidden].
     */
    fun isProfileHidden(
        profile: ProfileVO,
        forceEntry: ForceEntryVO?,
        forceSelections: List<SelectionVO>?,
        catalogueId: String? = null
    ): Boolean =
        shouldProfileBeHidden(profile, forceEntry, forceSelections, catalogueId)

    /**
     * Determines if a profile should be hidden.  Checks the static flag,
     * the profile's direct modifiers and its modifier groups.
     */
    private fun shouldProfileBeHidden(
        profile: ProfileVO,
        forceEntry: ForceEntryVO?,
        forceSelections: List<SelectionVO>?,
        catalogueId: String? = null
    ): Boolean {
        // Static hidden flag
        if (profile.hidden == "true") return true
        // Direct profile modifiers
        profile.modifiers?.forEach { modifier ->
            if (modifier.type == "set" && modifier.field == "hidden" &&
                modifier.value == "true" && modifier.affects.isBlank() &&
                ConditionEvaluator.shouldApplyModifier(modifier, forceEntry, forceSelections,
                    null, catalogueId)) return true
        }
        // Profile modifier groups (CONTAINER gate)
        profile.modifierGroups?.forEach { group ->
            if (modifierGroupGatePasses(group, forceEntry, forceSelections, catalogueId)) {
                // Profiles can only be hidden, never unhidden. Only "true" modifiers are
                // considered and the first match returns, so modifier order does not affect the
                // outcome.
                group.modifiers?.forEach { modifier ->
                    if (modifier.type == "set" && modifier.field == "hidden" &&
                        modifier.value == "true" && modifier.affects.isBlank() &&
                        ConditionEvaluator.shouldApplyModifier(modifier, forceEntry, forceSelections,
                            null, catalogueId)) return true
                }
            }
        }
        // A statically hidden profile returned earlier, so no modifier can make it visible.
        return false
    }

    /**
     * Filters profiles to only include visible ones based on modifiers.
     * Passes [catalogueId] through to [shouldProfileBeHidden].
     */
    private fun filterVisibleProfiles(
        profiles: List<ProfileVO>, forceEntry: ForceEntryVO?,
        forceSelections: List<SelectionVO>?,
        catalogueId: String? = null
    ): List<ProfileVO> {
        // filter keeps the visible profiles in their original order; an empty input gives an empty
        // list.
        return profiles.filter { profile -> !shouldProfileBeHidden(profile, forceEntry, forceSelections, catalogueId) }
    }

    /**
     * Only the link's direct modifiers are consulted here, not its modifier groups.
     */
    private fun shouldLinkBeHidden(
        link: EntryLinkVO, forceEntry: ForceEntryVO?,
        forceSelections: List<SelectionVO>? = null
    ): Boolean {
        var result = false  // Default to visible

        // First check if 'hidden' attribute is explicitly set
        result = (link.hidden == "true")

        link.modifiers?.forEach { modifier ->
            if (modifier.type == "set" && modifier.field == "hidden" && modifier.affects.isBlank() &&
                ConditionEvaluator.shouldApplyModifier(modifier, forceEntry, forceSelections)) {
                // The value is not checked against "true"/"false", so any value other than "true"
                // makes the link visible. The last applying modifier wins.
                result = (modifier.value == "true")
            }
        }
        return result
    }

    /**
     * Determines if a group should be hidden.
     * Checks:
     * 1. Static 'hidden' attribute
     * 2. <modifier type="set" field="hidden" value="true" affects="">
     */
    private fun shouldGroupBeHidden(
        group: SelectionEntryGroupVO, forceEntry: ForceEntryVO?,
        forceSelections: List<SelectionVO>? = null
    ): Boolean {
        // First check if 'hidden' attribute is explicitly set
        if (group.hidden == "true") return true

        // Check modifiers on the group
        group.modifiers?.forEach { modifier ->
            if (modifier.type == "set" && modifier.field == "hidden" &&
                modifier.value == "true" && modifier.affects.isBlank() &&
                ConditionEvaluator.shouldApplyModifier(modifier, forceEntry, forceSelections)) {
                // Hide-only: a group hidden statically or by any applying modifier stays hidden,
                // regardless of later modifiers.
                return true
            }
        }

        return false
    }

    /**
     * Returns null when the link's targetId is not in categoryEntries. The looked-up entry itself
     * is unused; construction works from the link and resources.
     */
    private fun categoryFor(
        link: CategoryLinkVO,
        resources: RosterEditingResourcesInterface
    ): CategoryVO? {
        // Only construct when the category exists in the resource pool
        return resources.categoryEntries[link.targetId]?.let {
            CategoryConstructor.construct(link, resources)
        }
    }

    /**
     * Applies set-primary category modifiers declared on [link].
     * Handles both direct modifiers and modifierGroup child modifiers.
     */
    private fun processSetPrimaryCategoryModifiers(
        link: EntryLinkVO,
        categories: MutableList<CategoryVO>,
        resources: RosterEditingResourcesInterface,
        forceEntry: ForceEntryVO?,
        forceSelections: List<SelectionVO>? = null
    ) {
        // Link and entry variants share one implementation. debugLabel only tells the two sources
        // apart.
        processSetPrimaryCategoryModifiersFrom(
            link.modifiers, link.modifierGroups, categories, resources,
            forceEntry, forceSelections,
            sourceLabel = "link: ${link.name} (ID: ${link.id})"
        )
    }

    /**
     * Same as [processSetPrimaryCategoryModifiers], for modifiers declared
     * directly on a [SelectionEntryVO] rather than on an [EntryLinkVO].
     */
    private fun processSetPrimaryCategoryModifiersOnEntry(
        entry: SelectionEntryVO,
        categories: MutableList<CategoryVO>,
        resources: RosterEditingResourcesInterface,
        forceEntry: ForceEntryVO?,
        forceSelections: List<SelectionVO>? = null
    ) {
        processSetPrimaryCategoryModifiersFrom(
            entry.modifiers, entry.modifierGroups, categories, resources,
            forceEntry, forceSelections,
            sourceLabel = "entry: ${entry.name} (ID: ${entry.id})"
        )
    }


    /**
     * Applies the entry's direct modifiers, then those in groups whose conditions all hold,
     * against a one-force roster built from the given selections.
     */
    private fun processSelfCategoryAddModifiersOnEntry(
        entry: SelectionEntryVO,
        categories: MutableList<CategoryVO>,
        resources: RosterEditingResourcesInterface,
        forceEntry: ForceEntryVO?,
        forceSelections: List<SelectionVO>? = null
    ) {
        // Create a minimal synthetic roster/force scaffold so ConditionEvaluator can function
        val syntheticRoster = RosterVO().apply {
            forces = arrayListOf(
                ForceVO().apply {
                    entryId = forceEntry?.id ?: ""
                    // The selections are copied into a new list, so the scaffold does not share
                    // the caller's list. A null force entry gives an empty entryId.
                    selections = ArrayList(forceSelections ?: emptyList())
                }
            )
        }
        // This is null unless resources is a RosterEditingResources, and conditions are then
        // evaluated without a catalogue id.
        val catalogueId = (resources as? RosterEditingResources)?.catalogue?.id

        // Process direct modifiers
        entry.modifiers?.forEach { modifier ->
            applyFrom(
                forceEntry, forceSelections, syntheticRoster, catalogueId, categories, resources, modifier
            )
        }

        // Process modifier groups
        entry.modifierGroups?.forEach { group ->
            val conditionsMet = modifierGroupGatePasses(group, forceEntry, forceSelections, catalogueId, syntheticRoster)

            // A group with null or empty conditions always applies its modifiers.
            if (conditionsMet) {
                group.modifiers?.forEach { modifier ->
                    applyFrom(
                        forceEntry, forceSelections, syntheticRoster, catalogueId, categories, resources, modifier
                    )
                }
            }
        }
    }

    private fun processSetPrimaryCategoryModifiersFrom(
        modifiers: List<ModifierVO>?,
        modifierGroups: List<ModifierGroupVO>?,
        categories: MutableList<CategoryVO>,
        resources: RosterEditingResourcesInterface,
        forceEntry: ForceEntryVO?,
        forceSelections: List<SelectionVO>?,
        sourceLabel: String
    ) {
        ForcesLog.d("  [SetPrimary] Processing modifiers for $sourceLabel")
        ForcesLog.d("  [SetPrimary] ForceEntry: ${forceEntry?.name} (ID: ${forceEntry?.id})")
        ForcesLog.d("  [SetPrimary] ForceSelections count: ${forceSelections?.size ?: 0}")
        ForcesLog.d("  [SetPrimary] Has ${modifiers?.size ?: 0} direct modifiers, ${modifierGroups?.size ?: 0} modifier groups")

        // Build a synthetic roster/force context so modifier conditions can be evaluated
        val syntheticRoster = RosterVO().apply {
            forces = arrayListOf(
                ForceVO().apply {
                    entryId = forceEntry?.id ?: ""
                    selections = ArrayList(forceSelections ?: emptyList())
                }
            )
        }
        val catalogueId = (resources as? RosterEditingResources)?.catalogue?.id

        // Process direct modifiers
        modifiers?.forEach { mod ->
            ForcesLog.d("  [SetPrimary] Checking modifier: type=${mod.type}, field=${mod.field}, value=${mod.value}")
            // Log the modifier's conditions
            mod.conditions?.forEach { cond ->
                ForcesLog.d("    [SetPrimary] Condition: type=${cond.type}, scope=${cond.scope}, childId=${cond.childId}, field=${cond.field}, value=${cond.value}")
            }

            // Other modifier types are only logged here and never applied.
            if (mod.type == "set-primary" && mod.field == "category") {
                ForcesLog.d("  [SetPrimary] Found set-primary modifier!")
                // Check if modifier conditions are met
                val conditionsMet = ConditionEvaluator.shouldApplyModifier(
                    mod, forceEntry, forceSelections, syntheticRoster, catalogueId
                )
                ForcesLog.d("  [SetPrimary] shouldApplyModifier result: $conditionsMet")
                if (!conditionsMet) {
                    ForcesLog.d("  [SetPrimary] NOT applying - conditions not met")
                    // This only moves on to the next modifier; the groups below are still
                    // processed.
                    return@forEach
                }

                val categoryId = mod.value
                ForcesLog.d("  [SetPrimary] Applying set-primary modifier for category: $categoryId")
                applySetPrimaryCategory(categoryId, categories, resources)
            }
        }

        // Process modifier groups
        modifierGroups?.forEach { group ->
            ForcesLog.d("  [SetPrimary] Checking modifier group: type=${group.type}")
            // Log the group's conditions
            group.conditions?.forEach { cond ->
                ForcesLog.d("    [SetPrimary] Group condition: type=${cond.type}, scope=${cond.scope}, childId=${cond.childId}")
            }

            // The group's type and condition groups decide the gate. A group without conditions
            // counts as met.
            val conditionsMet = modifierGroupGatePasses(group, forceEntry, forceSelections, catalogueId, syntheticRoster)
            ForcesLog.d("  [SetPrimary] Group conditions met: $conditionsMet")

            if (conditionsMet) {
                group.modifiers?.forEach { grpMod ->
                    ForcesLog.d("  [SetPrimary] Checking group modifier: type=${grpMod.type}, field=${grpMod.field}")
                    if (grpMod.type == "set-primary" && grpMod.field == "category") {
                        // Even within a group, validate modifier-level conditions
                        val modCond = ConditionEvaluator.shouldApplyModifier(
                            grpMod, forceEntry, forceSelections, syntheticRoster, catalogueId
                        )
                        ForcesLog.d("  [SetPrimary] shouldApplyModifier (from group) result: $modCond")
                        if (modCond) {
                            val categoryId = grpMod.value
                            ForcesLog.d("  [SetPrimary] Applying set-primary modifier (from group) for category: $categoryId")
                            applySetPrimaryCategory(categoryId, categories, resources)
                        }
                    }
                }
            }
        }
        ForcesLog.d("  [SetPrimary] Done processing modifiers for $sourceLabel")
    }

    private fun applySetPrimaryCategory(
        categoryId: String?,
        categories: MutableList<CategoryVO>,
        resources: RosterEditingResourcesInterface
    ) {
        // categoryId may be null, and then this matches a category whose entryId or id is null;
        // both fields are checked because existing categories may carry the target as either.
        val existing = categories.firstOrNull { it.entryId == categoryId || it.id == categoryId }
        if (existing != null) {
            ForcesLog.d("    Category already exists, setting as primary: ${existing.name}")
            existing.primary = "true"
        } else {
            // Add new category granted by modifier
            val catEntry = resources.categoryEntries[categoryId]
            if (catEntry != null) {
                // The prefixed id keeps a granted category apart from real selection categories,
                // while the category entry id is still passed on so later lookups by entryId find
                // it.
                val grantedId = "__root-entry-granted::${catEntry.id}"
                val grantedCat = CategoryVO(grantedId, catEntry.name, catEntry.id, "true")
                categories.add(grantedCat)
                ForcesLog.d("    Added new category: ${grantedCat.name} (entryId=${grantedCat.entryId})")
            } else {
                ForcesLog.d("    Warning: Could not find category entry for ID: $categoryId")
                // Returning here skips the demotion loop below, so an unknown category id leaves
                // the current primary untouched rather than leaving no primary.
                return
            }
        }
        // Ensure only this is primary
        categories.forEach { cat ->
            if (cat.entryId != categoryId && cat.id != categoryId) {
                cat.primary = "false"
            }
        }
    }


    // Builds the selection for an entry reached through an entry link: gathers categories,
    // groups, nested entries and child entry links, then assembles the resulting SelectionVO.
    fun construct(
        link: EntryLinkVO,
        resources: RosterEditingResourcesInterface,
        entry: SelectionEntryVO,
        from: CatalogueVO,
        linked: List<CatalogueVO>,
        collectiveCount: Int? = null,
        forceEntry: ForceEntryVO? = null,
        ancestorPath: List<String> = emptyList(),
        forceSelections: List<SelectionVO>? = null
    ): SelectionVO {
        ForcesLog.d("============================================")
        ForcesLog.d("SelectionConstructor.construct(EntryLinkVO)")
        ForcesLog.d("  Entry: ${entry.name} (ID: ${entry.id}, type=${entry.type})")
        ForcesLog.d("  Link: ${link.name} (ID: ${link.id}, targetId=${link.targetId})")
        ForcesLog.d("  Entry has ${entry.entryLinks?.size ?: 0} entryLinks")
        entry.entryLinks?.filterIsInstance<EntryLinkVO>()?.forEach { el ->
            ForcesLog.d("    - ${el.name} (type=${el.type}, targetId=${el.targetId})")
        }
        ForcesLog.d("============================================")

        val categories = mutableListOf<CategoryVO>()
        val selections = mutableListOf<SelectionVO>()
        // Path segments are link ids, and the entry id is appended only for fullEntryId; e.g.
        // ancestorPath ["a"], link "b", entry "c" gives "a::b::c".
        val currentPath = ancestorPath + link.id

        entry.categoryLinks?.filterIsInstance<CategoryLinkVO>()?.forEach { categoryLink ->
            categoryFor(categoryLink, resources)?.let { category ->
                categories.add(category)
            }
        }

        // Categories on the link are merged in; a category is primary if either side marks it so
        link.categoryLinks?.filterIsInstance<CategoryLinkVO>()?.forEach { categoryLink ->
            categoryFor(categoryLink, resources)?.let { category ->
                val existing = categories.firstOrNull { it.id == category.id }
                // The existing category object is changed in place. Any primary value other than
                // "true" on both sides becomes "false".
                if (existing != null) {
                    val either = existing.primary == "true" || categoryLink.primary == "true"
                    existing.primary = if (either) "true" else "false"
                } else {
                    categories.add(category)
                }
            }
        }

        // These run only after entry and link categories are merged, so they see the combined
        // list.
        processSetPrimaryCategoryModifiers(link, categories, resources, forceEntry, forceSelections)
        processSetPrimaryCategoryModifiersOnEntry(entry, categories, resources, forceEntry, forceSelections)
        processSelfCategoryAddModifiersOnEntry(entry, categories, resources, forceEntry, forceSelections)

        // Entry links on the link that the entry doesn't already have augment it
        val directGroupLinks = entry.entryLinks?.filterIsInstance<EntryLinkVO>() ?: emptyList()
        // Matching is by link id, so a link present on both the entry and the link is handled
        // once, in its entry form.
        val augmentingGroupLinks = link.entryLinks?.filterIsInstance<EntryLinkVO>()
            ?.filter { aug -> directGroupLinks.none { it.id == aug.id } } ?: emptyList()
        val combinedGroupEntryLinks = directGroupLinks + augmentingGroupLinks

        ForcesLog.d("  SelectionConstructor: Processing ${combinedGroupEntryLinks.count { it.type == "selectionEntryGroup" }} entryLinks to selectionEntryGroups for ${entry.name} (direct=${directGroupLinks.size}, augmenting=${augmentingGroupLinks.size})")
        ForcesLog.d("  SelectionConstructor: Available sharedSelectionEntryGroups count: ${resources.sharedSelectionEntryGroups.size}")

        combinedGroupEntryLinks.forEach { entryLink ->
            ForcesLog.d("    EntryLink: ${entryLink.name} (type=${entryLink.type}, targetId=${entryLink.targetId})")
            if (entryLink.type == "selectionEntryGroup" && !shouldLinkBeHidden(entryLink, forceEntry, forceSelections)) {
                ForcesLog.d("    Found entryLink to selectionEntryGroup: ${entryLink.name} \u2192 ${entryLink.targetId}")
                val group = resources.sharedSelectionEntryGroups[entryLink.targetId]
                if (group != null) {
                    ForcesLog.d("      \u2713 Found group in sharedSelectionEntryGroups: ${group.name}")
                    ForcesLog.d("      Group has ${group.selectionEntries?.size ?: 0} selectionEntries, ${group.entryLinks?.size ?: 0} entryLinks")
                    // The shared group and any groups nested on the entry link are both processed,
                    // and return@forEach skips the linked-catalogue search.
                    processSelectionEntryGroup(currentPath, forceEntry, forceSelections, resources, selections, from, linked, collectiveCount, group, currentPath)
                    entryLink.selectionEntryGroups?.forEach {
                        processSelectionEntryGroup(currentPath, forceEntry, forceSelections, resources, selections, from, linked, collectiveCount, it, currentPath)
                    }
                    return@forEach
                }
                ForcesLog.d("      \u2717 Group NOT FOUND in sharedSelectionEntryGroups for targetId: ${entryLink.targetId}")
                ForcesLog.d("      Searching in linked catalogues...")
                // Reached only when the shared map lacks the target. Every linked catalogue
                // holding a group with that id is processed, because the loop does not stop after
                // the first match.
                linked.forEach { linkedCat ->
                    linkedCat.sharedSelectionEntryGroups?.filterIsInstance<SelectionEntryGroupVO>()
                        ?.firstOrNull { it.id == entryLink.targetId }
                        ?.let { foundGroup ->
                            ForcesLog.d("      \u2713 Found group in linked catalogue ${linkedCat.name}: ${foundGroup.name}")
                            processSelectionEntryGroup(currentPath, forceEntry, forceSelections, resources, selections, from, linked, collectiveCount, foundGroup, currentPath)
                        }
                }
            }
        }

        ForcesLog.d("  SelectionConstructor: Processing ${entry.selectionEntryGroups?.size ?: 0} direct selectionEntryGroups for ${entry.name} (ID: ${entry.id})")
        val ownGroups = entry.selectionEntryGroups?.filterIsInstance<SelectionEntryGroupVO>() ?: emptyList()
        // A link-supplied group with the same id as one of the entry's own is dropped, so the
        // entry's version wins.
        val addedGroups = (link.selectionEntryGroups ?: emptyList())
            .filter { added -> ownGroups.none { it.id == added.id } }
        (ownGroups + addedGroups).forEach { selectionEntryGroup ->
            ForcesLog.d("    Processing direct selectionEntryGroup: ${selectionEntryGroup.name} (ID: ${selectionEntryGroup.id})")
            processSelectionEntryGroup(currentPath, forceEntry, forceSelections, resources, selections, from, linked, collectiveCount, selectionEntryGroup, currentPath)
        }

        ForcesLog.d("  SelectionConstructor: Processing ${entry.selectionEntries?.size ?: 0} direct selectionEntries for ${entry.name}")
        entry.selectionEntries?.filterIsInstance<SelectionEntryVO>()?.forEach { nestedEntry ->
            ForcesLog.d("    Checking direct entry: ${nestedEntry.name} (ID: ${nestedEntry.id})")
            if (shouldEntryBeHidden(nestedEntry, forceEntry, forceSelections)) {
                ForcesLog.d("      \u2298 Skipping direct entry: hidden by raw flag or conditional modifier")
                return@forEach
            }
            val hasMin = nestedEntry.constraints?.filterIsInstance<ConstraintVO>()?.any {
                hasMinimumConstraint(it, entry = nestedEntry, forceEntry = forceEntry, forceSelections = forceSelections)
            } ?: false
            // Only the exact string "1" counts. A defaultAmount like "2" or "2,3" needs a minimum
            // constraint to be built.
            val hasDefaultAmount = nestedEntry.defaultAmount == "1" && nestedEntry.hidden != "true"
            ForcesLog.d("      Has min parent constraint: $hasMin, hasDefaultAmount: $hasDefaultAmount")
            if (!hasMin && !hasDefaultAmount) return@forEach

            // The largest active minimum wins, e.g. mins 2 and 3 give 3. With no active minimum,
            // the value is 1.
            val minCount = nestedEntry.constraints?.filterIsInstance<ConstraintVO>()
                ?.filter { hasMinimumConstraint(it, entry = nestedEntry, forceEntry = forceEntry, forceSelections = forceSelections) }
                ?.map { resolveEffectiveConstraintValue(it, nestedEntry, forceEntry, forceSelections) }
                ?.maxOrNull() ?: 1
            // The smallest parent-scoped max applies. "2.0" truncates to 2, unparseable values are
            // ignored, and none yields Int.MAX_VALUE.
            val maxCount = nestedEntry.constraints?.filterIsInstance<ConstraintVO>()
                ?.filter { it.type == "max" && it.scope == "parent" }
                ?.mapNotNull { it.value.toDoubleOrNull()?.toInt() }
                ?.minOrNull() ?: Int.MAX_VALUE
            // Example: a model with min 5 and max 5 is fixed-count. Min 1, or max 6, is not.
            val isFixedCountModel = nestedEntry.type == "model" && minCount > 1 && maxCount == minCount

            // A defaultAmount like "2,3" that adds up to the minimum yields one selection per part
            val defaultAmountParts = nestedEntry.defaultAmount
                ?.split(",")
                ?.mapNotNull { it.trim().toIntOrNull() }
                ?.takeIf { it.size > 1 && it.sum() == minCount }
            // Example: defaultAmount "2,3" with minCount 5 gives two selections numbered 2 and 3,
            // with groupIndex 0 and 1. A single value, or parts that do not sum to minCount, skip
            // this and fall through.
            if (defaultAmountParts != null) {
                ForcesLog.d("      defaultAmount split: ${defaultAmountParts.joinToString(",")}")
                defaultAmountParts.forEachIndexed { groupIndex, groupCount ->
                    val selection = construct(nestedEntry, resources, from, linked, groupCount, ancestorPath = currentPath, defaultAmountGroupIndex = groupIndex)
                    selection.number = groupCount.toString()
                    selections.add(selection)
                }
                return@forEach
            }

            // Each non-collective, non-upgrade entry that is not a model gets minCount separate
            // selections, e.g. min 3 gives three selections. Any model with a minimum above 1
            // instead falls through to a single counted selection, fixed-count or not.
            if (nestedEntry.collective != "true" && nestedEntry.type != "upgrade" && !isFixedCountModel &&
                (nestedEntry.type != "model" || minCount <= 1)) {
                // One selection per minimum count
                repeat(minCount) {
                    val selection = construct(nestedEntry, resources, from, linked, ancestorPath = currentPath)
                    selections.add(selection)
                }
                return@forEach
            }

            // Collective, upgrade or fixed-count model: a single selection carrying the count
            val selection = construct(nestedEntry, resources, from, linked, minCount, ancestorPath = currentPath)
            // Set after construction, because the constructor always starts the count at "1".
            selection.number = minCount.toString()
            selections.add(selection)
        }

        // All entry links are walked again here. Group-type links yield nothing in this pass
        // unless their targetId is also a key in sharedSelectionEntries.
        val directEntryLinks = entry.entryLinks?.filterIsInstance<EntryLinkVO>() ?: emptyList()
        val augmentingEntryLinks = link.entryLinks?.filterIsInstance<EntryLinkVO>()
            ?.filter { augLink -> directEntryLinks.none { it.id == augLink.id } } ?: emptyList()
        val combinedChildEntryLinks = directEntryLinks + augmentingEntryLinks
        ForcesLog.d("  SelectionConstructor: Processing ${combinedChildEntryLinks.size} child entryLinks for ${entry.name} (direct=${directEntryLinks.size}, augmenting=${augmentingEntryLinks.size})")

        combinedChildEntryLinks.forEach { entryLink ->
            ForcesLog.d("    Checking child entryLink: ${entryLink.name} \u2192 ${entryLink.targetId}")
            // Unlike the nested-entry check, no entry or force context is passed to
            // hasMinimumConstraint here.
            val hasMinOnLink = entryLink.constraints?.filterIsInstance<ConstraintVO>()
                ?.any { hasMinimumConstraint(it) } ?: false
            ForcesLog.d("      Has min constraint on link: $hasMinOnLink")

            val targetEntry = resources.sharedSelectionEntries[entryLink.targetId]
            val hasMinOnTarget = targetEntry?.constraints?.filterIsInstance<ConstraintVO>()
                ?.any { hasMinimumConstraint(it) } ?: false
            ForcesLog.d("      Has min constraint on target (before modifiers): $hasMinOnTarget")
            targetEntry?.constraints?.forEach { constraint ->
                ForcesLog.d("        Target constraint: type=${constraint.type}, scope=${constraint.scope}, value=${constraint.value}")
            }

            val hasStaticDefaultAmountOnTarget = targetEntry?.defaultAmount == "1" && targetEntry?.hidden != "true"
            val hasStaticDefaultAmountOnLink = entryLink.defaultAmount == "1"
            // This is null whenever resources is not a RosterEditingResources.
            val catalogueId = (resources as? RosterEditingResources)?.catalogue?.id
            // A non-numeric modifier value counts as 0 and so never qualifies.
            val hasModifierSetDefaultAmount = targetEntry?.modifiers?.any { mod ->
                mod.type == "set" && mod.field == "defaultAmount" &&
                    (mod.value.toIntOrNull() ?: 0) >= 1 &&
                    ConditionEvaluator.shouldApplyModifier(mod, forceEntry, forceSelections, null, catalogueId)
            } ?: false
            val hasDefaultAmount = hasStaticDefaultAmountOnTarget || hasStaticDefaultAmountOnLink || hasModifierSetDefaultAmount
            val hasMin = hasMinOnLink || hasMinOnTarget

            if (!hasMin && !hasDefaultAmount) {
                ForcesLog.d("      \u2298 Skipping child: ${entryLink.name} (no min constraint and no defaultAmount on link or target)")
                return@forEach
            }
            ForcesLog.d("      \u2713 Will add child: ${entryLink.name} (hasMin=$hasMin, hasDefaultAmount=$hasDefaultAmount)")

            // Constraints on the link take precedence over those on the target
            val minCount = entryLink.constraints?.filterIsInstance<ConstraintVO>()
                ?.filter { hasMinimumConstraint(it) }
                ?.mapNotNull { it.value.toDoubleOrNull()?.toInt() }
                ?.maxOrNull()
                ?: targetEntry?.constraints?.filterIsInstance<ConstraintVO>()
                    ?.filter { hasMinimumConstraint(it) }
                    ?.mapNotNull { it.value.toDoubleOrNull()?.toInt() }
                    ?.maxOrNull()
                ?: 1

            // A target missing from sharedSelectionEntries adds nothing, even when a minimum or
            // defaultAmount was found.
            resources.sharedSelectionEntries[entryLink.targetId]?.let { sharedEntry ->
                val maxCountLink = entryLink.constraints?.filterIsInstance<ConstraintVO>()
                    ?.filter { it.type == "max" && it.scope == "parent" }
                    ?.mapNotNull { it.value.toDoubleOrNull()?.toInt() }
                    ?.minOrNull()
                    ?: sharedEntry.constraints?.filterIsInstance<ConstraintVO>()
                        ?.filter { it.type == "max" && it.scope == "parent" }
                        ?.mapNotNull { it.value.toDoubleOrNull()?.toInt() }
                        ?.minOrNull()
                    ?: Int.MAX_VALUE
                // Unlike nested entries, a model reached by link whose max differs from its min
                // still gets one selection per count, e.g. min 3 with no max gives three.
                val isFixedCountModelLink = sharedEntry.type == "model" && minCount > 1 && maxCountLink == minCount
                if (sharedEntry.collective != "true" && sharedEntry.type != "upgrade" && !isFixedCountModelLink) {
                    repeat(minCount) {
                        val selection = construct(entryLink, resources, sharedEntry, from, linked, ancestorPath = currentPath)
                        selections.add(selection)
                    }
                } else {
                    // A count passed in by the caller overrides this link's own minimum.
                    val effectiveCount = collectiveCount ?: minCount
                    val selection = construct(entryLink, resources, sharedEntry, from, linked, effectiveCount, ancestorPath = currentPath)
                    selection.number = effectiveCount.toString()
                    selections.add(selection)
                }
            }
        }

        val profiles = filterVisibleProfiles(gatherProfilesFor(entry, resources), forceEntry, forceSelections, from.id)
        val ruleSources = gatherRuleSources(entry, resources)
        val fullEntryId = (currentPath + entry.id).joinToString("::")

        // The count starts at "1". Callers that build counted selections overwrite number
        // afterwards.
        val newSelection = SelectionVO(
            UUIDGenerator.generateId(),
            entry.name,
            null,
            fullEntryId,
            null,
            "1",
            entry.type,
            null,
            null,
            null,
            null,
            null,
            null,
            ArrayList(profiles),
            link.costs ?: entry.costs,
            ArrayList(selections),
            ArrayList(ruleSources.map { it.rule }),
            null,
            ArrayList(categories)
        )

        // Name modifiers need the built selection, so the name is replaced after construction. The
        // rules are then cut down from every gathered rule to those visible for this selection.
        val modifiedName = ModifierEvaluator.evaluateNameModifiers(newSelection, entry)
        newSelection.name = modifiedName
        newSelection.rules = ArrayList(visibleRulesAtConstruction(ruleSources, newSelection, forceEntry, forceSelections, resources))

        ForcesLog.d("============================================")
        ForcesLog.d("SelectionConstructor RESULT for ${entry.name}:")
        ForcesLog.d("  Created selection: ${newSelection.name} with ${selections.size} child selections")
        selections.forEach { child ->
            ForcesLog.d("    - ${child.name} (type=${child.type})")
        }
        ForcesLog.d("============================================")

        // Runs last, on the finished tree. Link costs take precedence over entry costs here too.
        normalizeLineCosts(newSelection, resources, link.costs ?: entry.costs)
        return newSelection
    }


    /**
     * Constructs a SelectionVO from a SelectionEntryVO
     *
     * @param entry The entry to construct a selection from
     * @param resources Shared resources used to resolve entry links and groups
     * @param from The catalogue the entry comes from
     * @param linked Linked catalogues searched when a target isn't in the shared resources
     * @param collectiveCount Optional count for collective/multi-model entries. Propagated to descendants.
     * @param forceEntry The force entry (optional, used for modifier evaluation)
     * @param ancestorPath The entryId path of all ancestors (empty if top-level)
     * @param forceSelections All selections in current roster state data (optional)
     * @param defaultAmountGroupIndex When set, entry links in this entry's groups are only added
     *   when their defaultAmount has a non-zero value at this index (for defaultAmount="1,1" splits).
     * @return Constructed SelectionVO with all selections and rules
     */
    fun construct(
        entry: SelectionEntryVO,
        resources: RosterEditingResourcesInterface,
        from: CatalogueVO,
        linked: List<CatalogueVO>,
        collectiveCount: Int? = null,
        forceEntry: ForceEntryVO? = null,
        ancestorPath: List<String> = emptyList(),
        forceSelections: List<SelectionVO>? = null,
        defaultAmountGroupIndex: Int? = null
    ): SelectionVO {
        ForcesLog.d("============================================")
        ForcesLog.d("SelectionConstructor.construct(SelectionEntryVO)")
        ForcesLog.d("  Entry: ${entry.name} (ID: ${entry.id}, type=${entry.type})")
        if (defaultAmountGroupIndex != null) ForcesLog.d("  defaultAmountGroupIndex: $defaultAmountGroupIndex")
        ForcesLog.d("  Entry has ${entry.entryLinks?.size ?: 0} entryLinks")
        entry.entryLinks?.filterIsInstance<EntryLinkVO>()?.forEach { link ->
            ForcesLog.d("    - ${link.name} (type=${link.type}, targetId=${link.targetId})")
        }
        ForcesLog.d("  Entry has ${entry.selectionEntryGroups?.size ?: 0} selectionEntryGroups")
        entry.selectionEntryGroups?.filterIsInstance<SelectionEntryGroupVO>()?.forEach { group ->
            ForcesLog.d("    - ${group.name} (ID: ${group.id})")
        }
        ForcesLog.d("============================================")
        // Recursively process child selections (for models/upgrades/units with min constraints)
        val allChildSelections: MutableList<SelectionVO> = mutableListOf()

        // 1. First add any mandatory child selection entries (min constraints)
        ForcesLog.d("  SelectionConstructor: Processing ${entry.selectionEntries?.size ?: 0} child entries for '${entry.name}'")
        // Step 1 handles inline child entries. Hidden entries are skipped before their constraints
        // are read, and only entries with a min, evaluated in the force context, are added.
        entry.selectionEntries?.filterIsInstance<SelectionEntryVO>()?.forEach { innerEntry ->
            ForcesLog.d("    Checking child: '${innerEntry.name}' (type=${innerEntry.type})")

            // Skip entries that are hidden by conditional modifiers
            if (innerEntry.shouldEntryBeHidden(forceEntry, forceSelections)) {
                ForcesLog.d("      ⊘ Skipping child: hidden by conditional modifier")
                return@forEach
            }

            val hasMinConstraint = innerEntry.constraints?.filterIsInstance<ConstraintVO>()?.any {
                it.hasMinimumConstraint(sve = innerEntry, forceEntry = forceEntry, forceSelections = forceSelections)
            } ?: false
            ForcesLog.d("      Has min constraint: $hasMinConstraint")

            // hasMinConstraint used the same predicate as the filter below, so that list is
            // non-empty and the ?: 1 fallback is only a guard. minCount is the largest resolved
            // min.
            if (hasMinConstraint) {
                // Get minimum count
                val minCount = innerEntry.constraints?.filterIsInstance<ConstraintVO>()
                    ?.filter { it.hasMinimumConstraint(sve = innerEntry, forceEntry = forceEntry, forceSelections = forceSelections) }
                    ?.map { it.resolveEffectiveConstraintValue(innerEntry, forceEntry, forceSelections) }
                    ?.maxOrNull()
                    ?: 1

                ForcesLog.d("      Min count: $minCount, collective: ${innerEntry.collective}")
                ForcesLog.d("      Child has ${innerEntry.profiles?.size ?: 0} profiles")
                innerEntry.profiles?.forEach { p ->
                    ForcesLog.d("        - Profile: ${p.name} (type=${p.typeName})")
                }

                // Parent is an upgrade that may be taken more than once (parent-scoped max > 1)
                val parentIsSquadUpgrade = if (entry.type == "upgrade") {
                    entry.constraints
                        ?.any { it.type == "max" && it.scope == "parent" && (it.value?.toIntOrNull() ?: 0) > 1 }
                        ?: false
                } else {
                    false
                }

                // Smallest parent-scoped max on the child
                val maxCount = innerEntry.constraints?.filterIsInstance<ConstraintVO>()
                    ?.filter { it.type == "max" && it.scope == "parent" }
                    ?.mapNotNull { it.value?.toDoubleOrNull()?.toInt() }
                    ?.minOrNull() ?: Int.MAX_VALUE

                // maxCount is Int.MAX_VALUE when there is no parent-scoped max, so it matches only
                // a real equal bound. Example: min 5 and max 5 on a model.
                val isFixedCountModel = innerEntry.type == "model" && minCount > 1 && maxCount == minCount

                // A defaultAmount with several values (e.g. "3,2,1") that add up to the min count
                // is split into one selection per value
                val perChildDefaultAmounts = innerEntry.defaultAmount?.split(",")
                    ?.mapNotNull { it.trim().toIntOrNull() }
                    ?.takeIf { it.size > 1 && it.sum() == minCount }
                // Non-integer parts of defaultAmount are dropped before the sum is checked.
                // Example: "3,2,1" with minCount 6 becomes [3,2,1], giving one child selection
                // each with number 3, 2 and 1. A single value, or a sum that differs from
                // minCount, gives null and the collective or individual path is used instead.
                val hasDefaultAmountSplit = perChildDefaultAmounts != null

                // Collective entries, upgrades, models under a squad upgrade and fixed-count models
                // without a defaultAmount split become a single selection with a multiplied number
                val isCollective = innerEntry.collective == "true" ||
                                   innerEntry.type == "upgrade" ||
                                   (innerEntry.type == "model" && parentIsSquadUpgrade) ||
                                   (isFixedCountModel && !hasDefaultAmountSplit)

                // Each split part is built with defaultAmountGroupIndex set to its position.
                // Inside that child, group entry links are added only when their own defaultAmount
                // is non-zero at the same position.
                perChildDefaultAmounts?.let { amounts ->
                    ForcesLog.d("      ✓ defaultAmount split: ${amounts.joinToString(",")}")
                    amounts.forEachIndexed { index, amount ->
                        val childSelection = construct(
                            entry = innerEntry,
                            resources = resources,
                            from = from,
                            linked = linked,
                            collectiveCount = amount,
                            forceEntry = null,
                            ancestorPath = ancestorPath,
                            forceSelections = null,
                            defaultAmountGroupIndex = index
                        )
                        childSelection.number = amount.toString()
                        ForcesLog.d("      ✓ Added defaultAmount group[$index]: ${childSelection.name} with number=$amount")
                        allChildSelections.add(childSelection)
                    }
                    return@forEach  // Skip collective path and else clause
                }

                // A collective child becomes one selection whose number is its min times the
                // parent's count. Example: parent count 5 and child min 2 give number 10, and 10
                // is passed down as the child's collectiveCount.
                if (isCollective) {
                    // Single group with multiplied number
                    // If parent is collective with count, multiply child's min by parent's count
                    val totalCount = if (collectiveCount != null) {
                        // Parent is collective: multiply collectiveCount × minCount
                        collectiveCount * minCount
                    } else {
                        minCount
                    }
                    // Descendants are built with forceEntry and forceSelections null, so their
                    // hidden and min checks run without roster context. They receive the same
                    // ancestorPath as this entry, not one extended by this entry's id.
                    val childSelection = construct(
                        entry = innerEntry,
                        resources = resources,
                        from = from,
                        linked = linked,
                        collectiveCount = totalCount,
                        forceEntry = null,
                        ancestorPath = ancestorPath,
                        forceSelections = null
                    )
                    childSelection.number = totalCount.toString()
                    ForcesLog.d("      ✓ Added collective/squad child selection: ${childSelection.name} with number=$totalCount (parent=${collectiveCount ?: 1} × childMin=$minCount), profiles=${childSelection.profiles?.size ?: 0}")
                    allChildSelections.add(childSelection)
                } else {
                    // Create individual selections
                    repeat(minCount) {
                        // Each of the minCount copies is a separate construction with its own
                        // generated id and number "1". No collectiveCount is passed, so
                        // descendants are not multiplied.
                        val childSelection = construct(
                            entry = innerEntry,
                            resources = resources,
                            from = from,
                            linked = linked,
                            collectiveCount = null,
                            forceEntry = null,
                            ancestorPath = ancestorPath,
                            forceSelections = null
                        )
                        ForcesLog.d("      ✓ Added individual child selection: ${childSelection.name} with ${childSelection.profiles?.size ?: 0} profiles")
                        allChildSelections.add(childSelection)
                    }
                }
            } else {
                ForcesLog.d("      ✗ Skipped (no min constraint)")
            }
        }

        // 2. Process direct entryLinks to add shared SelectionEntries with min constraints
        ForcesLog.d("  SelectionConstructor: Processing ${entry.entryLinks?.size ?: 0} direct entryLinks for '${entry.name}'")
        // Step 2 handles only "selectionEntry" and "selectionEntryGroup" links; any other type
        // adds nothing. Min checks here call hasMinimumConstraint() without force context, unlike
        // step 1.
        entry.entryLinks?.filterIsInstance<EntryLinkVO>()?.forEach { entryLink ->
            ForcesLog.d("    EntryLink: ${entryLink.name} (type=${entryLink.type}, targetId=${entryLink.targetId})")

            when (entryLink.type) {
                "selectionEntry" -> {
                    // Check if entryLink or target has min constraint
                    val hasMinOnLink =
                        entryLink.constraints?.filterIsInstance<ConstraintVO>()?.any {
                            it.hasMinimumConstraint()
                        } ?: false

                    // Only resources.sharedSelectionEntries is searched here. When the target is
                    // absent, nothing is added even if the link has a min.
                    val targetEntry = resources.sharedSelectionEntries[entryLink.targetId]
                    val hasMinOnTarget =
                        targetEntry?.constraints?.filterIsInstance<ConstraintVO>()?.any {
                            it.hasMinimumConstraint()
                        } ?: false

                    ForcesLog.d("      hasMinOnLink=$hasMinOnLink, hasMinOnTarget=$hasMinOnTarget")

                    if (hasMinOnLink || hasMinOnTarget) {
                        ForcesLog.d("      ✓ Adding from entryLink: ${entryLink.name}")

                        // Construct selection from shared entry
                        if (targetEntry != null) {
                            // Get count with fallback for parent-scoped constraints
                            val linkMinFromConstraints =
                                entryLink.constraints?.filterIsInstance<ConstraintVO>()
                                    ?.filter { it.hasMinimumConstraint() }
                                    ?.mapNotNull { it.value?.toDoubleOrNull()?.toInt() }
                                    ?.maxOrNull()
                                // If no constraint on link, check target entry - only use parent-scoped values
                                    ?: targetEntry.constraints?.filterIsInstance<ConstraintVO>()
                                        ?.filter { it.scope == "parent" && it.hasMinimumConstraint() }
                                        ?.mapNotNull { it.value?.toDoubleOrNull()?.toInt() }
                                        ?.maxOrNull()
                                    ?: 0

                            // Apply collective count multiplier
                            val parentCollectiveCount = collectiveCount ?: 1
                            // The min comes from the link's own mins first, then from the target's
                            // parent-scoped mins, else 0. A value of 0 or below is raised to 1.
                            val valueFromConstraint =
                                if (linkMinFromConstraints > 0) linkMinFromConstraints else 1
                            // Example: parent count 5 and link min 2 give number 10. With no
                            // parent count and no usable min the number is 1.
                            val linkCount = parentCollectiveCount * valueFromConstraint

                            val linkSelection = construct(
                                entry = targetEntry,
                                resources = resources,
                                from = from,
                                linked = linked,
                                collectiveCount = linkCount,  // Pass the count down
                                forceEntry = null,
                                ancestorPath = ancestorPath,
                                forceSelections = null
                            )
                            // Assign costs from entryLink to the selection
                            // Copy so the selection doesn't share the link's list
                            if (entryLink.costs != null) {
                                linkSelection.costs = ArrayList(entryLink.costs!!)
                            }
                            // This replaces the entryId the recursive call set, so the link id
                            // becomes part of the path. Example: ancestorPath ["a"], link "L" and
                            // target "T" give "a::L::T".
                            linkSelection.entryId =
                                (ancestorPath + entryLink.id + targetEntry.id).joinToString(
                                    separator = "::"
                                )
                            linkSelection.number = linkCount.toString()
                            allChildSelections.add(linkSelection)
                        }
                    }
                }

                "selectionEntryGroup" -> {
                    // Handle selectionEntryGroup entryLinks (e.g., entryLink → "Weapon Options" group)
                    ForcesLog.d("      Found entryLink to selectionEntryGroup: ${entryLink.name} → ${entryLink.targetId}")
                    val group = resources.sharedSelectionEntryGroups[entryLink.targetId]
                    if (group != null) {
                        ForcesLog.d("      ✓ Found group in sharedSelectionEntryGroups: ${group.name}")
                        ForcesLog.d("      Group has ${group.selectionEntries?.size ?: 0} selectionEntries, ${group.entryLinks?.size ?: 0} entryLinks")

                        // Check if group is hidden by conditional modifiers
                        val shouldBeHidden = group.shouldGroupBeHidden(forceEntry, forceSelections)
                        if (shouldBeHidden) {
                            ForcesLog.d("      ⊘ Skipping group: hidden by conditional modifier")
                            return@forEach
                        }

                        // Child count before this group, to tell below whether the group
                        // added anything (gate for adding the group's default)
                        val childCountBeforeGroup = allChildSelections.size

                        // Process selectionEntries from the group (similar to selectionEntryGroups handling below)
                        group.selectionEntries?.filterIsInstance<SelectionEntryVO>()?.forEach { seInGroup ->
                            val hasMinOrAuto = seInGroup.constraints?.filterIsInstance<ConstraintVO>()?.any {
                                it.shouldAutoAdd(group.id, seInGroup, forceEntry, forceSelections, true)
                            } ?: false

                            ForcesLog.d("        Checking: ${seInGroup.name} (hasMinOrAuto=$hasMinOrAuto)")
                            seInGroup.constraints?.filterIsInstance<ConstraintVO>()?.forEach { c ->
                                ForcesLog.d("          constraint: type=${c.type}, scope=${c.scope}, value=${c.value}, automatic=${c.automatic}")
                            }

                            if (hasMinOrAuto) {
                                ForcesLog.d("        ✓ Adding: ${seInGroup.name}")
                                // Unlike the sibling paths, this recursion keeps forceEntry and
                                // forceSelections for the group member.
                                val sel = SelectionConstructor.construct(
                                    entry = seInGroup,
                                    resources = resources,
                                    from = from,
                                    linked = linked,
                                    forceEntry = forceEntry,
                                    ancestorPath = ancestorPath,
                                    forceSelections = forceSelections
                                )
                                sel.entryGroupId = group.id
                                sel.group = group.name
                                allChildSelections.add(sel)
                            }
                        }

                        // Also process entryLinks inside this group
                        group.entryLinks?.filterIsInstance<EntryLinkVO>()?.forEach { entryLinkInGroup ->
                            val hasMinOrAuto = entryLinkInGroup.constraints?.filterIsInstance<ConstraintVO>()?.any {
                                it.shouldAutoAdd() // No parent for EntryLinkVO
                            } ?: false

                            ForcesLog.d("        Checking entryLink: ${entryLinkInGroup.name} (hasMinOrAuto=$hasMinOrAuto)")
                            entryLinkInGroup.constraints?.filterIsInstance<ConstraintVO>()?.forEach { c ->
                                ForcesLog.d("          constraint: type=${c.type}, scope=${c.scope}, value=${c.value}, automatic=${c.automatic}")
                            }

                            if (hasMinOrAuto) {
                                ForcesLog.d("        Looking up entryLink targetId: ${entryLinkInGroup.targetId}")
                                var targetEntry = resources.sharedSelectionEntries[entryLinkInGroup.targetId]
                                ForcesLog.d("        Found in resources.sharedSelectionEntries: ${targetEntry?.name ?: "NULL"}")
                                // If not found, search in linked catalogues
                                if (targetEntry == null) {
                                    ForcesLog.d("        Searching ${linked.size} linked catalogues...")
                                    // This loop only logs every linked catalogue that holds the
                                    // target. The assignment that follows takes the first match in
                                    // list order.
                                    linked.forEachIndexed { idx, cat ->
                                        ForcesLog.d("          linked[$idx]: ${cat.name} (${cat.sharedSelectionEntries?.size ?: 0} sharedSelectionEntries)")
                                        cat.sharedSelectionEntries?.filterIsInstance<SelectionEntryVO>()?.find { it.id == entryLinkInGroup.targetId }?.let {
                                            ForcesLog.d("          ✓ FOUND in linked[$idx]: ${it.name}")
                                        }
                                    }
                                    targetEntry = linked.firstNotNullOfOrNull { cat ->
                                        cat.sharedSelectionEntries?.filterIsInstance<SelectionEntryVO>()
                                            ?.find { it.id == entryLinkInGroup.targetId }
                                    }
                                }
                                if (targetEntry != null) {
                                    ForcesLog.d("        ✓ Adding entryLink target: ${targetEntry.name}")
                                    val sel = SelectionConstructor.construct(
                                        entry = targetEntry,
                                        resources = resources,
                                        from = from,
                                        linked = linked,
                                        forceEntry = null,
                                        ancestorPath = ancestorPath,
                                        forceSelections = null
                                    )
                                    sel.entryGroupId = group.id
                                    sel.group = group.name
                                    allChildSelections.add(sel)
                                } else {
                                    ForcesLog.d("        ✗ NOT FOUND in resources or ${linked.size} linked catalogues for targetId: ${entryLinkInGroup.targetId}")
                                }
                            }
                        }

                        // If the group (or the link to it) requires a pick and nothing was
                        // added from it, add the group's default entry
                        val groupConstraints = (group.constraints ?: emptyList()) + (entryLink.constraints ?: emptyList())
                        // The group's constraints and those on the link to it are combined, so a
                        // min on either makes a pick required.
                        val groupRequiresPick = groupConstraints.filterIsInstance<ConstraintVO>().any { c ->
                            c.hasMinimumConstraint()
                        }
                        val groupLevelGroupDefaultId = group.resolvedDefaultId(resources)
                        val childWasAddedInGroup = allChildSelections.size > childCountBeforeGroup
                        // The default is added only when the group or the link to it has a min, a
                        // default id resolves, and neither loop above added a child. The loops
                        // only append, so the size comparison shows whether the group contributed
                        // anything.
                        if (groupRequiresPick && groupLevelGroupDefaultId != null && !childWasAddedInGroup) {
                            // The default is either one of the group's entry links or one of its inline entries
                            val defaultLink = group.entryLinks
                                ?.filterIsInstance<EntryLinkVO>()
                                ?.find { it.id == groupLevelGroupDefaultId }
                            val defaultTargetEntry = defaultLink?.let {
                                resources.sharedSelectionEntries[it.targetId]
                                    ?: linked.firstNotNullOfOrNull { cat ->
                                        cat.sharedSelectionEntries?.filterIsInstance<SelectionEntryVO>()
                                            ?.find { se -> se.id == it.targetId }
                                    }
                            }
                            // There are three outcomes. A default link with a resolvable target is
                            // built through the link overload. A default id that matches no link
                            // is looked up among the group's inline entries. A link whose target
                            // cannot be found gives null and is logged.
                            val defaultSelection = if (defaultLink != null && defaultTargetEntry != null) {
                                val sel = construct(
                                    link = defaultLink,
                                    resources = resources,
                                    entry = defaultTargetEntry,
                                    from = from,
                                    linked = linked,
                                    collectiveCount = collectiveCount,
                                    ancestorPath = ancestorPath
                                )
                                // Example: outer link "L", default link "D" and target "T" with an
                                // empty ancestorPath give "L::D::T". This replaces the entryId the
                                // overload assigned.
                                sel.entryId = (ancestorPath + entryLink.id + defaultLink.id + defaultTargetEntry.id)
                                    .joinToString(separator = "::")
                                sel
                            } else if (defaultLink == null) {
                                // Inline group member
                                group.selectionEntries
                                    ?.filterIsInstance<SelectionEntryVO>()
                                    ?.find { it.id == groupLevelGroupDefaultId }
                                    ?.let { seDefault ->
                                        construct(
                                            entry = seDefault,
                                            resources = resources,
                                            from = from,
                                            linked = linked,
                                            collectiveCount = collectiveCount,
                                            forceEntry = null,
                                            ancestorPath = ancestorPath,
                                            forceSelections = null
                                        )
                                    }
                            } else {
                                null
                            }
                            if (defaultSelection != null) {
                                defaultSelection.entryGroupId = group.id
                                defaultSelection.group = group.name
                                ForcesLog.d("        ✓ Added linked group default: ${defaultSelection.name} (group=${group.name})")
                                allChildSelections.add(defaultSelection)
                            } else {
                                ForcesLog.d("        ✗ Linked group default $groupLevelGroupDefaultId not resolvable in ${group.name}")
                            }
                        }
                    } else {
                        ForcesLog.d("      ✗ Group NOT FOUND in sharedSelectionEntryGroups for targetId: ${entryLink.targetId}")
                    }
                }
            }
        }

        // Also check selectionEntryGroups (nested groups like "0-1 Bolt Pistol", "2 Sarges")
        ForcesLog.d("========================================")
        ForcesLog.d("SelectionConstructor: Processing selectionEntryGroups for '${entry.name}' (ID: ${entry.id})")
        ForcesLog.d("  Total groups: ${entry.selectionEntryGroups?.size ?: 0}")
        ForcesLog.d("========================================")

        // Step 3 handles this entry's own groups. processNestedGroup shares this call's arguments
        // and appends to the same allChildSelections.
        entry.selectionEntryGroups?.filterIsInstance<SelectionEntryGroupVO>()?.forEach { group ->
            // Recursively processes a nested group; its selections carry the full group path
            fun processNestedGroup(nestedGroup: SelectionEntryGroupVO, parentGroupIds: List<String>) {
                // The path grows by one id per level. Example: "g1" then nested "g2" gives
                // ["g1","g2"].
                val currentGroupIds = parentGroupIds + nestedGroup.id

                ForcesLog.d("  ┌─ Processing group: ${nestedGroup.name} (ID: ${nestedGroup.id}) Path: $currentGroupIds")
                if (nestedGroup.shouldGroupBeHidden(forceEntry, forceSelections)) {
                    ForcesLog.d("  │  ⊘ Skipping group: hidden by conditional modifier")
                    return
                }

                val nestedDefaultId = nestedGroup.resolvedDefaultId(resources)
                // A group is required only with a parent-scoped "min" of at least 1. The value is
                // parsed as a double, so "1.0" counts, and a missing or non-numeric value counts
                // as 0.
                val nestedIsRequired = nestedGroup.constraints
                    ?.any { it.type == "min" && it.scope == "parent" && (it.value?.toDoubleOrNull() ?: 0.0) >= 1.0 }
                    ?: false
                // Example: ancestorPath ["a"] and group path ["g1","g2"] give "a::g1::g2".
                val nestedGroupId = (ancestorPath + currentGroupIds).joinToString(separator = "::")

                nestedGroup.selectionEntries?.filterIsInstance<SelectionEntryVO>()?.forEach { seInGroup ->
                    if (seInGroup.shouldEntryBeHidden(forceEntry, forceSelections)) {
                        ForcesLog.d("  │  ⊘ Skipping entry: ${seInGroup.name} (hidden by conditional modifier)")
                        return@forEach
                    }
                    val hasMin = seInGroup.constraints?.filterIsInstance<ConstraintVO>()?.any {
                        it.hasMinimumConstraint(sve = seInGroup, forceEntry = forceEntry, forceSelections = forceSelections)
                    } ?: false
                    val isDefault = seInGroup.id == nestedDefaultId && nestedIsRequired
                    if (hasMin || isDefault) {
                        val pooledCount = nestedGroup.pooledModelCount(seInGroup, forceEntry, forceSelections)
                        val selection = construct(
                            entry = seInGroup,
                            resources = resources,
                            from = from,
                            linked = linked,
                            collectiveCount = pooledCount.takeIf { it > 1 } ?: collectiveCount,
                            ancestorPath = ancestorPath
                        )
                        // A pooled count above 1 takes priority, then the parent count. Otherwise
                        // the number stays "1".
                        if (pooledCount > 1) {
                            selection.number = pooledCount.toString()
                        } else if (collectiveCount != null) {
                            selection.number = collectiveCount.toString()
                        }
                        selection.entryGroupId = nestedGroupId
                        selection.group = nestedGroup.name
                        ForcesLog.d("  │    → Added selection: ${selection.name} (ID: ${selection.id})")
                        allChildSelections.add(selection)
                    }
                }

                // The target is looked up in the shared entries first, then in linked catalogues.
                // A link that resolves to no selection entry, including a link to a group, is
                // skipped.
                nestedGroup.entryLinks?.filterIsInstance<EntryLinkVO>()?.forEach { entryLinkInGroup ->
                    val targetEntry = resources.sharedSelectionEntries[entryLinkInGroup.targetId]
                        ?: linked.firstNotNullOfOrNull { cat ->
                            cat.sharedSelectionEntries?.filterIsInstance<SelectionEntryVO>()
                                ?.find { it.id == entryLinkInGroup.targetId }
                        }
                        ?: return@forEach
                    val hasMinOnLink = entryLinkInGroup.constraints?.filterIsInstance<ConstraintVO>()
                        ?.any { it.hasMinimumConstraint() } ?: false
                    val hasMinOnTarget = targetEntry.constraints?.filterIsInstance<ConstraintVO>()
                        ?.any { it.hasMinimumConstraint() } ?: false
                    val groupHasMin = nestedGroup.constraints?.filterIsInstance<ConstraintVO>()
                        ?.any { it.hasMinimumConstraint() } ?: false
                    val isDefault = entryLinkInGroup.id == nestedDefaultId
                    // For a link default, any min on the group counts. An inline default needs a
                    // parent-scoped min of at least 1.
                    if (hasMinOnLink || hasMinOnTarget || (isDefault && groupHasMin)) {
                        val linkSelection = construct(
                            entry = targetEntry,
                            resources = resources,
                            from = from,
                            linked = linked,
                            collectiveCount = collectiveCount,
                            ancestorPath = ancestorPath
                        )
                        if (entryLinkInGroup.costs != null) {
                            linkSelection.costs = ArrayList(entryLinkInGroup.costs!!)
                        }
                        linkSelection.entryId = (ancestorPath + entryLinkInGroup.id + targetEntry.id).joinToString(separator = "::")
                        linkSelection.entryGroupId = nestedGroupId
                        linkSelection.group = nestedGroup.name
                        allChildSelections.add(linkSelection)
                    }
                }

                nestedGroup.selectionEntryGroups?.filterIsInstance<SelectionEntryGroupVO>()?.forEach { deeper ->
                    processNestedGroup(deeper, currentGroupIds)
                }
                ForcesLog.d("  └─ Done with group: ${nestedGroup.name}")
            }

            ForcesLog.d("  ┌─ Processing group: ${group.name} (ID: ${group.id})")
            ForcesLog.d("  │  defaultSelectionEntryId: ${group.defaultSelectionEntryId}")

            val defaultId = group.resolvedDefaultId(resources)
            val groupIsRequired = group.constraints
                ?.any { it.type == "min" && it.scope == "parent" && (it.value?.toDoubleOrNull() ?: 0.0) >= 1.0 }
                ?: false
            ForcesLog.d("  │  Has ${group.selectionEntries?.size ?: 0} selectionEntries")
            ForcesLog.d("  │  Has ${group.entryLinks?.size ?: 0} entryLinks")
            ForcesLog.d("  │  Has ${group.selectionEntryGroups?.size ?: 0} nested groups")

            // Debug: Show group constraints
            ForcesLog.d("  │  Constraints: ${group.constraints?.size ?: 0}")
            group.constraints?.forEach { constraint ->
                ForcesLog.d("  │    - ${constraint.type} ${constraint.field} = ${constraint.value} (scope: ${constraint.scope})")
            }

            // Check if group should be hidden by conditional modifiers
            val shouldBeHidden = group.shouldGroupBeHidden(forceEntry, forceSelections)
            if (shouldBeHidden) {
                ForcesLog.d("  │  ⊘ Skipping group: hidden by conditional modifier")
                return@forEach
            }

            // Process selection entries in this group
            group.selectionEntries?.filterIsInstance<SelectionEntryVO>()?.forEach { seInGroup ->
                // Check if this selectionEntry should be hidden by conditional modifiers
                if (seInGroup.shouldEntryBeHidden(forceEntry, forceSelections)) {
                    ForcesLog.d("  │  ⊘ Skipping entry: ${seInGroup.name} (hidden by conditional modifier)")
                    return@forEach
                }

                val hasMinConstraint = seInGroup.constraints?.filterIsInstance<ConstraintVO>()?.any {
                    it.hasMinimumConstraint(sve = seInGroup, forceEntry = forceEntry, forceSelections = forceSelections)
                } ?: false

                // The group's default entry is added when the group itself is required
                val isDefault = (seInGroup.id == defaultId) && groupIsRequired

                if (hasMinConstraint || isDefault) {
                    ForcesLog.d("  │  ✓ Adding entry: ${seInGroup.name} (hasMin=$hasMinConstraint, isDefault=$isDefault)")
                    // Pooled quantity from the group; non-model members are multiplied by the parent count
                    val pooledChildCount = group.pooledModelCount(seInGroup, forceEntry, forceSelections)
                    // Models keep the group's pooled count. Other members with a pool above 1 are
                    // multiplied by the parent count. Example: pool 2 with parent collectiveCount
                    // 5 gives 2 for a model and 10 for a non-model.
                    val pooledChildCountForPropagation = if (seInGroup.type == "model" || pooledChildCount <= 1) {
                        pooledChildCount
                    } else {
                        pooledChildCount * (collectiveCount ?: 1)
                    }
                    val selection = SelectionConstructor.construct(
                        entry = seInGroup,
                        resources = resources,
                        from = from,
                        linked = linked,
                        collectiveCount = pooledChildCountForPropagation.takeIf { it > 1 } ?: collectiveCount,
                        forceEntry = null,
                        ancestorPath = ancestorPath,
                        forceSelections = null
                    )
                    // The number is chosen in this order: the propagated pool count above 1;
                    // otherwise, when this entry is collective or has a count, the inherited
                    // count. That inherited count is collectiveCount, else the largest numeric min
                    // on this entry, else 3. When neither case applies, the number stays "1".
                    if (pooledChildCountForPropagation > 1) {
                        selection.number = pooledChildCountForPropagation.toString()
                    } else if (entry.collective == "true" || collectiveCount != null) {
                        // Inherit collective count for weapon requirements
                        val inheritedCount = collectiveCount ?: (entry.constraints?.filterIsInstance<ConstraintVO>()
                            ?.filter { it.hasMinimumConstraint() }
                            ?.mapNotNull { it.value?.toDoubleOrNull()?.toInt() }
                            ?.maxOrNull() ?: 3)
                        selection.number = inheritedCount.toString()
                    }
                    // Example: ancestorPath ["a","b"] and group "g" give "a::b::g"; at top level
                    // the result is just "g".
                    selection.entryGroupId = (ancestorPath + group.id).joinToString(separator = "::").ifEmpty { group.id }
                    selection.group = group.name // Use the immediate parent group name for UI
                    ForcesLog.d("  │    → Added selection: ${selection.name} (ID: ${selection.id})")
                    allChildSelections.add(selection)
                } else {
                    ForcesLog.d("  │  ✗ Skipped: ${seInGroup.name} (hasMin=$hasMinConstraint, isDefault=$isDefault)")
                }
            }

            // Also process entryLinks inside this group (SEG can carry min constraints!)
            group.entryLinks?.filterIsInstance<EntryLinkVO>()?.forEach { entryLinkInGroup ->
                // Check if entryLink has min constraint
                val hasMinOnLink = entryLinkInGroup.constraints?.filterIsInstance<ConstraintVO>()?.any {
                    it.hasMinimumConstraint()
                } ?: false

                ForcesLog.d("  │  Looking up entryLink targetId: ${entryLinkInGroup.targetId}")
                var targetEntry = resources.sharedSelectionEntries[entryLinkInGroup.targetId]
                if (targetEntry == null) {
                    ForcesLog.d("  │  Not in resources, searching ${linked.size} linked catalogues...")
                    targetEntry = linked.firstNotNullOfOrNull { cat ->
                        cat.sharedSelectionEntries?.filterIsInstance<SelectionEntryVO>()
                            ?.find { it.id == entryLinkInGroup.targetId }
                            ?.also { ForcesLog.d("  │  ✓ Found in linked catalogue: ${cat.name}") }
                    }
                }

                // Handle entryLinks to a selectionEntryGroup: add that group's default when required
                if (targetEntry == null && entryLinkInGroup.type == "selectionEntryGroup") {
                    if (!shouldLinkBeHidden(entryLinkInGroup, forceEntry, forceSelections)) {
                        val targetGroup = resources.sharedSelectionEntryGroups[entryLinkInGroup.targetId]
                            ?: linked.firstNotNullOfOrNull { cat ->
                                cat.sharedSelectionEntryGroups?.filterIsInstance<SelectionEntryGroupVO>()
                                    ?.find { it.id == entryLinkInGroup.targetId }
                            }

                        // The linked group counts as required when it has its own min, when the
                        // link has a min, or when the outer group has a min and this link is
                        // either its only member or its default.
                        val outerGroupHasMin = group.constraints?.filterIsInstance<ConstraintVO>()
                            ?.any { it.hasMinimumConstraint() } ?: false

                        // All direct members are counted, whether entries, links or nested groups.
                        // A total of 1 means this link is the outer group's only choice.
                        val outerMemberCount = (group.selectionEntries?.size ?: 0) +
                                               (group.entryLinks?.size ?: 0) +
                                               (group.selectionEntryGroups?.size ?: 0)

                        val linkHasMin = entryLinkInGroup.constraints
                            ?.filterIsInstance<ConstraintVO>()
                            ?.any { it.hasMinimumConstraint() } ?: false

                        // The linked group counts as required from outside when the link has a
                        // min. It also counts when the outer group has a min and this link is
                        // either its only member or its default.
                        val segChildRequiredFromOutside = linkHasMin || (
                            outerGroupHasMin &&
                            (outerMemberCount == 1 || defaultId == entryLinkInGroup.id)
                        )

                        val segHasMin = targetGroup?.constraints
                            ?.filterIsInstance<ConstraintVO>()
                            ?.any { it.hasMinimumConstraint() } == true ||
                            segChildRequiredFromOutside

                        val segDefaultId = targetGroup?.defaultSelectionEntryId
                        ForcesLog.d("  │  entryLink is selectionEntryGroup: targetSEG=${targetGroup?.name}, segHasMin=$segHasMin, segDefaultId=$segDefaultId")

                        // The outer group's default is a different member
                        val userChoseAnother = defaultId != null && defaultId != entryLinkInGroup.id
                        // The linked group's default is added only when the group resolves, is
                        // required, names a default, and the outer group's default is not some
                        // other member. An outer group with no default never blocks it.
                        if (targetGroup != null && segHasMin && segDefaultId != null && !userChoseAnother) {
                            val defaultLink = targetGroup.entryLinks?.filterIsInstance<EntryLinkVO>()?.find { it.id == segDefaultId }
                            val defaultEntry = if (defaultLink != null) {
                                resources.sharedSelectionEntries[defaultLink.targetId]
                                    ?: linked.firstNotNullOfOrNull { cat ->
                                        cat.sharedSelectionEntries?.filterIsInstance<SelectionEntryVO>()
                                            ?.find { it.id == defaultLink.targetId }
                                    }
                            } else {
                                targetGroup.selectionEntries?.filterIsInstance<SelectionEntryVO>()?.find { it.id == segDefaultId }
                            }
                            ForcesLog.d("  │  defaultLink=${defaultLink?.name}, defaultEntry=${defaultEntry?.name}")
                            if (defaultEntry != null && defaultLink != null) {
                                val defaultSelection = construct(
                                    entry = defaultEntry,
                                    resources = resources,
                                    from = from,
                                    linked = linked,
                                    collectiveCount = null,
                                    forceEntry = null,
                                    ancestorPath = ancestorPath,
                                    forceSelections = null
                                )
                                val minCount = resolvedGroupMinCount(targetGroup, entryLinkInGroup, forceEntry, forceSelections)
                                // Cap by the default entry's own max selections
                                val memberMax = defaultEntry.constraints?.filterIsInstance<ConstraintVO>()
                                    ?.filter { it.type == "max" && it.field == "selections" }
                                    ?.mapNotNull { it.value?.toDoubleOrNull()?.toInt() }
                                    ?.filter { it >= 0 }
                                    ?.minOrNull() ?: Int.MAX_VALUE
                                // Multiply by the parent collectiveCount
                                val perModelCount = minOf(minCount, memberMax)
                                // The count is the smaller of the group min and the default
                                // entry's smallest non-negative max selections. It is then
                                // multiplied by the parent count. Example: min 3, member max 2,
                                // parent count 5 gives number 10. A count of 1 or less leaves the
                                // number at "1", even under a collective parent.
                                if (perModelCount > 1) {
                                    defaultSelection.number = (perModelCount * (collectiveCount ?: 1)).toString()
                                }
                                defaultSelection.entryId = (ancestorPath + entryLinkInGroup.id + defaultLink.id + defaultEntry.id).joinToString(separator = "::")
                                defaultSelection.entryGroupId = (ancestorPath + targetGroup.id).joinToString(separator = "::").ifEmpty { targetGroup.id }
                                defaultSelection.group = targetGroup.name
                                ForcesLog.d("  │  ✓ Added SEG default: ${defaultSelection.name} (entryGroupId=${defaultSelection.entryGroupId})")
                                allChildSelections.add(defaultSelection)
                            }
                        }
                    }
                    // Group-typed links whose id matched no selection entry always stop here,
                    // whether or not a default was added. They never reach the entry path below.
                    return@forEach
                }

                if (targetEntry == null) {
                    ForcesLog.d("  │  ✗ NOT FOUND in resources or linked catalogues for targetId: ${entryLinkInGroup.targetId}")
                }

                // Check if target entry has min constraint
                val hasMinOnTarget = targetEntry?.constraints?.filterIsInstance<ConstraintVO>()?.any {
                    it.hasMinimumConstraint()
                } ?: false

                // Whether this link is the group's default and the group has a min
                val isDefault = (entryLinkInGroup.id == defaultId)
                val groupRequiresMin = group.constraints?.filterIsInstance<ConstraintVO>()?.any {
                    it.hasMinimumConstraint()
                } ?: false

                // Check for defaultAmount="1" only when the target member itself is visible.
                val targetMemberIsVisible = targetEntry != null && targetEntry.hidden != "true"
                // The exact string "1" is required, so values such as "1,0" count only through the
                // index rule below. A missing or hidden target never counts as a default.
                val hasDefaultAmountOnTarget = targetMemberIsVisible && targetEntry?.defaultAmount == "1"
                val hasDefaultAmountOnLink = targetMemberIsVisible && entryLinkInGroup.defaultAmount == "1"

                // When a defaultAmount group index is given (from a defaultAmount split), this member
                // is a default for that group if its defaultAmount has a non-zero value at that position
                val defaultAmountList = entryLinkInGroup.defaultAmount?.split(",")?.mapNotNull { it.trim().toIntOrNull() }
                // Example: defaultAmount "1,0" is a default for index 0 and not for index 1. An
                // index past the end of the list, or no index at all, gives false.
                val isDefaultForThisGroup = if (defaultAmountGroupIndex != null && defaultAmountList != null) {
                    defaultAmountGroupIndex < defaultAmountList.size && defaultAmountList[defaultAmountGroupIndex] > 0
                } else {
                    false
                }

                ForcesLog.d("  │  EntryLink: ${entryLinkInGroup.name} - hasMinOnLink=$hasMinOnLink, hasMinOnTarget=$hasMinOnTarget, isGroupDefault=$isDefault, groupHasMin=$groupRequiresMin, isDefaultForThisGroup=$isDefaultForThisGroup (groupIndex=$defaultAmountGroupIndex, defaultAmount=${entryLinkInGroup.defaultAmount})")

                // When processing a specific defaultAmount group (e.g. splitting "1,1" weapons),
                // only add the link that is designated as defaulted for THAT group.
                val shouldAdd = if (defaultAmountGroupIndex != null) {
                    // While building one part of a defaultAmount split, the group-default rule and
                    // the plain defaultAmount "1" rule are ignored. Only mins and the per-index
                    // default can add a link.
                    hasMinOnLink || hasMinOnTarget || isDefaultForThisGroup
                } else {
                    hasMinOnLink || hasMinOnTarget || (isDefault && groupRequiresMin) || hasDefaultAmountOnTarget || hasDefaultAmountOnLink
                }

                if (shouldAdd) {
                    ForcesLog.d("  │  ✓ Processing entryLink: ${entryLinkInGroup.name}")
                    // Construct selection from shared entry
                    if (targetEntry != null) {
                        ForcesLog.d("  │  [POOL-CHECK] group='${group.name}' allConstraints=${group.constraints?.filterIsInstance<ConstraintVO>()?.map { "${it.type}/${it.scope}=${it.value}" }}")
                        // --- GROUP POOL MIN PROPAGATION ---
                        // If this group has a fixed pool count (groupPoolMin > 1, groupPoolMin == groupPoolMax)
                        // and the target is a model, propagate the pool count down as collectiveCount.
                        val groupPoolMin = group.constraints
                            ?.filterIsInstance<ConstraintVO>()
                            ?.filter { it.type == "min" }
                            ?.firstOrNull()?.value?.toDoubleOrNull()?.toInt() ?: 0
                        val groupPoolMax = group.constraints
                            ?.filterIsInstance<ConstraintVO>()
                            ?.filter { it.type == "max" }
                            ?.firstOrNull()?.value?.toDoubleOrNull()?.toInt() ?: 0
                        // A fixed pool needs a min above 1 equal to the max, and a model target.
                        // Example: min 5 and max 5 put all 5 models on one selection with number
                        // 5. The first min and the first max of any scope are used, and a missing
                        // or non-numeric value counts as 0.
                        val isGroupPoolFixed = groupPoolMin > 1 && groupPoolMin == groupPoolMax && targetEntry.type == "model"
                        val effectiveCollectiveCount = if (isGroupPoolFixed) groupPoolMin else collectiveCount
                        ForcesLog.d("  │  [POOL-CHECK] groupPoolMin=$groupPoolMin, groupPoolMax=$groupPoolMax, isFixedPool=$isGroupPoolFixed, effectiveCollectiveCount=$effectiveCollectiveCount")

                        // Min from the link's own constraints
                        val effectiveMinFromConstraints = entryLinkInGroup.constraints?.filterIsInstance<ConstraintVO>()
                            ?.filter { it.hasMinimumConstraint() }
                            ?.mapNotNull { it.value?.toDoubleOrNull()?.toInt() }
                            ?.maxOrNull() ?: 0
                        val linkMaxConstraint = entryLinkInGroup.constraints?.filterIsInstance<ConstraintVO>()
                            ?.filter { it.type == "max" && it.field == "selections" }
                            ?.mapNotNull { it.value?.toDoubleOrNull()?.toInt() }
                            ?.filter { it >= 0 }
                            ?.minOrNull()
                        // The group default fills the part of the group min not covered by mandatory members
                        val slotsBeforeCurrentDefault = if (isDefault && groupRequiresMin && !isGroupPoolFixed) {
                            // The group default fills whatever part of the group's first min is
                            // not covered by group.mandatoryMembersMin for this link's id. For
                            // example, a group min of 3 and a mandatory-members value of 1 leaves
                            // 2. A negative result is harmless because the max() on the next line
                            // keeps the link's own min.
                            groupPoolMin - group.mandatoryMembersMin(entryLinkInGroup.id)
                        } else {
                            0
                        }
                        // Example: a link min of 1 and 2 open group slots give 2. The link's
                        // non-negative max selections then caps the result, so a max of 1 would
                        // reduce it to 1.
                        val effectiveMin = max(effectiveMinFromConstraints, slotsBeforeCurrentDefault)

                        // Cap by the link's max selections
                        val effectiveMinCapped = if (linkMaxConstraint != null && effectiveMin > linkMaxConstraint) {
                            linkMaxConstraint
                        } else {
                            effectiveMin
                        }

                        // Non-model targets are multiplied by the parent count
                        val childCreationCount = if (targetEntry.type != "model" && effectiveMinCapped > 1) {
                            // Only non-model targets with a count above 1 are multiplied by the
                            // parent count. Example: link min 2 with parent count 5 gives number
                            // 10, while a model target keeps 2.
                            effectiveMinCapped * (effectiveCollectiveCount ?: 1)
                        } else {
                            effectiveMinCapped
                        }

                        val linkSelection = construct(
                            entry = targetEntry,
                            resources = resources,
                            from = from,
                            linked = linked,
                            collectiveCount = effectiveCollectiveCount,
                            forceEntry = null,
                            ancestorPath = ancestorPath,
                            forceSelections = null
                        )
                        // Assign costs from entryLink to the selection
                        // Copy so the selection doesn't share the link's list
                        if (entryLinkInGroup.costs != null) {
                            linkSelection.costs = ArrayList(entryLinkInGroup.costs!!)
                        }
                        linkSelection.entryId = (ancestorPath + entryLinkInGroup.id + targetEntry.id).joinToString(separator = "::")
                        linkSelection.entryGroupId = (ancestorPath + group.id).joinToString(separator = "::").ifEmpty { group.id }
                        linkSelection.group = group.name

                        // Apply count to the selection
                        // Priority: fixed group pool > link count > collective count
                        if (isGroupPoolFixed) {
                            // Fixed pool: all N models on ONE selection
                            linkSelection.number = groupPoolMin.toString()
                        } else if (childCreationCount > 1) {
                            linkSelection.number = childCreationCount.toString()
                        } else if (effectiveCollectiveCount != null && effectiveCollectiveCount > 1) {
                            linkSelection.number = effectiveCollectiveCount.toString()
                        }

                        ForcesLog.d("  │  [POOL-CHECK] linkSelection='${linkSelection.name}' number='${linkSelection.number}' childSelections=${linkSelection.selections?.size ?: 0}")
                        linkSelection.selections?.forEach { child ->
                            ForcesLog.d("  │    child='${child.name}' number='${child.number}'")
                        }

                        allChildSelections.add(linkSelection)
                    }
                }
            }
            ForcesLog.d("  │")

            // Recursively process nested groups
            ForcesLog.d("  │  Nested Groups: ${group.selectionEntryGroups?.size ?: 0}")
            group.selectionEntryGroups?.filterIsInstance<SelectionEntryGroupVO>()?.forEach { nested ->
                processNestedGroup(nested, listOf(group.id))
            }

            ForcesLog.d("  └─ Done with group: ${group.name}")
        }

        ForcesLog.d("========================================")
        ForcesLog.d("Total selections added to '${entry.name}': ${allChildSelections.size}")
        allChildSelections.forEach { sel ->
            ForcesLog.d("  - ${sel.name} (entryId: ${sel.entryId}, entryGroupId: ${sel.entryGroupId})")
        }
        ForcesLog.d("========================================")

        // Categories, profiles and rules for this entry
        val categories: MutableList<CategoryVO> = mutableListOf()
        // Only profiles visible for this force and catalogue
        val profiles = gatherProfilesFor(entry, resources)
            .filterVisibleProfiles(forceEntry, forceSelections, from.id)

        // Rule sources for this entry; filtered once the selection is built
        val ruleSources = gatherRuleSources(entry, resources)

        // Add categories from the entry's category links
        entry.categoryLinks?.filterIsInstance<CategoryLinkVO>()?.forEach { categoryLink ->
            categoryFor(categoryLink, resources)?.let { categories.add(it) }
        }

        // Handle MODIFIER TYPE "setPrimary" to set the primary category.
        entry.processSetPrimaryCategoryModifiersOnEntry(categories, resources, forceEntry, forceSelections)

        // Process self-scoped category-add modifiers once per entry.
        entry.processSelfCategoryAddModifiersOnEntry(categories, resources, forceEntry, forceSelections)

        // Build fullEntryId: if ancestorPath is empty, entryId is just the entry's ID
        val fullEntryId = if (ancestorPath.isNotEmpty()) {
            (ancestorPath + entry.id).joinToString(separator = "::")
        } else {
            // Example: ancestorPath ["a","b"] and entry "e" give "a::b::e". Callers that build
            // this entry from a link overwrite it with a path that includes the link id.
            entry.id
        }

        // Generate unique ID for the selection wrapper
        val selectionId = UUIDGenerator.generateId()

        // Number "1" and a null entryGroupId are defaults that callers overwrite. The rules start
        // as every gathered source so the selection is complete when handed to the evaluators;
        // they are narrowed below.
        val selection = SelectionVO(
            id = selectionId,
            name = entry.name,
            customName = null,
            entryId = fullEntryId,
            entryGroupId = null,
            number = "1",
            type = entry.type,
            isUnmodified = null,
            modifiers = null,
            conditionGroups = null,
            profiles = ArrayList(profiles),
            costs = entry.costs,
            selections = ArrayList(allChildSelections),
            rules = ArrayList(ruleSources.map { it.rule }),
            categories = ArrayList(categories)
        )

        // Apply name modifiers to the selection name BEFORE filtering rules
        val modifiedName = ModifierEvaluator.evaluateNameModifiers(selection, entry)
        selection.name = modifiedName

        // Keep only the rules visible at construction time
        selection.rules = ArrayList(
            ruleSources.visibleRulesAtConstruction(
                selection = selection,
                forceEntry = forceEntry,
                forceSelections = forceSelections,
                resources = resources
            )
        )

        // Handle MODIFIER TYPE "add" for entry links
        val existingSelections = selection.selections ?: ArrayList()

        // After the selection is built, each link constraint is evaluated against it. A result of
        // Add appends the link's target unless a child with the expected entryId is already
        // present. Only shared entries are searched for that target.
        entry.entryLinks?.filterIsInstance<EntryLinkVO>()?.forEach { entryLink ->
            entryLink.constraints?.filterIsInstance<ConstraintVO>()?.forEach { constraint ->
                val operation = ConstraintEvaluator.operate(constraint, selection)
                if (operation == ConstraintEvaluator.Operation.Add) {
                    // This follows the same pattern the link path above assigns, ancestorPath +
                    // link id + target id. A child already added there is therefore not added a
                    // second time by an Add operation.
                    val expectedEntryId = (ancestorPath + entryLink.id + entryLink.targetId).joinToString(separator = "::")
                    val alreadyExists = existingSelections.any { it.entryId == expectedEntryId }
                    if (!alreadyExists) {
                        val targetEntry = resources.sharedSelectionEntries[entryLink.targetId]
                        if (targetEntry != null) {
                            val childSelection = SelectionConstructor.construct(
                                link = entryLink,
                                resources = resources,
                                entry = targetEntry,
                                from = from,
                                linked = linked,
                                ancestorPath = ancestorPath
                            )
                            existingSelections.add(childSelection)
                        }
                    }
                }
            }
        }
        // The assignment also covers the case where selections was null and a new list was
        // created.
        selection.selections = existingSelections

        // This runs last, after the Add-operation children have been appended.
        selection.normalizeLineCosts(resources, entry.costs)

        return selection
    }


    private fun normalizeLineCosts(
        selection: SelectionVO,
        resources: RosterEditingResourcesInterface,
        rootRates: List<CostVO>?
    ) {
        normalizeLineCostsWalk(resources, selection, rootRates)
    }

    fun gatherCatalogueProfiles(entry: SelectionEntryVO, resources: RosterEditingResourcesInterface): List<ProfileVO> =
        gatherProfilesFor(entry, resources)

    fun gatherCatalogueProfileSources(
        entry: SelectionEntryVO,
        resources: RosterEditingResourcesInterface
    ): List<InfoVisibility.SourcedProfile> = gatherProfileSources(entry, resources)

    /**
     * Profils portés par une sélection précise : ceux de l'entrée + ceux de l'entryLink
     * de la sélection (profils inline et infoLinks) + ceux de la SelectionEntryGroup de
     * la sélection. Les profils dont l'id est déjà présent sont écartés.
     */
    fun gatherSelectionProfileSources(
        selection: SelectionVO,
        entry: SelectionEntryVO,
        resources: RosterEditingResourcesInterface
    ): List<InfoVisibility.SourcedProfile> {
        val own = gatherProfileSources(entry, resources)
        val seen = own.mapTo(HashSet()) { it.profile.id }
        val added = mutableListOf<InfoVisibility.SourcedProfile>()

        // Via l'entryLink référencé par la sélection
        linkOf(selection, entry, resources)?.let { link ->
            link.profiles?.forEach { added += InfoVisibility.SourcedProfile(it) }
            // InfoLinks of any type other than profile or infoGroup add nothing.
            link.infoLinks?.forEach { il ->
                when (il.type) {
                    "profile" -> resources.sharedProfiles[il.targetId]
                        ?.let { added += InfoVisibility.SourcedProfile(it, il) }
                    "infoGroup" -> added += profilesOfSharedInfoGroup(il.targetId, il, emptyList(), resources, mutableSetOf())
                }
            }
        }

        // Via la SelectionEntryGroup portée par la sélection
        groupOf(selection, entry, resources)?.profiles?.forEach { added += InfoVisibility.SourcedProfile(it) }

        // seen starts with the entry's own ids, so an added profile is kept only if its id is new,
        // and only its first occurrence survives. The own list is never deduplicated.
        return own + added.filter { seen.add(it.profile.id) }
    }

    /** Règles portées par une sélection précise : celles de l'entrée + celles de son entryLink. */
    fun gatherSelectionRuleSources(
        selection: SelectionVO,
        entry: SelectionEntryVO,
        resources: RosterEditingResourcesInterface
    ): List<InfoVisibility.SourcedRule> {
        val own = gatherRuleSources(entry, resources)
        val seen = own.mapTo(HashSet()) { it.catalogueRule.id }
        val added = mutableListOf<InfoVisibility.SourcedRule>()
        linkOf(selection, entry, resources)?.infoLinks?.forEach { il ->
            when (il.type) {
                "rule" -> resources.sharedRules[il.targetId]?.let { added += linkedRule(it, il) }
                "infoGroup" -> added += rulesOfSharedInfoGroup(il.targetId, il, emptyList(), resources, mutableSetOf())
            }
        }
        // Same rule as for profiles: linked rules whose id is already present, or that repeat
        // among themselves, are dropped in order of appearance.
        return own + added.filter { seen.add(it.catalogueRule.id) }
    }

    /** EntryLink référencé par la sélection (avant-dernier segment de l'entryId), s'il cible l'entrée. */
    private fun linkOf(
        selection: SelectionVO,
        entry: SelectionEntryVO,
        resources: RosterEditingResourcesInterface
    ): EntryLinkVO? {
        // The entryId is a "::" path whose next-to-last segment is the link id, e.g. "x::L::E"
        // gives "L".
        val parts = selection.entryId.split("::")
        // A single-segment id carries no link.
        if (parts.size < 2) return null
        val link = resources.entryLinksById[parts[parts.size - 2]] ?: return null
        // A link found by id is ignored unless it targets this very entry.
        return link.takeIf { it.targetId == entry.id }
    }

    /**
     * SelectionEntryGroup portée par la sélection (via selection.entryGroupId) qui contient
     * l'entrée.
     */
    private fun groupOf(
        selection: SelectionVO,
        entry: SelectionEntryVO,
        resources: RosterEditingResourcesInterface
    ): SelectionEntryGroupVO? {
        // Only the last "::" segment is the group id. A null id, or one ending in "::", yields no
        // group.
        val gid = selection.entryGroupId?.substringAfterLast("::")?.takeIf { it.isNotEmpty() }
            ?: return null
        val group = resources.sharedSelectionEntryGroups[gid] ?: return null
        // The group counts whether it lists the entry directly or through an entryLink.
        val contains = group.selectionEntries?.any { it.id == entry.id } == true ||
            group.entryLinks?.any { it.targetId == entry.id } == true
        return group.takeIf { contains }
    }

    fun gatherCatalogueRuleSources(
        entry: SelectionEntryVO,
        resources: RosterEditingResourcesInterface
    ): List<InfoVisibility.SourcedRule> = gatherRuleSources(entry, resources)

    private fun gatherProfilesFor(entry: SelectionEntryVO, resources: RosterEditingResourcesInterface): List<ProfileVO> =
        gatherProfileSources(entry, resources).map { it.profile }

    /** Every profile of an entry, each with the [InfoGroupVO] path that leads to it. */
    private fun gatherProfileSources(
        entry: SelectionEntryVO,
        resources: RosterEditingResourcesInterface,
    ): List<InfoVisibility.SourcedProfile> {
        // Output order: the entry's own profiles, then linked shared profiles, then shared-group
        // profiles, then those from the entry's own groups.
        val out = mutableListOf<InfoVisibility.SourcedProfile>()

        // Profiles defined directly on the entry.
        entry.profiles?.filterIsInstance<ProfileVO>()?.forEach {
            out += InfoVisibility.SourcedProfile(it)
        }

        // Info links on the entry itself pull in shared profiles first...
        entry.infoLinks?.filterIsInstance<InfoLinkVO>()?.forEach { infoLink ->
            if (infoLink.type == "profile") {
                resources.sharedProfiles[infoLink.targetId]?.let {
                    out += InfoVisibility.SourcedProfile(it, link = infoLink)
                }
            }
        }

        // ...and then the profiles of the shared info groups they reach.
        entry.infoLinks?.filterIsInstance<InfoLinkVO>()?.filter { it.type == "infoGroup" }?.forEach { infoLink ->
            out += profilesOfSharedInfoGroup(
                infoLink.targetId, infoLink, emptyList(), resources, mutableSetOf(),
            )
        }

        // The entry's own groups start the path as a container with no link.
        entry.infoGroups?.forEach { infoGroup ->
            val path = listOf(InfoVisibility.Container(infoGroup))

            // Profiles defined directly on the group.
            infoGroup.profiles?.forEach {
                out += InfoVisibility.SourcedProfile(it, containers = path)
            }

            infoGroup.infoLinks?.forEach { infoLink ->
                when (infoLink.type) {
                    // A profile link reached through a group keeps the group as its container.
                    "profile" -> resources.sharedProfiles[infoLink.targetId]?.let {
                        out += InfoVisibility.SourcedProfile(it, link = infoLink, containers = path)
                    }
                    "infoGroup" -> out += profilesOfSharedInfoGroup(
                        infoLink.targetId, infoLink, path, resources, mutableSetOf(),
                    )
                }
            }
        }

        return out
    }

    /**
     * All of the profiles reachable from a (possibly nested) shared info group, keeping track of
     * every group traversed to get there. Groups already in [visited] are skipped.
     */
    private fun profilesOfSharedInfoGroup(
        id: String,
        viaLink: InfoLinkVO,
        enclosing: List<InfoVisibility.Container>,
        resources: RosterEditingResourcesInterface,
        visited: MutableSet<String>,
    ): List<InfoVisibility.SourcedProfile> {
        // add() returns false for an id already seen, so a group that links back to itself or an
        // ancestor ends the recursion. The set is shared down one chain only: each top-level link
        // starts a fresh set, so one group reached by two links is listed twice.
        if (!visited.add(id)) return emptyList()
        // A link to an unknown group adds nothing, but its id stays marked as visited for the rest
        // of this chain.
        val group = resources.sharedInfoGroups[id] ?: return emptyList()
        // The path holds the enclosing groups first, then this group with the link that reached
        // it. For example, entry group G links shared group A, which links shared group B; a
        // profile in B gets containers [G, A, B].
        val path = enclosing + InfoVisibility.Container(group, viaLink)
        val out = mutableListOf<InfoVisibility.SourcedProfile>()

        group.profiles?.forEach {
            out += InfoVisibility.SourcedProfile(it, containers = path)
        }
        group.infoLinks?.forEach { link ->
            when (link.type) {
                "profile" -> resources.sharedProfiles[link.targetId]?.let {
                    out += InfoVisibility.SourcedProfile(it, link = link, containers = path)
                }
                "infoGroup" -> out += profilesOfSharedInfoGroup(
                    link.targetId, link, path, resources, visited,
                )
            }
        }
        return out
    }

    /**
     * All of the rules reachable from a (possibly nested) shared info group, keeping track of every
     * group traversed to get there. Groups already in [visited] are skipped.
     */
    private fun rulesOfSharedInfoGroup(
        id: String,
        viaLink: InfoLinkVO,
        enclosing: List<InfoVisibility.Container>,
        resources: RosterEditingResourcesInterface,
        visited: MutableSet<String>,
    ): List<InfoVisibility.SourcedRule> {
        // Same cycle guard as for profiles. Each top-level link uses its own set, so duplicates
        // across links are possible.
        if (!visited.add(id)) return emptyList()
        val group = resources.sharedInfoGroups[id] ?: return emptyList()
        val path = enclosing + InfoVisibility.Container(group, viaLink)
        val out = mutableListOf<InfoVisibility.SourcedRule>()

        group.rules?.forEach {
            out += InfoVisibility.SourcedRule(it, containers = path)
        }
        group.infoLinks?.forEach { link ->
            when (link.type) {
                "rule" -> resources.sharedRules[link.targetId]?.let {
                    out += linkedRule(it, link, path)
                }
                "infoGroup" -> out += rulesOfSharedInfoGroup(
                    link.targetId, link, path, resources, visited,
                )
            }
        }
        return out
    }

    /**
     * Builds a rule to display from a link to a shared rule, honoring any unconditional name
     * modifiers carried by the link ("append"/"set" on "name").
     */
    private fun linkedRule(
        sharedRule: RuleVO,
        infoLink: InfoLinkVO,
        containers: List<InfoVisibility.Container> = emptyList(),
    ): InfoVisibility.SourcedRule {
        // Only modifiers with no conditions are applied here; conditional name modifiers and other
        // fields are left out.
        val nameModifiers = infoLink.modifiers?.filter {
            it.field == "name" && it.conditions.isNullOrEmpty()
        }
        // With nothing to apply, the shared rule is passed as both the shown rule and its source,
        // with no copy made.
        if (nameModifiers.isNullOrEmpty()) {
            return InfoVisibility.SourcedRule(sharedRule, sharedRule, infoLink, containers)
        }

        // Works on a copy so the shared rule, which other links may also reach, keeps its own
        // name. Only id, name and description are carried over.
        val rule = RuleVO().apply {
            id = sharedRule.id
            name = sharedRule.name
            description = sharedRule.description
        }
        // Modifiers apply in list order, so a later "set" discards earlier appends. For example,
        // name "Foo" with append "X" then set "Bar" ends as "Bar". Other modifier types are
        // ignored.
        nameModifiers.forEach { modifier ->
            when (modifier.type) {
                "append" -> rule.name = "${rule.name} ${modifier.value}"
                "set" -> rule.name = modifier.value
            }
        }
        return InfoVisibility.SourcedRule(rule, sharedRule, infoLink, containers)
    }

    /** Every rule of an entry, each with the [InfoGroupVO] path that leads to it. */
    private fun gatherRuleSources(
        entry: SelectionEntryVO,
        resources: RosterEditingResourcesInterface,
    ): List<InfoVisibility.SourcedRule> {
        // Same ordering as for profiles: own rules, linked rules, shared groups, then the entry's
        // groups.
        val out = mutableListOf<InfoVisibility.SourcedRule>()

        // Rules defined directly on the entry.
        entry.rules?.filterIsInstance<RuleVO>()?.forEach {
            out += InfoVisibility.SourcedRule(it)
        }

        // Info links on the entry itself pull in shared rules first...
        entry.infoLinks?.filterIsInstance<InfoLinkVO>()?.forEach { infoLink ->
            if (infoLink.type == "rule") {
                // Rules linked straight from the entry get no containers.
                resources.sharedRules[infoLink.targetId]?.let { out += linkedRule(it, infoLink) }
            }
        }

        // ...and then the rules of the shared info groups they reach.
        entry.infoLinks?.filterIsInstance<InfoLinkVO>()?.filter { it.type == "infoGroup" }?.forEach { infoLink ->
            out += rulesOfSharedInfoGroup(
                infoLink.targetId, infoLink, emptyList(), resources, mutableSetOf(),
            )
        }

        entry.infoGroups?.forEach { infoGroup ->
            val path = listOf(InfoVisibility.Container(infoGroup))

            // Rules defined directly on the group.
            infoGroup.rules?.forEach {
                out += InfoVisibility.SourcedRule(it, containers = path)
            }

            infoGroup.infoLinks?.forEach { infoLink ->
                when (infoLink.type) {
                    "infoGroup" -> out += rulesOfSharedInfoGroup(
                        infoLink.targetId, infoLink, path, resources, mutableSetOf(),
                    )
                    // A rule link reached through a group keeps the group as its container.
                    "rule" -> resources.sharedRules[infoLink.targetId]?.let {
                        out += linkedRule(it, infoLink, path)
                    }
                }
            }
        }

        return out
    }

    /** Filters and resolves the rules against a minimal force/roster built around the
     *  just-constructed selection. When the resources aren't a [RosterEditingResources],
     *  every rule is returned unresolved. */
    private fun visibleRulesAtConstruction(
        sources: List<InfoVisibility.SourcedRule>,
        selection: SelectionVO,
        forceEntry: ForceEntryVO?,
        forceSelections: List<SelectionVO>?,
        resources: RosterEditingResourcesInterface
    ): List<RuleVO> {
        val concrete = resources as? RosterEditingResources
            ?: return sources.map { it.rule }
        val ctxForce = ForceVO().apply {
            // Without a force entry, the context force gets an empty entry id.
            entryId = forceEntry?.id ?: ""
            // A new list is built so forceSelections itself is not changed. The constructed
            // selection goes last, after the existing force selections.
            selections = ArrayList(forceSelections ?: emptyList<SelectionVO>()).apply { add(selection) }
        }
        val ctxRoster = RosterVO().apply { forces = arrayListOf(ctxForce) }
        val evalContext = InfoVisibility.contextFor(
            selection, emptyList(), ctxForce, ctxRoster, concrete
        )
        val evaluator = com.selvivia.forcescore.modifiers.ModifierEvaluator()
        return sources
            .filterNot { InfoVisibility.isHidden(it, evalContext, evaluator) }
            .map { InfoVisibility.resolvedRule(it, evalContext, evaluator) }
    }

    /** A default candidate is eligible unless it is hidden, its tightest non-negative
     *  `max selections` constraint is 0, or that bound is 1 while the group needs more
     *  than one selection. */
    private fun resolvedDefaultIdEligible(
        groupMin: Int,
        id: String,
        name: String,
        hidden: String?,
        constraints: List<ConstraintVO>
    ): Pair<String, String>? {
        if (hidden == "true") return null
        val groupMaxSelections = constraints
            .filter { it.type == "max" && it.field == "selections" }
            .mapNotNull { it.value.toDoubleOrNull()?.toInt() }
            .filter { it >= 0 }
            .minOrNull()
        if (groupMaxSelections == 0) return null
        // For example, groupMin 2 with a max of 1 excludes the candidate, since it alone can't
        // fill the group.
        if (groupMaxSelections == 1 && groupMin > 1) return null
        return id to name
    }

    /** The costs of the link (or, without link costs, the entry) with [id] count when any
     *  of them is non-zero; otherwise the link target's shared entry costs are used.
     *  Negative values count as 0. */
    private fun resolvedDefaultIdCostOf(
        links: List<EntryLinkVO>,
        entries: List<SelectionEntryVO>,
        sharedSelectionEntries: Map<String, SelectionEntryVO>?,
        id: String
    ): Double {
        val link = links.firstOrNull { it.id == id }
        val linkCosts = link?.costs ?: entries.firstOrNull { it.id == id }?.costs
        val targetCosts = link?.let { sharedSelectionEntries?.get(it.targetId)?.costs }
        val productCosts = linkCosts
            ?.takeIf { tokens -> tokens.any { (it.value.toDoubleOrNull() ?: 0.0) != 0.0 } }
            ?: targetCosts
        return productCosts.orEmpty()
            .sumOf { (it.value.toDoubleOrNull() ?: 0.0).coerceAtLeast(0.0) }
    }

    /**
     * The largest value among the group's constraints that [shouldAutoAdd] accepts,
     * or 0 when there is none.
     */
    private fun mandatoryMembersMinOwnMin(
        group: SelectionEntryGroupVO,
        constraints: List<ConstraintVO>
    ): Int = constraints
        .filter { shouldAutoAdd(it, group.id) }
        .mapNotNull { it.value.toDoubleOrNull()?.toInt() }
        .maxOrNull() ?: 0

    /**
     * The group's own minimum or the not-hidden default amount, whichever is larger.
     */
    private fun mandatoryMembersMinCovered(
        group: SelectionEntryGroupVO,
        constraints: List<ConstraintVO>,
        defaultValue: String?,
        hidden: String?
    ): Int {
        // A hidden default contributes 0. "2.0" gives 2, and an absent or unparseable default also
        // gives 0.
        val defaultLinkMin = if (hidden == "true") 0 else defaultValue?.toDoubleOrNull()?.toInt() ?: 0
        return maxOf(mandatoryMembersMinOwnMin(group, constraints), defaultLinkMin)
    }

    /**
     * The non-negative values of the group's `selections` constraints of the given
     * [type], or null when the group has no constraints.
     */
    private fun soleAbsorbingModelBound(
        groupConstraints: List<ConstraintVO>?,
        type: String
    ): List<Int>? =
        groupConstraints
            ?.filter { it.type == type && it.field == "selections" }
            ?.mapNotNull { it.value.toDoubleOrNull()?.toInt() }
            ?.filter { it >= 0 }

    /**
     * Whether the modifier has any conditions, condition groups or local condition groups.
     */
    private fun resolveEffectiveConstraintValueIsGated(m: ModifierVO): Boolean =
        !m.conditions.isNullOrEmpty() ||
            !m.conditionGroups.isNullOrEmpty() ||
            !m.localConditionGroups.isNullOrEmpty()

    /**
     * Whether the modifier has no repeats; with [contextGatedOnly] it must also be gated.
     */
    private fun resolveEffectiveConstraintValueIsUnconditionalScalable(
        contextGatedOnly: Boolean,
        m: ModifierVO
    ): Boolean =
        m.repeats.isNullOrEmpty() &&
            (!contextGatedOnly || resolveEffectiveConstraintValueIsGated(m))

    /** A condition is entry-scoped when its scope is set and isn't one of the construction keyword scopes. */
    private fun isEntryScopedCondition(c: ConditionVO): Boolean =
        c.scope.isNotBlank() && c.scope !in constructionKeywordScopes

    /** Whole-tree walk: true if any condition at any depth is entry-scoped. */
    private fun hasEntryScopedCondition(g: ConditionGroupVO): Boolean =
        g.conditions.orEmpty().any { isEntryScopedCondition(it) } ||
            g.conditionGroups.orEmpty().any { hasEntryScopedCondition(it) }

    /**
     * Applies a "category" modifier to the given category list.
     * - type == "add"    -> adds the category entry named by the modifier value if not already there
     * - type == "remove" -> removes matching categories
     * Added categories get a freshly generated id.
     */
    private fun applyFrom(
        fe: ForceEntryVO?,
        activeSelections: List<SelectionVO>?,
        syntheticRoster: RosterVO,
        catSysId: String?,
        cats: MutableList<CategoryVO>,
        resources: RosterEditingResourcesInterface,
        m: ModifierVO
    ) {
        // Only category changes, self/upgrade scope
        if ((m.scope.isEmpty() || m.scope == "self" || m.scope == "upgrade")
            && m.field == "category" && m.affects.isBlank()) {
            // An empty value is ignored before any conditions are evaluated.
            if (m.value.isEmpty()) return

            if (!ConditionEvaluator.shouldApplyModifier(
                m,
                fe,
                activeSelections,
                syntheticRoster,
                catSysId
            )) {
                return
            }

            when (m.type) {
                "add" -> {
                    // Added categories store the source category id as entryId, so matching on
                    // entryId keeps a repeated add from duplicating it.
                    val exists = cats.any { it.entryId == m.value || it.id == m.value }
                    if (!exists) {
                        // A category id absent from resources is silently skipped.
                        resources.categoryEntries[m.value]?.let { cat ->
                            cats.add(
                                CategoryVO(
                                    UUIDGenerator.generateId(),
                                    cat.name,
                                    cat.id,
                                    "false"
                                )
                            )
                        }
                    }
                }
                "remove" -> {
                    // Removal matches either the entry id or the instance id, so categories added
                    // by this function are also removed.
                    cats.removeAll { it.entryId == m.value || it.id == m.value }
                }
            }
        }
    }

    // Adds the group's default entry (resolved through its entry link) to the selections.
    private fun seedDefault(
        selId: String?,
        group: SelectionEntryGroupVO,
        pooledCount: Int?,
        from: CatalogueVO,
        dependencies: List<CatalogueVO>,
        resources: RosterEditingResourcesInterface,
        path: List<String>,
        forceEntry: ForceEntryVO?,
        forceSelections: List<SelectionVO>?,
        out: MutableList<SelectionVO>
    ) {
        // With no default id, nothing is added to out.
        if (selId != null) {
            val selIdLocal = selId
            // Parse min/max from the group's constraints so we can evaluate pooled behavior.
            val poolMin = group.constraints
                ?.filterIsInstance<ConstraintVO>()
                ?.firstOrNull { it.type == "min" }
                ?.value?.toIntOrNull() ?: 0
            // Only the first constraint of each type is read.
            val poolMax = group.constraints
                ?.filterIsInstance<ConstraintVO>()
                ?.firstOrNull { it.type == "max" }
                ?.value?.toIntOrNull() ?: 0

            // Detect a pooled group where min > 1 and min == max.
            // In this case the group's required count is used as the shared number of each default.
            // Otherwise the given collective count is used; without one, pooledDefaultNumber() decides.
            val selGroup = group

            // Collective only when min is above 1 and equals max, e.g. min 3, max 3 gives 3; min
            // 1, max 1 is not collective. A missing or unparsable constraint counts as 0, so it
            // never makes a group collective.
            val isCollective = poolMin > 1 && poolMin == poolMax
            // With no collective count, the caller's pooledCount is passed on, and may be null.
            val effectiveCount = if (isCollective) poolMin else pooledCount
            // SHARED ENTRIES (local, linked catalogues, then game system fallback)
            val shEntryLink = selGroup.entryLinks
                ?.filterIsInstance<EntryLinkVO>()
                ?.firstOrNull { it.id == selIdLocal }

            var usedLocal = false
            from.sharedSelectionEntries?.filterIsInstance<SelectionEntryVO>()?.forEach { shSelectionEntry ->
                if (shSelectionEntry.id == shEntryLink?.targetId) {
                    val sel = construct(
                        shEntryLink,
                        resources, shSelectionEntry,
                        from,
                        dependencies,
                        effectiveCount,
                        ancestorPath = path
                    )

                    // entryId chains the path, the link id and the entry id with "::", e.g. path
                    // ["a","b"], link "L", entry "E" gives "a::b::L::E".
                    sel.entryId = (path + shEntryLink!!.id + shSelectionEntry.id).joinToString("::")
                    sel.entryGroupId = (path + selGroup.id).joinToString("::")
                    sel.group = selGroup.name

                    // Set the number based on the pooled group behavior.
                    if (effectiveCount != null) {
                        sel.number = effectiveCount.toString()

                    } else {
                        // A null result leaves whatever number construct() set.
                        val n = pooledDefaultNumber(selGroup, shSelectionEntry, forceEntry, forceSelections)
                        if (n != null) sel.number = n.toString()
                    }

                    out.add(sel)
                    usedLocal = true
                }
            }

            // Every catalogue holding the target adds its own selection, so a target found in
            // several catalogues is appended once per match.
            dependencies.forEach { linkedCatalogue ->
                linkedCatalogue.sharedSelectionEntries?.filterIsInstance<SelectionEntryVO>()?.forEach { shSelectionEntry ->
                    if (shSelectionEntry.id == shEntryLink?.targetId) {
                        val sel = construct(
                            shEntryLink,
                            resources, shSelectionEntry,
                            from,
                            dependencies,
                            effectiveCount,
                            ancestorPath = path
                        )

                        // selIdLocal equals the link id, since the link was picked by that id, so
                        // this matches the local entryId format.
                        sel.entryId = (path + selIdLocal + shSelectionEntry.id).joinToString("::")
                        sel.entryGroupId = (path + selGroup.id).joinToString("::")
                        sel.group = selGroup.name

                        if (effectiveCount != null) {
                            sel.number = effectiveCount.toString()
                        } else {
                            val n = pooledDefaultNumber(selGroup, shSelectionEntry, forceEntry, forceSelections)
                            if (n != null) sel.number = n.toString()
                        }

                        out.add(sel)
                        usedLocal = true
                    }
                }
            }

            val defaultTargetId = shEntryLink?.targetId
            // The game-system fallback runs only when neither this catalogue nor any dependency
            // produced a match, because dependency matches also set usedLocal.
            if (!usedLocal && defaultTargetId != null) {
                resources.sharedSelectionEntries[defaultTargetId]?.let { entry ->
                    ForcesLog.d("        Default ${entry.name} found in game-system shared entries")
                    val sel = construct(
                        shEntryLink,
                        resources,
                        entry,
                        from,
                        dependencies,
                        effectiveCount,
                        ancestorPath = path
                    )
                    sel.entryId = (path + shEntryLink!!.id + entry.id).joinToString("::")
                    sel.entryGroupId = (path + selGroup.id).joinToString("::")
                    sel.group = selGroup.name
                    if (effectiveCount != null) {
                        sel.number = effectiveCount.toString()
                    } else {
                        pooledDefaultNumber(selGroup, entry, forceEntry, forceSelections)?.let {
                            sel.number = it.toString()
                        }
                    }
                    out.add(sel)
                }
            }
        }

    }

    // Adds the selections a selection entry group contributes: its own entries, entry links,
    // nested groups and linked groups, and how many of each.
    private fun processSelectionEntryGroup(
        currentPath: List<String>,
        forceEntry: ForceEntryVO?,
        forceSelections: List<SelectionVO>?,
        resources: RosterEditingResourcesInterface,
        selections: MutableList<SelectionVO>,
        from: CatalogueVO,
        linked: List<CatalogueVO>,
        collectiveCount: Int?,
        sharedSelectionEntryGroup: SelectionEntryGroupVO,
        groupAncestorPath: List<String> = currentPath,
        requiredFromOutside: Boolean = false,
    ) {
        ForcesLog.d("      processSelectionEntryGroup: ${sharedSelectionEntryGroup.name} (ID: ${sharedSelectionEntryGroup.id})")
        ForcesLog.d("        defaultSelectionEntryId: ${sharedSelectionEntryGroup.defaultSelectionEntryId}")

        // Check if THIS GROUP itself is hidden due to conditional modifiers
        val groupHidden = shouldGroupBeHidden(sharedSelectionEntryGroup, forceEntry, forceSelections)

        // Skip this entire group (and its nested groups) if it's hidden
        if (groupHidden) {
            ForcesLog.d("        ⊘ Skipping group: hidden by conditional modifier (not Crusade force)")
            return
        }

        val selectionEntriesList = sharedSelectionEntryGroup.selectionEntries
        ForcesLog.d("        Has ${selectionEntriesList?.size ?: 0} selectionEntries")

        val entryLinksList = sharedSelectionEntryGroup.entryLinks
        ForcesLog.d("        Has ${entryLinksList?.size ?: 0} entryLinks")

        val nestedGroupsList = sharedSelectionEntryGroup.selectionEntryGroups
        ForcesLog.d("        Has ${nestedGroupsList?.size ?: 0} nested selectionEntryGroups")

        // Resolve the group's effective default entry id
        val effectiveDefaultId = resolvedDefaultId(sharedSelectionEntryGroup, resources)
        // Any parent-scope min of at least 1 makes the group required. The value is parsed as a
        // double, so "1.0" counts, and unparsable text counts as 0. A requirement passed in from
        // outside always wins.
        val groupIsRequired = requiredFromOutside || (sharedSelectionEntryGroup.constraints?.any {
            it.type == "min" && it.scope == "parent" &&
            (it.value.toDoubleOrNull() ?: 0.0) >= 1.0
        } ?: false)

        // Remember the count to detect whether this group's entries or links add anything
        val selectionsBefore = selections.size

        // Process selection entries in this group
        selectionEntriesList?.filterIsInstance<SelectionEntryVO>()?.forEach { selectionEntry ->
            ForcesLog.d("        Checking entry in group: ${selectionEntry.name} (ID: ${selectionEntry.id})")

            val hasConstraint = selectionEntry.constraints?.filterIsInstance<ConstraintVO>()?.any {
                shouldAutoAdd(it, sharedSelectionEntryGroup.id, selectionEntry, forceEntry, forceSelections, true)
            } ?: false

            // Also use a positive defaultAmount, but only when the entry is not hidden
            val defaultAmount = selectionEntry.defaultAmount?.toDoubleOrNull()?.toInt()
                ?.takeIf { it > 0 && selectionEntry.hidden != "true" }
            // A defaultAmount of "2.0" gives 2. A value of "0", an unparsable value or a hidden
            // entry gives null, so it never triggers an add on its own.
            val hasDefaultAmount = defaultAmount != null

            val isDefault = selectionEntry.id == effectiveDefaultId
            ForcesLog.d("          Has min/auto constraint: $hasConstraint, Is default: $isDefault, hasDefaultAmount: $hasDefaultAmount")
            selectionEntry.constraints?.filterIsInstance<ConstraintVO>()?.forEach { c ->
                ForcesLog.d("            constraint: type=${c.type}, scope=${c.scope}, value=${c.value}, automatic=${c.automatic}")
            }

            // The group default is only added on its own when the group itself is required
            val isRequiredGroupDefault = isDefault && groupIsRequired

            if (hasConstraint || hasDefaultAmount || isRequiredGroupDefault) {
                ForcesLog.d("          ✓ Will add entry: ${selectionEntry.name} (hasMinOrAuto=$hasConstraint, hasDefaultAmount=$hasDefaultAmount, isDefault=$isRequiredGroupDefault)")
                // When only isRequiredGroupDefault applies, defaultAmount is null and entryMin
                // falls back to 1. On the constraint path, values "2" and "0.5" give max(2, 0) =
                // 2.
                val entryMin = if (hasConstraint) {
                    // Use the largest auto-add minimum, but at least 1
                    val minFromConstraints = selectionEntry.constraints?.filterIsInstance<ConstraintVO>()?.filter {
                        shouldAutoAdd(it, sharedSelectionEntryGroup.id, selectionEntry, forceEntry, forceSelections, true)
                    }?.mapNotNull { it.value.toDoubleOrNull()?.toInt() }?.maxOrNull() ?: 0
                    if (minFromConstraints >= 1) minFromConstraints else 1
                } else {
                    defaultAmount ?: 1
                }

                // Unparsable constraint values are dropped. With no auto-add constraint on the
                // group, groupMin is 0 and no slack can arise from it.
                val groupMin = sharedSelectionEntryGroup.constraints?.filterIsInstance<ConstraintVO>()
                    ?.filter { shouldAutoAdd(it, sharedSelectionEntryGroup.id) }
                    ?.mapNotNull { it.value.toDoubleOrNull()?.toInt() }
                    ?.maxOrNull() ?: 0
                // The entry's own smallest non-negative max-selections limit
                val entryMax = selectionEntry.constraints?.filterIsInstance<ConstraintVO>()
                    ?.filter { it.type == "max" && it.field == "selections" }
                    ?.mapNotNull { it.value.toDoubleOrNull()?.toInt() }
                    ?.filter { it >= 0 }
                    ?.minOrNull()

                // The group default, or the sole model able to carry the group minimum,
                // takes up the part of the group minimum the mandatory members don't cover
                val absorbsGroupSlack = isDefault ||
                    soleAbsorbingModel(sharedSelectionEntryGroup)?.id == selectionEntry.id
                val mandatoryReserve = mandatoryMembersMin(sharedSelectionEntryGroup, selectionEntry.id)
                val ownDefaultAmount = if (absorbsGroupSlack) {
                    // Unlike the defaultAmount read above, this uses toIntOrNull, so "1.0" gives 0
                    // here.
                    selectionEntry.defaultAmount?.trim()?.toIntOrNull() ?: 0
                } else 0
                // With groupMin 3, a mandatory reserve of 1 and ownDefaultAmount 0, the slack is
                // 2. With entryMin 1 that gives minCount 2, or 1 if the entry's max is 1. The
                // entry max only caps slack; entryMin itself is never capped.
                val groupSlack = maxOf(groupMin - mandatoryReserve, ownDefaultAmount)
                val minCount = if (absorbsGroupSlack && groupSlack > entryMin) {
                    if (entryMax != null && groupSlack > entryMax) {
                        ForcesLog.d("          Group slack ($groupSlack) exceeds default entry's own max ($entryMax); capping at entry max")
                        entryMax
                    } else {
                        ForcesLog.d("          Using group slack ($groupSlack of min $groupMin) instead of entry minimum ($entryMin) for default entry")
                        groupSlack
                    }
                } else entryMin

                // Collective entries, upgrades and models needing more than one become a single
                // selection whose number holds the count. Other entries become minCount separate
                // selections with no number set.
                val needsCollectiveAdd = selectionEntry.collective == "true" ||
                    selectionEntry.type == "upgrade" ||
                    (selectionEntry.type == "model" && minCount > 1)
                if (needsCollectiveAdd) {
                    // One selection carrying the whole count
                    val sel = construct(selectionEntry, resources, from, linked, collectiveCount ?: minCount, null, currentPath)
                    // The ancestor ids plus this group's id are joined with "::". For example,
                    // ["a", "b"] with group "c" gives "a::b::c".
                    sel.entryGroupId = (groupAncestorPath + sharedSelectionEntryGroup.id).joinToString("::")
                    sel.group = sharedSelectionEntryGroup.name
                    sel.number = (collectiveCount ?: minCount).toString()
                    selections.add(sel)
                } else {
                    // minCount can be 0 when an entry max of 0 caps the slack, and then nothing is
                    // added here.
                    repeat(minCount) {
                        val sel = construct(selectionEntry, resources, from, linked, collectiveCount, null, currentPath)
                        sel.entryGroupId = (groupAncestorPath + sharedSelectionEntryGroup.id).joinToString("::")
                        sel.group = sharedSelectionEntryGroup.name
                        selections.add(sel)
                    }
                }
            }
        }

        // Seed the group default once when the group itself has any auto-add constraint
        val autoAddConstraints = sharedSelectionEntryGroup.constraints?.filterIsInstance<ConstraintVO>()?.filter {
            // This is the single-argument form of shouldAutoAdd, with no group or entry context.
            shouldAutoAdd(it)
        } ?: emptyList()

        if (autoAddConstraints.isNotEmpty()) {
            seedDefault(
                    effectiveDefaultId, sharedSelectionEntryGroup, collectiveCount, from, linked,
                    resources, currentPath, forceEntry, forceSelections, selections,
            )
        }
        // This applies only when no auto-add constraint already seeded the default, so the outside
        // requirement never seeds it a second time.
        if (autoAddConstraints.isEmpty() && requiredFromOutside) {
            // Required from outside without an auto-add constraint: seed the default anyway
            seedDefault(
                    effectiveDefaultId, sharedSelectionEntryGroup, collectiveCount, from, linked,
                    resources, currentPath, forceEntry, forceSelections, selections,
            )
        }

        // Process entry links in this group
        sharedSelectionEntryGroup.entryLinks?.filterIsInstance<EntryLinkVO>()?.forEach { entryLink ->
            // Check if this entry link has minimum constraints
            val linkHasConstraint = entryLink.constraints?.filterIsInstance<ConstraintVO>()?.any {
                shouldAutoAdd(it, sharedSelectionEntryGroup.id)
            } ?: false

            ForcesLog.d("        EntryLink in group: ${entryLink.name} (hasMinOrAuto: $linkHasConstraint)")
            entryLink.constraints?.filterIsInstance<ConstraintVO>()?.forEach { c ->
                ForcesLog.d("          constraint: type=${c.type}, scope=${c.scope}, value=${c.value}, automatic=${c.automatic}")
            }
            ForcesLog.d("          Looking up entryLink targetId: ${entryLink.targetId}")

            // Resolve the link target from the resources first, then from the linked catalogues
            var sharedSelectionEntry = resources.sharedSelectionEntries[entryLink.targetId]
            if (sharedSelectionEntry == null) {
                ForcesLog.d("          Not in resources, searching ${linked.size} linked catalogues...")
                for (linkedCatalogue in linked) {
                    sharedSelectionEntry = linkedCatalogue.sharedSelectionEntries?.filterIsInstance<SelectionEntryVO>()?.find { it.id == entryLink.targetId }
                    if (sharedSelectionEntry != null) {
                        ForcesLog.d("          ✓ Found in linked catalogue: ${linkedCatalogue.name}")
                        break
                    }
                }
            }

            // A target that cannot be found counts as not visible, so every target-based flag
            // below is false.
            val targetVisible = sharedSelectionEntry != null && sharedSelectionEntry.hidden != "true"

            val linkTargetHasConstraint = targetVisible && (sharedSelectionEntry?.constraints?.filterIsInstance<ConstraintVO>()?.any {
                shouldAutoAdd(it, sharedSelectionEntryGroup.id, sharedSelectionEntry, forceEntry, forceSelections, true)
            } ?: false)

            // Check for defaultAmount="1" on the visible target and on the entry link
            val targetHasDefault = targetVisible && sharedSelectionEntry?.defaultAmount == "1"
            // The link's own defaultAmount="1" only counts when the link is not the group default
            val linkHasDefault = targetVisible && entryLink.defaultAmount == "1" && entryLink.id != effectiveDefaultId

            if (linkHasConstraint || linkTargetHasConstraint || targetHasDefault || linkHasDefault) {
                // Minimum count from the link's and the target's constraints, at least 1
                val linkMinCount = entryLink.constraints?.filterIsInstance<ConstraintVO>()?.filter {
                    shouldAutoAdd(it, sharedSelectionEntryGroup.id)
                }?.mapNotNull { it.value.toDoubleOrNull()?.toInt() }?.maxOrNull() ?: 0

                val targetMinCount = if (linkTargetHasConstraint) {
                    sharedSelectionEntry?.constraints?.filterIsInstance<ConstraintVO>()?.filter {
                        shouldAutoAdd(it, sharedSelectionEntryGroup.id, sharedSelectionEntry, forceEntry, forceSelections, true)
                    }?.mapNotNull { it.value.toDoubleOrNull()?.toInt() }?.maxOrNull() ?: 0
                } else 0

                // A link min of 0 and a target min of 3 give 3. With neither set, minCount is 1.
                val finalMin = maxOf(linkMinCount, targetMinCount)
                val minCount = if (finalMin < 1) 1 else finalMin
                // A link can pass the check above on its own constraint while its target is
                // missing. In that case nothing is added.
                sharedSelectionEntry?.let { targetEntry ->
                    ForcesLog.d("          ✓ Adding from entryLink: ${targetEntry.name} (type=${targetEntry.type})")
                    // Check if this entry link points to a pool entry
                    val isPoolEntry = targetEntry.collective != "true" && targetEntry.type != "upgrade"

                    if (isPoolEntry) {
                        // The first min and first max constraints are taken regardless of scope or
                        // field. They are parsed with toIntOrNull, so "2.0" reads as 0.
                        val groupPointLimitMin = sharedSelectionEntryGroup.constraints?.filterIsInstance<ConstraintVO>()?.find { it.type == "min" }?.value?.toIntOrNull() ?: 0
                        val groupPointLimitMax = sharedSelectionEntryGroup.constraints?.filterIsInstance<ConstraintVO>()?.find { it.type == "max" }?.value?.toIntOrNull() ?: 0

                        // Pool size: the group minimum when set, otherwise minCount
                        val poolSize = if (groupPointLimitMin > 0) groupPointLimitMin else minCount

                        // Pool maximum: the group maximum when set, otherwise the link's own maximum
                        val entryLinkMax = if (groupPointLimitMax > 0) groupPointLimitMax else
                            entryLink.constraints?.filterIsInstance<ConstraintVO>()?.find { it.type == "max" }?.value?.toIntOrNull() ?: 0

                        // Only use the pool size when it is above 1; otherwise use minCount
                        val collectiveCount = if (poolSize > 1) poolSize else minCount
                        val sel = construct(entryLink, resources, targetEntry, from, linked, collectiveCount, null, currentPath)
                        sel.entryGroupId = (groupAncestorPath + sharedSelectionEntryGroup.id).joinToString("::")
                        sel.group = sharedSelectionEntryGroup.name
                        sel.number = collectiveCount.toString()
                        selections.add(sel)
                    } else {
                        // Non-pool targets use the caller's collectiveCount when it is given, and
                        // minCount otherwise.
                        val sel = construct(entryLink, resources, targetEntry, from, linked, collectiveCount ?: minCount, null, currentPath)
                        sel.entryGroupId = (groupAncestorPath + sharedSelectionEntryGroup.id).joinToString("::")
                        sel.group = sharedSelectionEntryGroup.name
                        sel.number = (collectiveCount ?: minCount).toString()
                        selections.add(sel)
                    }
                }
            }
        }

        // Fallback: if this group's entries and links added nothing, and the group has a
        // parent-scope minimum of at least 1, no default and exactly one direct entry,
        // auto-select that entry.
        val selectionsAfter = selections.size
        // The baseline was taken before entries, default seeding and links. Anything seeded by
        // seedDefault therefore also suppresses this fallback. Nested groups run later and do not
        // affect it.
        if (selectionsAfter == selectionsBefore) {
            val groupHasMin = sharedSelectionEntryGroup.constraints?.any {
                // Unlike groupIsRequired, this parses with toIntOrNull, so a min of "1.0" does not
                // count here.
                it.type == "min" && it.scope == "parent" && (it.value.toIntOrNull() ?: 0) >= 1
            } ?: false
            val hasNoDefault = effectiveDefaultId == null
            val directEntries = sharedSelectionEntryGroup.selectionEntries
            val singleOption = (directEntries?.size ?: 0) == 1

            // Only direct selection entries are counted. A group with one entry plus any links
            // still counts as a single option.
            if (groupHasMin && hasNoDefault && singleOption && directEntries != null) {
                val singleEntry = directEntries.first()
                ForcesLog.d("        ✓ Auto-selecting only entry: ${singleEntry.name} (group has min≥1, no default, single option)")
                val selection = construct(singleEntry, resources, from, linked, collectiveCount, forceEntry, currentPath)
                selection.entryGroupId = (groupAncestorPath + sharedSelectionEntryGroup.id).joinToString("::")
                selection.group = sharedSelectionEntryGroup.name
                selections.add(selection)
            }
        }

        // Process nested groups (depth-first, continue through all levels)
        sharedSelectionEntryGroup.selectionEntryGroups?.filterIsInstance<SelectionEntryGroupVO>()?.forEach { nestedGroup ->
            ForcesLog.d("        Processing nested group: ${nestedGroup.name} (ID: ${nestedGroup.id})")
            // Nested groups never inherit requiredFromOutside. They are reached only through their
            // own constraints, and their path is extended by this group's id.
            processSelectionEntryGroup(currentPath, forceEntry, forceSelections, resources, selections, from, linked, collectiveCount, nestedGroup, groupAncestorPath + sharedSelectionEntryGroup.id, requiredFromOutside = false)
        }

        // Process selectionEntryGroup-type entry links as linked groups
        sharedSelectionEntryGroup.entryLinks
            ?.filterIsInstance<EntryLinkVO>()
            ?.filter { it.type == "selectionEntryGroup" }
            ?.forEach linked@ { linkSeg ->
                val isHidden = shouldLinkBeHidden(linkSeg, forceEntry, forceSelections)
                if (isHidden) {
                    return@linked
                }
                // Lookup order matches entry links: resources first, then linked catalogues, first
                // match wins. An unresolved target is skipped below.
                val targetGroup = resources.sharedSelectionEntryGroups[linkSeg.targetId]
                    ?: run {
                        var found: SelectionEntryGroupVO? = null
                        for (linkedCat in linked) {
                            found = linkedCat.sharedSelectionEntryGroups?.filterIsInstance<SelectionEntryGroupVO>()?.find { it.id == linkSeg.targetId }
                            if (found != null) break
                        }
                        found
                    }
                val hasMin = targetGroup?.constraints?.filterIsInstance<ConstraintVO>()?.any {
                    hasMinimumConstraint(it)
                } ?: false
                val outerGroupHasMin = sharedSelectionEntryGroup.constraints?.filterIsInstance<ConstraintVO>()?.any {
                    hasMinimumConstraint(it)
                } ?: false
                // The count includes this link itself, so a count of 1 means the link is the
                // group's only member.
                val outerMemberCount = (sharedSelectionEntryGroup.selectionEntries?.size ?: 0) +
                    (sharedSelectionEntryGroup.entryLinks?.size ?: 0) +
                    (sharedSelectionEntryGroup.selectionEntryGroups?.size ?: 0)
                // The link itself may carry a minimum
                val linkHasMin = linkSeg.constraints?.filterIsInstance<ConstraintVO>()?.any { hasMinimumConstraint(it) } ?: false
                // The outer group's minimum only reaches this link when it is the sole member
                // or the group default
                val linkRequired = linkHasMin || outerGroupHasMin &&
                    (outerMemberCount == 1 || effectiveDefaultId == linkSeg.id)
                // Skip the link when the outer group defaults to another member
                val outerChoseAnother = effectiveDefaultId != null && effectiveDefaultId != linkSeg.id

                if (targetGroup != null && (hasMin || linkRequired) && !outerChoseAnother) {
                    ForcesLog.d("        Processing linked SEG: ${targetGroup.name} (ID: ${targetGroup.id}, hasMin=$hasMin, requiredFromOutside=$linkRequired)")
                    // The requirement is passed down only when the target group has no minimum of
                    // its own. A target with its own minimum is driven by its own constraints
                    // instead.
                    processSelectionEntryGroup(currentPath, forceEntry, forceSelections, resources, selections, from, linked, collectiveCount, targetGroup, groupAncestorPath + sharedSelectionEntryGroup.id, requiredFromOutside = linkRequired && !hasMin)
                }
            }
    }

    private fun stampCollectiveCount(collectiveCount: Int?, sel: SelectionVO) {
        // Null, 0 and 1 leave the existing number unchanged; only counts above 1 overwrite it.
        if (collectiveCount != null && collectiveCount > 1) {
            sel.number = collectiveCount.toString()
        }
    }


    /**
     * Process a nested selection entry group and add mandatory entries.
     * Handles both entryLinks (shared selection entries) and inline selectionEntries.
     *
     * @param resources Resources for looking up shared selection entries
     * @param from The catalogue containing the nested group
     * @param linked Linked/included catalogues for resolving shared entries
     * @param collectiveCount Override count for collective units
     * @param ancestorPath Accumulates selectionEntryGroup/entryLink ids for stable identity
     * @param allChildSelections The list to add selections to
     * @param forceEntry The ForceEntryVO for building visibility context
     * @param forceSelections All current selections for building visibility context
     * @param nestedGroup The group to process
     * @param groupPath Ids of the enclosing nested groups
     */
    private fun processNestedGroup(
        resources: RosterEditingResourcesInterface,
        from: CatalogueVO,
        linked: List<CatalogueVO>,
        collectiveCount: Int?,
        ancestorPath: List<String>,
        allChildSelections: MutableList<SelectionVO>,
        forceEntry: ForceEntryVO,
        forceSelections: List<SelectionVO>,
        nestedGroup: SelectionEntryGroupVO,
        groupPath: List<String>
    ) {
        // Precedence for auto-adding: an explicit resolved default wins; otherwise the first
        // visible link with defaultAmount "1"; otherwise the sole inline entry when the group has
        // min ≥ 1. Inline entries with their own min constraint are added after that regardless,
        // and deeper groups are recursed into last.
        ForcesLog.d("  │  ┌─ Processing NESTED group: ${nestedGroup.name} " +
                    "(ID: ${nestedGroup.id})")
        ForcesLog.d("  │  │  defaultSelectionEntryId: ${nestedGroup.defaultSelectionEntryId}")
        ForcesLog.d("  │  │  Has ${nestedGroup.selectionEntries?.size ?: 0} entries")
        nestedGroup.selectionEntries?.forEach { entry ->
            ForcesLog.d("  │  │    - ${entry.name} (ID: ${entry.id})")
        }

        // Check if the group itself has min=1
        val nestedGroupHasMin = nestedGroup.constraints?.any { constraint ->
            constraint.type == "min" &&
            constraint.scope == "parent" &&
            (constraint.value.toIntOrNull() ?: 0) >= 1
        } ?: false
        // A min value that does not parse as an Int, such as "1.0", counts as 0 here, so the group
        // is treated as having no minimum.
        ForcesLog.d("  │  │  Group has min=1: $nestedGroupHasMin")

        // Debug: show all constraints
        nestedGroup.constraints?.forEach { constraint ->
            ForcesLog.d("  │  │    constraint: ${constraint.type} ${constraint.field} = ${constraint.value} (scope: ${constraint.scope})")
        }

        // Add default from this nested group (handles both entryId and entryLink)
        val resolvedDefaultId = resolvedDefaultId(nestedGroup, resources)
        // Inline entries are searched before entryLinks. If the id matches neither, or the link's
        // target cannot be resolved, nothing is added and no error is raised.
        if (resolvedDefaultId != null) {
            // Try to find in inline entries first
            val defaultEntryFromEntries = nestedGroup.selectionEntries?.filterIsInstance<SelectionEntryVO>()?.find {
                it.id == resolvedDefaultId
            }
            if (defaultEntryFromEntries != null) {
                ForcesLog.d("  │  │  ✓ Adding DEFAULT from nested group: ${defaultEntryFromEntries.name}")
                val nestedSelection = construct(defaultEntryFromEntries, resources, from, linked, collectiveCount = collectiveCount, ancestorPath = ancestorPath)
                stampCollectiveCount(collectiveCount, nestedSelection)
                // The group path joins outer ancestors, enclosing nested groups and this group,
                // for example ["a"] + ["b"] + "c" gives "a::b::c".
                val nestedGroupPathJoined = (ancestorPath + groupPath + nestedGroup.id).joinToString("::")
                nestedSelection.entryGroupId = nestedGroupPathJoined.ifEmpty { nestedGroup.id }
                nestedSelection.group = nestedGroup.name
                ForcesLog.d("  │  │    → Added: ${nestedSelection.name} (ID: ${nestedSelection.id}, entryId: ${nestedSelection.entryId}, entryGroupId: ${nestedSelection.entryGroupId})")
                allChildSelections.add(nestedSelection)
            } else {
                // Try to find as entryLink
                val defaultLink = nestedGroup.entryLinks?.filterIsInstance<EntryLinkVO>()?.find {
                    it.id == resolvedDefaultId
                }
                if (defaultLink != null) {
                    // Look up shared selection entry in this catalogue and linked catalogues
                    val sharedEntry = resources.sharedSelectionEntries[defaultLink.targetId]
                        ?: linked.firstNotNullOfOrNull { cat ->
                            cat.sharedSelectionEntries?.filterIsInstance<SelectionEntryVO>()?.find { it.id == defaultLink.targetId }
                        }

                    if (sharedEntry != null) {
                        ForcesLog.d("  │  │  ✓ Adding DEFAULT entryLink from nested group: ${defaultLink.name}")
                        val nestedSelection = construct(defaultLink, resources, sharedEntry, from, linked, collectiveCount = collectiveCount, ancestorPath = ancestorPath)
                        stampCollectiveCount(collectiveCount, nestedSelection)
                        // Link-based selections get a path-qualified entryId, for example
                        // ancestorPath ["g1"], link "l2", target "s3" gives "g1::l2::s3". Inline
                        // entries keep the entryId that construct assigned.
                        nestedSelection.entryId = (ancestorPath + defaultLink.id + sharedEntry.id).joinToString("::")
                        val nestedGroupPathJoined = (ancestorPath + groupPath + nestedGroup.id).joinToString("::")
                        nestedSelection.entryGroupId = nestedGroupPathJoined.ifEmpty { nestedGroup.id }
                        nestedSelection.group = nestedGroup.name
                        ForcesLog.d("  │  │    → Added: ${nestedSelection.name} (ID: ${nestedSelection.id}, entryId: ${nestedSelection.entryId}, entryGroupId: ${nestedSelection.entryGroupId})")
                        allChildSelections.add(nestedSelection)
                    }
                }
            }
        } else {
            // No explicit default, but check for entryLinks with defaultAmount="1"
            val entryLinksWithDefaults = nestedGroup.entryLinks?.filterIsInstance<EntryLinkVO>()
            // A link qualifies only if its target is present in the resources' shared entries, is
            // not hidden, and has defaultAmount exactly "1". Only the first such link is added.
            val defaultAmountLink = entryLinksWithDefaults?.find { link ->
                val sharedEntry = resources.sharedSelectionEntries[link.targetId]
                sharedEntry != null && sharedEntry.hidden != "true" && link.defaultAmount == "1"
            }

            if (defaultAmountLink != null) {
                // Look up shared selection entry in this catalogue and linked catalogues
                val sharedEntry = resources.sharedSelectionEntries[defaultAmountLink.targetId]
                    ?: linked.firstNotNullOfOrNull { cat ->
                        cat.sharedSelectionEntries?.filterIsInstance<SelectionEntryVO>()?.find { it.id == defaultAmountLink.targetId }
                    }

                if (sharedEntry != null) {
                    ForcesLog.d("  │  │  ✓ Adding defaultAmount entryLink from nested group: ${defaultAmountLink.name}")
                    val nestedSelection = construct(defaultAmountLink, resources, sharedEntry, from, linked, collectiveCount = collectiveCount, ancestorPath = ancestorPath)
                    stampCollectiveCount(collectiveCount, nestedSelection)
                    nestedSelection.entryId = (ancestorPath + defaultAmountLink.id + sharedEntry.id).joinToString("::")
                    val nestedGroupPathJoined = (ancestorPath + groupPath + nestedGroup.id).joinToString("::")
                    nestedSelection.entryGroupId = nestedGroupPathJoined.ifEmpty { nestedGroup.id }
                    nestedSelection.group = nestedGroup.name
                    ForcesLog.d("  │  │    → Added: ${nestedSelection.name} (ID: ${nestedSelection.id}, entryId: ${nestedSelection.entryId}, entryGroupId: ${nestedSelection.entryGroupId})")
                    allChildSelections.add(nestedSelection)
                }
            } else if (nestedGroupHasMin) {
                // Check if only one entry exists - if so, add it
                if (nestedGroup.selectionEntries?.size == 1) {
                    nestedGroup.selectionEntries?.firstOrNull()?.let { entry ->
                        ForcesLog.d("  │  │  ✓ Adding only entry from nested group (min≥1, no default, single option): ${entry.name}")
                        val nestedSelection = construct(entry, resources, from, linked, collectiveCount = collectiveCount, ancestorPath = ancestorPath)
                        stampCollectiveCount(collectiveCount, nestedSelection)
                        val nestedGroupPathJoined = (ancestorPath + groupPath + nestedGroup.id).joinToString("::")
                        nestedSelection.entryGroupId = nestedGroupPathJoined.ifEmpty { nestedGroup.id }
                        nestedSelection.group = nestedGroup.name
                        ForcesLog.d("  │  │    → Added: ${nestedSelection.name} (ID: ${nestedSelection.id}, entryGroupId: ${nestedSelection.entryGroupId})")
                        allChildSelections.add(nestedSelection)
                    }
                } else {
                    ForcesLog.d("  │  │  ✗ Skipping nested group: no default and no min=1")
                }
            } else {
                ForcesLog.d("  │  │  ✗ Skipping nested group: no default and no min=1")
            }
        }

        // Add any inline entries with min constraints from this nested group
        nestedGroup.selectionEntries?.filterIsInstance<SelectionEntryVO>()?.forEach { entry ->
            val hasMin = entry.constraints?.filterIsInstance<ConstraintVO>()?.any { constraint ->
                hasMinimumConstraint(constraint)
            } ?: false
            // The resolved default is excluded because it was already added above.
            if (hasMin && entry.id != resolvedDefaultId) {
                ForcesLog.d("  │  │  ✓ Adding entry with min=1 from nested group: ${entry.name}")
                val nestedSelection = construct(entry, resources, from, linked, collectiveCount = collectiveCount, ancestorPath = ancestorPath)
                stampCollectiveCount(collectiveCount, nestedSelection)
                val nestedGroupPathJoined = (ancestorPath + groupPath + nestedGroup.id).joinToString("::")
                nestedSelection.entryGroupId = nestedGroupPathJoined.ifEmpty { nestedGroup.id }
                nestedSelection.group = nestedGroup.name
                ForcesLog.d("  │  │    → Added: ${nestedSelection.name} (ID: ${nestedSelection.id}, entryGroupId: ${nestedSelection.entryGroupId})")
                allChildSelections.add(nestedSelection)
            }
        }

        // Check if this group has explicit min=0 constraint in the model
        // Groups with min=0 represent optional upgrades/alternatives that should NOT be auto-added
        val hasExplicitMinZero = nestedGroup.constraints?.filterIsInstance<ConstraintVO>()?.any { constraint ->
            constraint.type == "min" && (constraint.value.toDoubleOrNull() ?: 0.0) == 0.0
        } ?: false

        // An unparseable min value counts as 0.0, and min constraints of any scope count. This
        // stops only the descent into deeper groups, because this group's own default and min
        // entries were already added.
        if (!hasExplicitMinZero) {
            // Recursively process deeper nested groups only if min != 0
            nestedGroup.selectionEntryGroups?.filterIsInstance<SelectionEntryGroupVO>()?.forEach { deeperNestedGroup ->
                // Check if this deeper group should be visible
                if (shouldGroupBeHidden(deeperNestedGroup, forceEntry, forceSelections)) {
                    ForcesLog.d("  │  │  ⊘ Skipping deeper group: ${deeperNestedGroup.name} (hidden)")
                    return@forEach
                }
                // groupPath grows by this group's id at each level while ancestorPath is passed on
                // unchanged, so deeper selections get ids such as ancestor::outer::inner.
                processNestedGroup(
                    resources, from, linked, collectiveCount, ancestorPath, allChildSelections, forceEntry, forceSelections,
                    deeperNestedGroup, groupPath + nestedGroup.id
                )
            }
        }
        ForcesLog.d("  │  └─ Done with nested group: ${nestedGroup.name}")
    }
    /* Returns the cost list that should govern `sel`. Three-tier fallback:
       1. `own` if the caller passed one (non-null precedence).
       2. The costs of the shared `SelectionEntryVO` referenced by `sel.entryId`'s leaf
          segment (after the last "::"), when that entry exists in
          `resources.sharedSelectionEntries`.
       3. null. */
    private fun normalizeLineCostsRates(
        resources: RosterEditingResourcesInterface,
        sel: SelectionVO,
        own: List<CostVO>?,
    ): List<CostVO>? {
        // An empty but non-null list still wins and blocks the shared-entry fallback.
        if (own != null) return own
        // A trailing "::" leaves an empty leaf, which counts as no entry; "a::b::c" looks up "c".
        val leaf = sel.entryId.split("::").lastOrNull()?.ifEmpty { null } ?: return null
        return resources.sharedSelectionEntries[leaf]?.costs
    }

    /* Rehydrates the costs of `sel` from the list chosen by `normalizeLineCostsRates`,
       then walks every child selection, which has no own list and so falls back
       to its shared entry's costs. */
    private fun normalizeLineCostsWalk(
        resources: RosterEditingResourcesInterface,
        sel: SelectionVO,
        own: List<CostVO>?,
    ) {
        val src = normalizeLineCostsRates(resources, sel, own)
        if (src != null) {
            val sub = CostRehydrator.rehydratedCosts(sel, src)
            // A null result leaves the existing costs untouched.
            if (sub !== null) sel.costs = sub
        }
        // Children get null so they never inherit this selection's own list; each resolves from
        // its shared entry.
        sel.selections?.forEach { child ->
            normalizeLineCostsWalk(resources, child, null)
        }
    }

    /* Comparator for default candidates given as (id, name) pairs. Ascending
       cheapest-first by `resolvedDefaultIdCostOf` of the ids, then by
       `naturalCompare` of the names. */
    private fun compareDefaultCandidates(
        links: List<EntryLinkVO>,
        entries: List<SelectionEntryVO>,
        resources: RosterEditingResourcesInterface?,
        a: Pair<String, String>,
        b: Pair<String, String>,
    ): Int {
        val cost = resolvedDefaultIdCostOf(links, entries, resources?.sharedSelectionEntries, a.first)
            .compareTo(resolvedDefaultIdCostOf(links, entries, resources?.sharedSelectionEntries, b.first))
        // Only equal costs fall through to name order.
        if (cost != 0) return cost
        return naturalCompare(a.second, b.second)
    }

    // Return the matched text; used by naturalCompare.
    private fun matchTextA(it: MatchResult): String = it.value
    private fun matchTextB(it: MatchResult): String = it.value

    /**
     * The modifier value may name either the category's entryId or its id.
     */
    private fun modifierMatchesCategory(modifier: ModifierVO, it: CategoryVO) =
        it.entryId == modifier.value || it.id == modifier.value

    // Receiver-style forms of the helpers above, in the form the construction code calls them.
    @JvmName("hasMinimumConstraintOn")
    private fun ConstraintVO.hasMinimumConstraint(
        containingGroupId: String? = null,
        sve: SelectionEntryVO? = null,
        forceEntry: ForceEntryVO? = null,
        forceSelections: List<SelectionVO>? = null,
        contextGatedOnly: Boolean = false
    ): Boolean = hasMinimumConstraint(this, containingGroupId, sve, forceEntry, forceSelections, contextGatedOnly)

    @JvmName("shouldAutoAddOn")
    private fun ConstraintVO.shouldAutoAdd(
        containingGroupId: String? = null,
        entry: SelectionEntryVO? = null,
        forceEntry: ForceEntryVO? = null,
        forceSelections: List<SelectionVO>? = null,
        contextGatedOnly: Boolean = false
    ): Boolean = shouldAutoAdd(this, containingGroupId, entry, forceEntry, forceSelections, contextGatedOnly)

    private fun ConstraintVO.resolveEffectiveConstraintValue(
        entry: SelectionEntryVO, forceEntry: ForceEntryVO?, forceSelections: List<SelectionVO>?
    ): Int = resolveEffectiveConstraintValue(this, entry, forceEntry, forceSelections)

    @JvmName("shouldEntryBeHiddenOn")
    private fun SelectionEntryVO.shouldEntryBeHidden(forceEntry: ForceEntryVO?, forceSelections: List<SelectionVO>?) =
        shouldEntryBeHidden(this, forceEntry, forceSelections)

    @JvmName("shouldGroupBeHiddenOn")
    private fun SelectionEntryGroupVO.shouldGroupBeHidden(forceEntry: ForceEntryVO?, forceSelections: List<SelectionVO>?) =
        shouldGroupBeHidden(this, forceEntry, forceSelections)

    @JvmName("resolvedDefaultIdOn")
    private fun SelectionEntryGroupVO.resolvedDefaultId(resources: RosterEditingResourcesInterface?) =
        resolvedDefaultId(this, resources)

    private fun SelectionEntryGroupVO.pooledModelCount(
        entry: SelectionEntryVO, forceEntry: ForceEntryVO?, forceSelections: List<SelectionVO>?
    ) = pooledModelCount(this, entry, forceEntry, forceSelections)

    @JvmName("mandatoryMembersMinOn")
    private fun SelectionEntryGroupVO.mandatoryMembersMin(except: String) = mandatoryMembersMin(this, except)

    @JvmName("filterVisibleProfilesOn")
    private fun List<ProfileVO>.filterVisibleProfiles(
        forceEntry: ForceEntryVO?, forceSelections: List<SelectionVO>?, catalogueId: String?
    ) = filterVisibleProfiles(this, forceEntry, forceSelections, catalogueId)

    @JvmName("processSetPrimaryCategoryModifiersOnEntryOn")
    private fun SelectionEntryVO.processSetPrimaryCategoryModifiersOnEntry(
        categories: MutableList<CategoryVO>, resources: RosterEditingResourcesInterface,
        forceEntry: ForceEntryVO?, forceSelections: List<SelectionVO>?
    ) = processSetPrimaryCategoryModifiersOnEntry(this, categories, resources, forceEntry, forceSelections)

    @JvmName("processSelfCategoryAddModifiersOnEntryOn")
    private fun SelectionEntryVO.processSelfCategoryAddModifiersOnEntry(
        categories: MutableList<CategoryVO>, resources: RosterEditingResourcesInterface,
        forceEntry: ForceEntryVO?, forceSelections: List<SelectionVO>?
    ) = processSelfCategoryAddModifiersOnEntry(this, categories, resources, forceEntry, forceSelections)

    @JvmName("visibleRulesAtConstructionOn")
    private fun List<InfoVisibility.SourcedRule>.visibleRulesAtConstruction(
        selection: SelectionVO, forceEntry: ForceEntryVO?, forceSelections: List<SelectionVO>?,
        resources: RosterEditingResourcesInterface
    ) = visibleRulesAtConstruction(this, selection, forceEntry, forceSelections, resources)

    @JvmName("normalizeLineCostsOn")
    private fun SelectionVO.normalizeLineCosts(resources: RosterEditingResourcesInterface, rootRates: List<CostVO>?) =
        normalizeLineCosts(this, resources, rootRates)
}
