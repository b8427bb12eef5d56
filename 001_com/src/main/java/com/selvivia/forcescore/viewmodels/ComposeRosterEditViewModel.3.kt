package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.ConstraintVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.gameSystems.GameSystemVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.modifiers.CostRehydrator
import com.selvivia.forcescore.modifiers.ModifierEvaluator
import com.selvivia.forcescore.modifiers.ProfileRehydrator
import com.selvivia.forcescore.validation.CategoryPointsBudgets
import com.rickclephas.kmp.observableviewmodel.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Keeps each force's selections in its own map, keyed by force id. They are copied onto the force
 * objects only while modifiers or budgets are being evaluated.
 */
open class ComposeRosterEditViewModel : ViewModel() {

    private var roster: RosterVO? = null

    private val selections: MutableMap<String, List<SelectionVO>> = mutableMapOf()

    /**
     * Keyed by catalogue name, so forces sharing a catalogue share one entry. A null name and an
     * empty name are separate keys.
     */
    private val resourcesCache: MutableMap<String?, RosterEditingResources> = mutableMapOf()
    private val rehydratedForceIds: MutableSet<String> = mutableSetOf()

    private var gameSystem: Any? = null

    private val _state = MutableStateFlow(ComposeRosterEditState())
    private val state: StateFlow<ComposeRosterEditState> = _state.asStateFlow()

    fun setUnitSearchQuery(query: String) {
        _state.value = _state.value.copy(unitSearchQuery = query)
    }

    fun getFilteredAvailableUnits(force: ForceVO): List<AvailableUnit> {
        val allUnits = getAvailableUnits(force)
        val query = _state.value.unitSearchQuery
        // Only an exactly empty query skips filtering. A query of spaces still filters on
        // contains.
        if (query.isEmpty()) return allUnits
        return allUnits.filter { it.selectionEntry.name.contains(query, ignoreCase = true) }
    }

    open fun getCategoriesForForce(force: ForceVO): List<CategoryInfo> {
        val resources = getOrLoadResourcesForForce(force) ?: return emptyList()
        // Force entries from the game system are searched before the catalogue's.
        val forceEntry = findForceEntry(force, (gameSystem as? GameSystemVO)?.forceEntries)
            ?: findForceEntry(force, resources.catalogue?.forceEntries)
            ?: return emptyList()

        return forceEntry.categoryLinks?.mapNotNull { categoryLink ->
            val categoryId = categoryLink.targetId
            // Links without a name are skipped
            val categoryName = categoryLink.name ?: return@mapNotNull null

            val maxConstraint = categoryLink.constraints
                ?.filterIsInstance<ConstraintVO>()
                ?.firstOrNull { it.type == "max" && (it.field.isBlank() || it.field == "selections") }

            // Truncates toward zero: "3.0" gives 3 and "2.9" gives 2.
            val maxLimit = maxConstraint?.value?.toDoubleOrNull()?.toInt()

            // Unlimited = either no max constraint at all, or a missing/non-numeric value.
            // Fall back to MAX_VALUE as a numeric ceiling.
            val isUnlimited = maxConstraint == null || maxLimit == null
            // isUnlimited is fixed before modifiers run, so a modifier that changes the limit does
            // not clear it.
            var effectiveLimit = maxLimit ?: Int.MAX_VALUE

            // Apply catalogue-defined modifiers to the max constraint for the current roster state
            categoryLink.modifiers?.forEach { modifier ->
                if (modifier.field == maxConstraint?.id) {
                    // Each matching modifier swaps roster.forces for the live state and restores
                    // it afterwards, so the evaluator sees the current selections. This also
                    // overwrites the state forces' selections with copies from the map.
                    val originalForces = roster?.forces

                    // Insert selections back into roster.forces for the modifier check
                    roster?.forces = ArrayList(_state.value.forces.map { stateForce ->
                        stateForce.apply {
                            selections = ArrayList(this@ComposeRosterEditViewModel.selections[stateForce.id] ?: emptyList())
                        }
                    })

                    val context = ModifierEvaluator.CatalogueContext(roster, force, resources)
                    val evaluator = ModifierEvaluator()
                    if (evaluator.shouldApplyModifier(modifier, context)) {
                        // Modifiers chain. Each one starts from the limit left by the previous
                        // one, and a non-numeric result keeps the previous limit.
                        val modifiedValue = evaluator.applyModifierToValue(modifier, effectiveLimit.toString(), context)
                        effectiveLimit = modifiedValue.toDoubleOrNull()?.toInt() ?: effectiveLimit
                    }

                    // Restore the original forces
                    roster?.forces = originalForces
                }
            }

            // Count selections in this force that have this category as primary
            val forceSelections = selections[force.id] ?: emptyList()
            // Counts a selection only when this category is its primary one, matched as the string
            // "true".
            val currentCount = forceSelections.count { sel ->
                sel.categories?.any { cat ->
                    cat.entryId == categoryId && cat.primary == "true"
                } == true
            }

            // Resolve the points budget against the full force set; null when this
            // category carries no points limit.
            val fullForces = _state.value.forces.map { stateForce ->
                stateForce.apply {
                    // Overwrites the state forces' selections in place, the same as the modifier
                    // step above.
                    selections = ArrayList(this@ComposeRosterEditViewModel.selections[stateForce.id] ?: emptyList())
                }
            }

            val budget = CategoryPointsBudgets.budgetFor(
                categoryLink,
                { costTypeId -> CategoryPointsBudgets.totalCost(fullForces, costTypeId) },
                { costTypeId, includeChildSelections, includeChildForces ->
                    CategoryPointsBudgets.categoryCost(
                        fullForces,
                        force,
                        categoryId,
                        costTypeId,
                        includeChildSelections,
                        includeChildForces
                    )
                }
            )

            // For an unlimited category with no modifier applied, maxLimit is Int.MAX_VALUE.
            CategoryInfo(
                categoryId = categoryId, categoryName = categoryName,
                currentCount = currentCount, maxLimit = effectiveLimit,
                isUnlimited = isUnlimited,
                pointsCurrent = budget?.current, pointsLimit = budget?.limit,
                pointsPercent = budget?.percent
            )
        } ?: emptyList()
    }

