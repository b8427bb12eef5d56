package com.selvivia.forcescore.modifiers

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcescore.helpers.ForcesLog

class ModifierEvaluator {

    /**
     * Count selections of a specific child entry in a given scope
     *
     * @param scope The BattleScribe scope (parent, unit, model, force, roster) or an entryId
     * @param childId The entryId of the child to count
     * @param context The context object (RosterContext or CatalogueContext)
     * @param includeChildSelections Not used by the counting below
     * @return Count of matching selections
     */
    private fun countSelectionsInScope(
        scope: String,
        childId: String?,
        context: Any,
        includeChildSelections: Boolean = true
    ): Int {
        // A null childId yields 0 for every scope, before the scope string is looked at.
        if (childId == null) {
            ForcesLog.d("    [ModifierEvaluator] countSelectionsInScope: childId is null, returning 0")
            return 0
        }

        // Keywords match case-insensitively, but the entry-ID branch below compares the original
        // scope, so entryId matching keeps its case.
        return when (scope.lowercase()) {
            "parent" -> {
                val result = when (context) {
                    is RosterContext -> {
                        // For top-level units (no parentSelection, self listed among the force's
                        // selections), the parent IS the force: count its top-level selections.
                        // Otherwise count in the immediate parentSelection.
                        val self = context.selfSelection
                        // Identity (===), not equality, decides whether self is one of the force's
                        // top-level selections, so an equal but distinct selection elsewhere in
                        // the tree does not count as top-level. All three conditions must hold, or
                        // counting falls back to parentSelection.
                        val isTopLevelUnit = context.parentSelection == null &&
                                              self != null &&
                                              context.force?.selections?.any { it === self } == true

                        val count = if (isTopLevelUnit) {
                            // The !! cannot fail here, because isTopLevelUnit is only true when
                            // context.force?.selections?.any returned true, which needs a non-null
                            // force.
                            countSelectionsInForce(context.force!!, childId)
                        } else {
                            context.parentSelection?.let { countSelectionsInSelection(it, childId) } ?: 0
                        }
                        ForcesLog.d("    [ModifierEvaluator] Parent scope (RosterContext): childId=$childId, parentIsForce=$isTopLevelUnit, count=$count")
                        count
                    }
                    is CatalogueContext -> {
                        // CatalogueContext fallback — no unit is selected yet, so there is no real
                        // parent: count from the force, or 0 if there is none
                        val count = context.force?.let { countSelectionsInForce(it, childId) } ?: 0
                        // With no selected unit, parent scope is treated as the force, so this can
                        // match the force-scope count.
                        ForcesLog.d("    [ModifierEvaluator] Parent scope (CatalogueContext fallback to force): childId=$childId, count=$count, hasForce=${context.force != null}")
                        count
                    }
                    else -> {
                        ForcesLog.d("    [ModifierEvaluator] Parent scope: Unknown context type, returning 0")
                        0
                    }
                }
                result
            }
            "roster" -> {
                // In a CatalogueContext the roster may be null, which gives 0. In a RosterContext
                // it is used directly.
                val result = when (context) {
                    is CatalogueContext -> {
                        // CatalogueContext — during configuration, no unit is selected yet but roster might exist
                        val count = context.roster?.let { countSelectionsInRoster(it, childId) } ?: 0
                        ForcesLog.d("    [ModifierEvaluator] Roster scope (CatalogueContext): childId=$childId, count=$count, hasRoster=${context.roster != null}")
                        count
                    }
                    is RosterContext -> {
                        // RosterContext — normal roster search
                        val count = countSelectionsInRoster(context.roster, childId)
                        ForcesLog.d("    [ModifierEvaluator] Roster scope (RosterContext): childId=$childId, count=$count")
                        count
                    }
                    else -> {
                        ForcesLog.d("    [ModifierEvaluator] Roster scope: Unknown context type, returning 0")
                        0
                    }
                }
                result
            }
            "force" -> {
                val result = when (context) {
                    is RosterContext -> {
                        // RosterContext — normal force search
                        val count = context.force?.let { countSelectionsInForce(it, childId) } ?: 0
                        ForcesLog.d("    [ModifierEvaluator] Force scope (RosterContext): childId=$childId, count=$count")
                        count
                    }
                    is CatalogueContext -> {
                        // CatalogueContext — during configuration, no unit is selected yet but force might exist
                        val count = context.force?.let { countSelectionsInForce(it, childId) } ?: 0
                        ForcesLog.d("    [ModifierEvaluator] Force scope (CatalogueContext): childId=$childId, count=$count, hasForce=${context.force != null}")
                        count
                    }
                    else -> {
                        ForcesLog.d("    [ModifierEvaluator] Force scope: Unknown context type, returning 0")
                        0
                    }
                }
                result
            }
            "self" -> {
                val result = if (context is RosterContext) {
                    // Counting starts from each of self's child selections, so self is never
                    // passed to countSelectionsInSelection as a root. The unit, model and
                    // root-entry scopes pass the scope selection itself. A null self or null
                    // selections gives 0.
                    val self = context.selfSelection
                    // Sum the matches found in each of self's own selections
                    val count = self?.selections?.sumOf { sel -> countSelectionsInSelection(sel, childId) } ?: 0
                    ForcesLog.d("    [ModifierEvaluator] Self scope (RosterContext): childId=$childId, self=${self?.name}, count=$count")
                    count
                } else {
                    // CatalogueContext — during configuration, no unit is selected yet
                    ForcesLog.d("    [ModifierEvaluator] Self scope: returning 0 (unit not selected yet)")
                    0
                }
                result
            }
            "unit" -> {
                // Unit, model and model-or-unit scopes need a RosterContext. Any other context, or
                // a null result from the lookup helper, gives 0.
                val unit = (context as? RosterContext)?.let { unitOf(it) }
                val count = unit?.let { countSelectionsInSelection(it, childId) } ?: 0
                ForcesLog.d("    [ModifierEvaluator] Unit scope: childId=$childId, count=$count")
                count
            }
            "model-or-unit" -> {
                // Count in the nearest model or unit found by modelOrUnitOf
                val mou = (context as? RosterContext)?.let { modelOrUnitOf(it) }
                val count = mou?.let { countSelectionsInSelection(it, childId) } ?: 0
                ForcesLog.d("    [ModifierEvaluator] Model-or-unit scope: childId=$childId, count=$count")
                count
            }
            "model" -> {
                val model = (context as? RosterContext)?.let { modelOf(it) }
                val count = model?.let { countSelectionsInSelection(it, childId) } ?: 0
                ForcesLog.d("    [ModifierEvaluator] Model scope: childId=$childId, count=$count")
                count
            }
            "root-entry" -> {
                // Root-entry, upgrade and entry-ID scopes all return 0 outside a RosterContext.
                val result = if (context is RosterContext) {
                    val rootEntry = rootEntryOf(context)
                    val count = rootEntry?.let { countSelectionsInSelection(it, childId) } ?: 0
                    ForcesLog.d("    [ModifierEvaluator] Root-entry scope (RosterContext): childId=$childId, count=$count")
                    count
                } else {
                    ForcesLog.d("    [ModifierEvaluator] Root-entry scope: Unknown context type, returning 0")
                    0
                }
                result
            }
            "upgrade" -> {
                val result = if (context is RosterContext) {
                    // Upgrade scope: count inside the nearest ancestor selection of type "upgrade"
                    val upgradeAncestor = context.ancestorSelections.lastOrNull { it.type == "upgrade" }
                    val count = upgradeAncestor?.let { countSelectionsInSelection(it, childId) } ?: 0
                    ForcesLog.d("    [ModifierEvaluator] Upgrade scope (RosterContext): childId=$childId, upgradeAncestor=${upgradeAncestor?.name}, count=$count")
                    count
                } else {
                    ForcesLog.d("    [ModifierEvaluator] Upgrade scope: Unknown context type, returning 0")
                    0
                }
                result
            }
            "primary-catalogue" -> {
                val result = when (context) {
                    is CatalogueContext -> {
                        val primaryCatalogue = context.resources.catalogue
                        val catalogueId = primaryCatalogue?.id
                        // The result is only ever 0 or 1, depending on whether childId equals the
                        // primary catalogue's id. A null catalogue gives 0, because childId is
                        // non-null at this point.
                        val count = if (catalogueId == childId) 1 else 0
                        ForcesLog.d("    [ModifierEvaluator] Primary-catalogue scope: childId=$childId, catalogueId=$catalogueId, primaryMatches=${catalogueId == childId}, count=$count")
                        count
                    }
                    is RosterContext -> {
                        val primaryCatalogue = context.resources.catalogue
                        val catalogueId = primaryCatalogue?.id
                        val count = if (catalogueId == childId) 1 else 0
                        ForcesLog.d("    [ModifierEvaluator] Primary-catalogue scope (RosterContext): childId=$childId, catalogueId=$catalogueId, primaryMatches=${catalogueId == childId}, count=$count")
                        count
                    }
                    else -> {
                        ForcesLog.d("    [ModifierEvaluator] Primary-catalogue scope: Unknown context type, returning 0")
                        0
                    }
                }
                result
            }
            else -> {
                // Entry-ID Scope: scope is a GUID (entryId of a specific unit/upgrade)
                // Search upward in selection tree for the entry matching this scope
                val result = if (context is RosterContext) {
                    // Try to find an ancestor selection with matching entryId
                    var count = 0
                    // Lookup order is self and ancestors first, then parentSelection, then the
                    // force's top-level selections. The first hit wins and later places are never
                    // searched.
                    val parentEntry = context.parentSelection
                    val allAncestors = selfAndAncestors(context)

                    // First, search in self and ancestors for matching entryId
                    val matchingEntry = allAncestors.firstOrNull { it.entryId == scope || it.entryId.contains(scope) }

                    // A match is either an exact entryId or any entryId that contains scope as a
                    // substring, so one scope can match several entries. Only the first one found
                    // is counted in.
                    if (matchingEntry != null) {
                        count = countSelectionsInSelection(matchingEntry, childId)
                    } else if (parentEntry != null && (parentEntry.entryId == scope || parentEntry.entryId.contains(scope))) {
                        // Check if scope references the parent
                        count = countSelectionsInSelection(parentEntry, childId)
                    } else {
                        // Search from force level for the entry by matching entryId
                        context.force?.selections?.firstOrNull { it.entryId == scope || it.entryId.contains(scope) }?.let {
                            count = countSelectionsInSelection(it, childId)
                        }
                    }

                    ForcesLog.d("    [ModifierEvaluator] Entry-ID scope '$scope' (RosterContext): childId=$childId, count=$count")
                    count
                } else {
                    // In a non-RosterContext, an unrecognised scope and a scope that is an entryId
                    // are logged the same way and both give 0.
                    ForcesLog.d("    [ModifierEvaluator] Unknown scope: $scope, returning 0")
                    0
                }
                result
            }
        }
    }

