package com.selvivia.forcescore.utils

import com.selvivia.bsparse.vo.CategoryLinkVO
import com.selvivia.bsparse.vo.CategoryVO
import com.selvivia.bsparse.vo.EntryLinkVO
import com.selvivia.bsparse.vo.ForceEntryVO
import com.selvivia.bsparse.vo.ModifierVO
import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.SelectionEntryGroupVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO

/**
 * Stateless object: every function works only on its arguments, so calls don't depend on earlier
 * calls.
 */
object SelectionConstructor {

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
        forceEntry: ForceEntryVO,
        forceSelections: List<SelectionVO>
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
        if (conditions.any { hasEntryScopedConditionScoped(it) }) return true
        val condGroups = modifier.conditionGroups ?: emptyList()
        return condGroups.any { hasEntryScopedConditionGroup(it) }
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
        categories: List<CategoryVO>,
        resources: RosterEditingResourcesInterface,
        forceEntry: ForceEntryVO?,
        forceSelections: List<SelectionVO>? = null
    ) {
        // Link and entry variants share one implementation. debugLabel only tells the two sources
        // apart.
        processSetPrimaryCategoryModifiersFrom(
            link.modifiers, link.modifierGroups, categories, resources,
            forceEntry, forceSelections,
            debugLabel = "link: ${link.name} (ID: ${link.id})"
        )
    }

    /**
     * Same as [processSetPrimaryCategoryModifiers], for modifiers declared
     * directly on a [SelectionEntryVO] rather than on an [EntryLinkVO].
     */
    private fun processSetPrimaryCategoryModifiersOnEntry(
        entry: SelectionEntryVO,
        categories: List<CategoryVO>,
        resources: RosterEditingResourcesInterface,
        forceEntry: ForceEntryVO?,
        forceSelections: List<SelectionVO>? = null
    ) {
        processSetPrimaryCategoryModifiersFrom(
            entry.modifiers, entry.modifierGroups, categories, resources,
            forceEntry, forceSelections,
            debugLabel = "entry: ${entry.name} (ID: ${entry.id})"
        )
    }

}