    fun clearResourcesCache() {
        // rehydratedForceIds is left as is, so a reload after clearing does not rehydrate forces
        // that were already rehydrated.
        resourcesCache.clear()
    }

    open fun getOrLoadResourcesForForce(force: ForceVO): RosterEditingResources? {
        ForcesLog.d("[ResCache] getOrLoadResourcesForForce(force='${force.name}', catalogueName='${force.catalogueName}', catalogueId='${force.catalogueId}')")
        // A force with a null or empty catalogue name expects no catalogue, so a load that finds
        // none is still cached.
        val catalogueExpected = !force.catalogueName.isNullOrEmpty()
        val cached = resourcesCache[force.catalogueName]
        if (cached != null) {
            val cachedCatalogueId = cached.catalogue?.id
            // If the force records a specific catalogueId and the cached resources were
            // loaded from a different one, invalidate so it reloads. No effect for forces
            // without a catalogueId or when the cache is the force's own catalogue.
            if (!force.catalogueId.isNullOrEmpty() && cachedCatalogueId != force.catalogueId) {
                ForcesLog.d("[ResCache] INVALIDATE — cachedCatalogueId='$cachedCatalogueId' != forceCatalogueId='${force.catalogueId}', reloading")
                resourcesCache.remove(force.catalogueName)
                // Forgetting the force id lets the reload rehydrate profiles and costs again
                // against the new resources.
                rehydratedForceIds.remove(force.id)
            } else if (cached.catalogue == null && catalogueExpected) {
                // The cached entry has no catalogue but this force expects one.
                // Treat as a miss so the load gets another chance.
                ForcesLog.d("[ResCache] INVALIDATE — cached resources has no catalogue but force expects '${force.catalogueName}', reloading")
                resourcesCache.remove(force.catalogueName)
                rehydratedForceIds.remove(force.id)
            } else {
                ForcesLog.d("[ResCache] HIT — returning cached resources (catalogue=${cached.catalogue?.name}, id=$cachedCatalogueId, sharedSelectionEntries=${cached.sharedSelectionEntries.size})")
                return cached
            }
        }
        ForcesLog.d("[ResCache] MISS — calling loadResourcesForForce('${force.catalogueName}')")
        // A null result is not cached, and null is returned to the caller.
        val loaded = loadResourcesForForce(force)
        ForcesLog.d("[ResCache] loadResourcesForForce returned: catalogue=${loaded?.catalogue?.name} (id=${loaded?.catalogue?.id}), sharedSelectionEntries=${loaded?.sharedSelectionEntries?.size}")
        // Only cache if the force's own catalogue was found, or if the force has no
        // catalogue name set. Otherwise leave the cache empty so the next call
        // retries the load.
        if (loaded != null && (loaded.catalogue != null || !catalogueExpected)) {
            resourcesCache[force.catalogueName] = loaded
            // Rehydrate each force only once; later loads skip forces already rehydrated.
            if (rehydratedForceIds.add(force.id)) {
                ProfileRehydrator.rehydrateForce(force, loaded, roster)
                // Returns the number of selections that were repriced.
                val rehydrated = CostRehydrator.rehydrateForce(force, loaded)
                if (rehydrated > 0) {
                    // Runs only when at least one selection was repriced.
                    repriceForce(force.id)
                    val installedRevision = loaded.catalogue?.revision.orEmpty()
                    val savedRevision = force.catalogueRevision.orEmpty()
                    // A blank revision on either side counts as a move.
                    val revisionMoved = installedRevision.isBlank()
                        || savedRevision.isBlank()
                        || installedRevision != savedRevision
                    if (revisionMoved) {
                        // Counts add up across forces and loads. The from-revision keeps the first
                        // non-blank value, and the to-revision takes the latest loaded catalogue's
                        // revision. Example: 3 repriced, then 2 more, gives 5.
                        _state.value = _state.value.copy(
                            repricedSelectionCount = _state.value.repricedSelectionCount + rehydrated,
                            repricedFromRevision = _state.value.repricedFromRevision
                                .ifBlank { force.catalogueRevision },
                            repricedToRevision = loaded.catalogue?.revision
                                ?: _state.value.repricedToRevision,
                            repricedBannerDismissed = false
                        )
                    }
                }
            }
        } else if (loaded != null) {
            ForcesLog.d("[ResCache] NOT CACHING — resources has no catalogue but force expects '${force.catalogueName}'; will retry on next call")
        }
        return loaded
    }

}