    /**
     * Count all matches in a roster (recursively searches forces and their selections)
     */
    private fun countSelectionsInRoster(roster: com.selvivia.bsparse.vo.rosters.RosterVO, childId: String): Int {
        // A roster with null forces gives 0.
        var count = 0

        // Recursively search all forces in the roster
        roster.forces?.forEach { force ->
            count += countForceAndItsSelections(force, childId)
        }

        return count
    }

    /**
     * Count matches for a force and ALL its descendant forces (including selections, recursively).
     *
     * Used for RosterScope (`scope="roster"`). The roster scope counts selections anywhere in
     * the roster — including inside sub-forces nested under the main force.
     * [countSelectionsInForce] does not include sub-force selections, so this recurses into
     * them separately.
     */
    private fun countForceAndItsSelections(force: ForceVO, childId: String): Int {
        var count = 0
        // The force's own entry counts as a match too. For example, a main force with two
        // sub-forces of entry X gives 2 for childId X, before any selection matches are added.
        if (force.entryId == childId) count++
        count += countSelectionsInForce(force, childId)
        // Sub-forces are searched to any depth. Neither countSelectionsInForce nor the "force" and
        // "parent" scopes do this.
        force.forces?.forEach { subForce ->
            count += countForceAndItsSelections(subForce, childId)
        }
        return count
    }

    /**
     * Count selections in a force's own selections
     */
    private fun countSelectionsInForce(force: com.selvivia.bsparse.vo.ForceVO, childId: String): Int {
        // This counts only the force's direct selections through countSelectionsInSelection. It
        // never checks the force's own entryId and never looks into sub-forces, so it can return
        // less than countForceAndItsSelections for the same force.
        var count = 0
        force.selections?.forEach { selection ->
            count += countSelectionsInSelection(selection, childId)
        }
        return count
    }

}
