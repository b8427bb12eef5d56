package com.selvivia.forcescore.validation

import com.selvivia.bsparse.vo.ConstraintVO
import com.selvivia.bsparse.vo.ForceEntryVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.gameSystems.GameSystemVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.modifiers.ModifierEvaluator

/**
 * Main validation engine that validates roster against constraints.
 * Reports all constraint violations.
 */
class RosterValidator(
    private val gameSystem: GameSystemVO?,
    private val resources: RosterEditingResources? = null
) {
    private val costValidator = CostValidator()
    /**
     * Built only when resources are given. Each caller falls back to the constraint's raw value
     * when this is null, so category and shared-entry modifiers are then ignored.
     */
    private val constraintResolver: ConstraintResolver? = resources?.let { ConstraintResolver(it) }
    private val modifierEvaluator = ModifierEvaluator()

    /**
     * Validates the entire roster and returns validation result.
     * Collects all errors.
     */
    fun validate(roster: RosterVO): ValidationResult {
        // All five checks run and merge in this order, even after earlier ones find errors.
        var overallResult = ValidationResult.valid()

        // Level: Roster - Check cost and constraints
        val costResult = costValidator.validateRoster(roster)
        overallResult = overallResult.merge(costResult)

        // Level: Roster - Check category entries (global constraints)
        val categoryResult = validateRosterCategories(roster)
        overallResult = overallResult.merge(categoryResult)

        // Level: Roster - Check force entry category link constraints (global)
        val forceEntryCategoryResult = validateForceEntryCategoryLinkConstraints(roster)
        overallResult = overallResult.merge(forceEntryCategoryResult)

        // Level: Roster - Check force entry constraints (global)
        val forceEntryResult = validateForceEntryConstraints(roster)
        overallResult = overallResult.merge(forceEntryResult)

        // Level: Roster - Check shared selection entry constraints (global)
        val sharedSelectionEntryResult = validateSharedSelectionEntryConstraints(roster)
        overallResult = overallResult.merge(sharedSelectionEntryResult)

        return overallResult
    }

    /**
     * Validates constraints on category entries (global constraints).
     * Checks if selections in these categories exceed their constraints.
     */
    private fun validateRosterCategories(roster: RosterVO): ValidationResult {
        val errors = mutableListOf<ValidationError>()

        // Collect from all sources (gamesystem + catalogue + linked catalogues), deduping by ID.
        val seenCategoryIds = mutableSetOf<String>()
        val allCategoryEntries = (gameSystem?.categoryEntries.orEmpty()) +
                (resources?.catalogue?.categoryEntries.orEmpty()) +
                (resources?.linked.orEmpty()).flatMap { it.categoryEntries.orEmpty() }
        // Keeps only the first entry seen for each ID, and the list runs game system first, then
        // the main catalogue, then linked catalogues. A category redefined in a catalogue is
        // therefore checked with the game system's constraints and modifiers only.
        val categoryEntries = allCategoryEntries.filter { seenCategoryIds.add(it.id) }

        for (category in categoryEntries) {
            val constraints = category.constraints ?: continue

            // "max" constraints with an explicit non-selections/forces field are cost budgets
            // (points by cost-type, weight, etc.) — sum the category's cost across every
            // force and report a violation when the combined current value > limit.
            // includeChildSelections is honored when summing each force's selections.
            for (constraint in constraints) {
                val isCostBudget = constraint.type == "max" &&
                                  constraint.scope == "roster" &&
                                  constraint.field != "selections" &&
                                  constraint.field != "forces" &&
                                  constraint.field.isNotBlank()
                if (isCostBudget) {
                    // With no forces, the context force passed to the resolver is null.
                    val resolvedLimit = if (constraintResolver != null) {
                        // Resolve via ConstraintResolver so the category's modifiers are
                        // factored in, using the first top-level force as context.
                        val rootForce = roster.forces?.firstOrNull()
                        constraintResolver.resolveConstraintValue(
                            constraint,
                            category.modifiers?.toList(),
                            rootForce,
                            roster
                        )
                    } else {
                        // Without a resolver, an unparseable value skips just this constraint. A
                        // value such as "10.7" truncates to 10.
                        constraint.value.toDoubleOrNull()?.toInt() ?: continue
                    }
                    // A negative limit, for example -1, means no budget and is never checked.
                    if (resolvedLimit < 0) continue
                    val includeChildSelections = constraint.includeChildSelections == "true"
                    // Percentage mode: fetch the roster total for this cost type, then
                    // scale (total * percent / 100) at comparison time.
                    val isPercentLimit = constraint.percentValue == "true"
                    val baseRosterTotal = if (isPercentLimit)
                        com.selvivia.forcescore.modifiers.CostFieldTotals.inRosterSelections(
                            roster, constraint.field
                        )
                    else 0.0
                    // Percent limits scale the roster total for the same cost field, then
                    // truncate. A total of 1999 with a limit of 25 gives 499.75, so the cap is
                    // 499. The roster total is only fetched in percent mode.
                    val effectiveLimit = if (isPercentLimit)
                        (baseRosterTotal * resolvedLimit / 100.0).toInt()
                    else
                        resolvedLimit

                    val forces = roster.forces ?: emptyList<ForceVO>()
                    // Only the roster's top-level forces are summed. Costs are added as doubles
                    // and truncated once at the end, so two forces at 100.6 give 201, not 200.
                    val currentValue = forces.sumOf { force ->
                        com.selvivia.forcescore.validation.CategoryPointsBudgets.categoryCost(
                            selections = force.selections,
                            categoryId = category.id,
                            costTypeId = constraint.field,
                            includeChildSelections = includeChildSelections
                        )
                    }.toInt()
                    // The comparison is strict, so a category exactly at its limit passes.
                    if (currentValue > effectiveLimit) {
                        errors.add(com.selvivia.forcescore.validation.CategoryPointsBudgets.exceededError(
                            categoryId = category.id,
                            categoryName = category.name,
                            costTypeId = constraint.field,
                            current = currentValue,
                            limit = effectiveLimit,
                            percent = if (isPercentLimit) resolvedLimit else null,
                            forceId = null
                        ))
                    }
                    // A cost budget never falls through to the selection-count check below.
                    continue
                }

                // Only check roster-scoped selection constraints for counts
                if (constraint.scope == "roster" && constraint.field == "selections") {
                    // Count selections in this category across all forces
                    val count = countSelectionsInCategory(
                        roster,
                        category.id,
                        constraint.includeChildSelections == "true",
                        constraint.includeChildForces == "true"
                    )

                    // A null here comes from an unparseable value and makes
                    // checkCategoryConstraint report nothing.
                    val resolvedValue = if (constraintResolver != null) {
                        // Use ConstraintResolver to apply modifiers
                        constraintResolver.resolveConstraintValue(
                            constraint,
                            category.modifiers?.toList(),
                            roster.forces?.firstOrNull(),
                            roster
                        )
                    } else {
                        // Fallback: parse base constraint value
                        constraint.value.toDoubleOrNull()?.toInt()
                    }

                    val violation = checkCategoryConstraint(
                        constraint,
                        count,
                        category.id,
                        category.name,
                        resolvedValue
                    )

                    if (violation != null) {
                        // forceEntryId stays null because the count is roster-wide.
                        val scope = ValidationScope.Category(
                            categoryId = category.id,
                            categoryName = category.name,
                            forceId = null
                        )
                        errors.add(violation.toValidationError(scope))
                    }
                }
            }
        }

        // The result is valid exactly when no error was collected.
        return ValidationResult(isValid = errors.isEmpty(), errors = errors)
    }

    /**
     * Validates force entry category link constraints (global).
     * These can have any constraint type on selections with a target category.
     * Also checks per-force category points budgets declared on the force entry's
     * category links.
     */
    private fun validateForceEntryCategoryLinkConstraints(roster: RosterVO): ValidationResult {
        // Requires resources to build the modifier evaluation context.
        val res = resources ?: return ValidationResult.valid()
        val errors = mutableListOf<ValidationError>()
        // Budget errors are keyed by target category across every force and every link. A budget
        // declared by several forces or links yields a single error with ID
        // "points-budget-<targetId>". The count constraints further down are not deduplicated this
        // way.
        val budgetsReported = mutableSetOf<String>()

        // Check category link constraints from force entries
        roster.forces?.forEach { force ->
            val forceEntry = findForceEntryById(force.entryId) ?: return@forEach

            // Only the direct selections of each force that carry the link's target category are
            // costed. When child forces are included, this widens to every top-level force in the
            // roster.
            forceEntry.categoryLinks?.forEach { link ->
                // Points budget on the category link: sums the category's cost in this force,
                // or in all top-level forces when child forces are included. Each target
                // category is reported at most once.
                val costBudgetViolation = com.selvivia.forcescore.validation.CategoryPointsBudgets.budgetFor(
                    categoryLink = link,
                    rosterTotal = { costTypeId ->
                        com.selvivia.forcescore.modifiers.CostFieldTotals.inRosterSelections(
                            roster, costTypeId
                        )
                    },
                    categoryTotal = { costTypeId, includeChildSelections, includeChildForces ->
                        val targetForces = if (includeChildForces) roster.forces.orEmpty() else listOf(force)
                        targetForces.sumOf { f ->
                            f.selections.orEmpty()
                                .filter { sel -> sel.categories?.any { cat -> cat.entryId == link.targetId } == true }
                                .sumOf { sel ->
                                    if (includeChildSelections) {
                                        com.selvivia.forcescore.modifiers.CostFieldTotals.inSelectionTree(sel, costTypeId)
                                    } else {
                                        // With child selections excluded, the totals of the
                                        // selection's child list are taken off its tree total. For
                                        // a unit whose tree totals 135 and whose children total
                                        // 35, this adds 100.
                                        com.selvivia.forcescore.modifiers.CostFieldTotals.inSelectionTree(sel, costTypeId) -
                                                com.selvivia.forcescore.modifiers.CostFieldTotals.inSelections(sel.selections, costTypeId)
                                    }
                                }
                        }
                    }
                )
                // A null result, or a total within the limit, adds nothing.
                if (costBudgetViolation != null && costBudgetViolation.isExceeded) {
                    val categoryName = link.name ?: "Unknown Category"
                    if (budgetsReported.add(link.targetId)) {
                        // A percent cap reads "25% of the army's points", otherwise "500 points".
                        // With 620 against 500, the message ends "(620/500 pts)" and suggests
                        // removing 120 pts.
                        val capLabel = costBudgetViolation.percent?.let { "$it% of the army's points" }
                            ?: "${costBudgetViolation.limit} points"
                        errors.add(ValidationError(
                            id = "points-budget-${link.targetId}",
                            severity = ValidationError.Severity.ERROR,
                            scope = ValidationScope.Category(link.targetId, categoryName, null),
                            message = "$categoryName may be at most $capLabel " +
                                    "(${costBudgetViolation.current}/${costBudgetViolation.limit} pts)",
                            constraintType = "cost_limit",
                            expected = "0-${costBudgetViolation.limit}",
                            actual = costBudgetViolation.current.toString(),
                            targetId = link.targetId,
                            targetName = categoryName,
                            fieldPath = costBudgetViolation.costTypeId,
                            suggestion = "Remove ${costBudgetViolation.current - costBudgetViolation.limit} pts " +
                                    "of $categoryName, or add points elsewhere"
                        ))
                    }
                }

                // Now the generic selection-count constraints
                link.constraints?.forEach { constraint ->
                    // Only check roster-scoped selection constraints
                    if (constraint.scope != "roster" || constraint.field != "selections") return@forEach

                    // Create base value from constraint
                    var baseValue = constraint.value.toDoubleOrNull() ?: return@forEach

                    // Create a RosterContext to check if modifiers should be applied
                    val rosterContext = ModifierEvaluator.RosterContext(
                        roster = roster,
                        force = force,
                        parentSelection = null,
                        resources = res,
                    )

                    // Apply any modifiers that target this constraint's ID
                    link.modifiers?.forEach { modifier ->
                        if (modifier.field == constraint.id) {
                            // Check if modifier conditions are met
                            if (modifierEvaluator.shouldApplyModifier(modifier, rosterContext)) {
                                // Evaluate modifier value using the shared evaluator
                                val modifiedValueString = modifierEvaluator.applyModifierToValue(
                                    modifier,
                                    baseValue.toString(),
                                    rosterContext
                                )
                                // Modifiers apply in declaration order, each to the previous
                                // result. The value goes in as a Double string such as "3.0". An
                                // unparseable result leaves the previous value unchanged.
                                baseValue = modifiedValueString.toDoubleOrNull() ?: baseValue
                            }
                        }
                    }

                    // This truncates, so 2.9 becomes 2. Values of 0 or less are skipped just
                    // below, so a "max" of 0 or -1 on a category link is never reported.
                    val resolvedValue = baseValue.toInt()

                    // Skip if constraint value is zero or less
                    if (resolvedValue <= 0) return@forEach

                    // Count selections with this category
                    val count = countSelectionsInCategory(
                        roster,
                        link.targetId,
                        constraint.includeChildSelections == "true",
                        constraint.includeChildForces == "true"
                    )

                    // Check constraint violation with resolved value
                    val violated = when (constraint.type) {
                        "min" -> count < resolvedValue
                        "max" -> resolvedValue != -1 && count > resolvedValue
                        "exactly" -> count != resolvedValue
                        else -> false
                    }

                    if (violated) {
                        // "exactly" fills both bounds, so the message shows the single required
                        // value.
                        val isMin = constraint.type == "min" || constraint.type == "exactly"
                        val isMax = (constraint.type == "max" && resolvedValue != -1) || constraint.type == "exactly"

                        val violation = ConstraintViolation(
                            constraint = constraint,
                            scope = "roster",
                            actualCount = count,
                            minimumRequired = if (isMin) resolvedValue else null,
                            maximumAllowed = if (isMax) resolvedValue else null,
                            targetEntryId = link.targetId,
                            targetEntryName = link.name ?: "Unknown Category",
                            categoryId = link.targetId,
                            includeChildSelections = constraint.includeChildSelections == "true",
                            includeChildForces = constraint.includeChildForces == "true"
                        )

                        val scope = ValidationScope.Category(
                            categoryId = link.targetId,
                            categoryName = link.name ?: "Unknown Category",
                            forceId = null
                        )

                        // The count covers the whole roster, not just this force. When several
                        // forces carry a link with the same constraint, it is reported once per
                        // force.
                        errors.add(violation.toValidationError(scope))
                    }
                }
            }
        }

        return ValidationResult(isValid = errors.isEmpty(), errors = errors)
    }

    /**
     * Counts selections in a specific category across all forces.
     */
    private fun countSelectionsInCategory(
        roster: RosterVO,
        categoryId: String,
        includeChildSelections: Boolean,
        includeChildForces: Boolean
    ): Int {
        // Nested forces are walked only when includeChildForces is set.
        var count = 0

        fun countInForces(forces: List<ForceVO>?) {
            forces?.forEach { force ->
                count += countSelectionsInForce(force, categoryId, includeChildSelections)
                if (includeChildForces) countInForces(force.forces)
            }
        }
        countInForces(roster.forces)

        return count
    }

    /**
     * Counts selections in a specific category within a force.
     */
    private fun countSelectionsInForce(
        force: ForceVO,
        categoryId: String,
        includeChildSelections: Boolean
    ): Int {
        var count = 0

        force.selections?.forEach { selection ->
            // Check if this selection has the category
            if (hasCategory(selection, categoryId)) {
                // A number that is blank or not an integer, such as "2.0", counts as 1. A number
                // of "0" adds nothing.
                count += selection.number.toIntOrNull() ?: 1
            }

            // Recursively check child selections if needed
            if (includeChildSelections) {
                // With child selections included, a matching selection and each matching
                // descendant all count. Without them, only the force's direct selections are
                // looked at.
                count += countInSelection(selection, categoryId)
            }
        }

        return count
    }

    /**
     * Recursively counts selections in a category within a selection tree.
     */
    private fun countInSelection(selection: SelectionVO, categoryId: String): Int {
        var count = 0

        selection.selections?.forEach { child ->
            if (hasCategory(child, categoryId)) {
                count += child.number.toIntOrNull() ?: 1
            }
            // The recursion also descends beneath non-matching children, so matches at any depth
            // are found.
            count += countInSelection(child, categoryId)
        }

        return count
    }

    /**
     * Checks if a selection has a specific category.
     */
    private fun hasCategory(selection: SelectionVO, categoryId: String): Boolean {
        // A selection with no category list belongs to no category.
        return selection.categories?.any { category ->
            category.entryId == categoryId
        } ?: false
    }

    /**
     * Checks if a category constraint is violated.
     */
    private fun checkCategoryConstraint(
        constraint: ConstraintVO,
        actualCount: Int,
        categoryId: String,
        categoryName: String,
        value: Int? = constraint.value.toDoubleOrNull()?.toInt()
    ): ConstraintViolation? {
        // A missing or unparseable value reports nothing.
        if (value == null) return null

        // For "max", -1 means unlimited. Any other type never counts as violated. For "exactly" 2
        // with 3 selections, the violation carries both a min and a max of 2.
        val violated = when (constraint.type) {
            "min" -> actualCount < value
            "max" -> actualCount > value && value != -1
            "exactly" -> actualCount != value
            else -> false
        }

        if (!violated) return null

        // Set min/max based on constraint type for proper display
        // For "exactly", set both min and max to the value
        val isMin = constraint.type == "min" || constraint.type == "exactly"
        val isMax = (constraint.type == "max" && value != -1) || constraint.type == "exactly"

        return ConstraintViolation(
            constraint = constraint,
            scope = "roster",
            actualCount = actualCount,
            minimumRequired = if (isMin) value else null,
            maximumAllowed = if (isMax) value else null,
            targetEntryId = categoryId,
            targetEntryName = categoryName,
            categoryId = categoryId,
            includeChildSelections = constraint.includeChildSelections == "true",
            includeChildForces = constraint.includeChildForces == "true"
        )
    }

    /**
     * Validates force entry constraints.
     * Checks the force entries linked or nested under each force's entry and counts how many are chosen.
     */
    private fun validateForceEntryConstraints(roster: RosterVO): ValidationResult {
        val errors = mutableListOf<ValidationError>()

        // For each top-level force, validate the force entries referenced by its entry's
        // forceEntryLinks and the inline forceEntries it defines.
        roster.forces?.forEach { topLevelForce ->
            val topForceEntry = findForceEntryById(topLevelForce.entryId) ?: return@forEach
            // Link targets that resolve to no force entry are skipped silently. A force entry
            // reached from two top-level forces of the same entry is validated once per force, so
            // its errors repeat.
            topForceEntry.forceEntryLinks?.forEach { link ->
                findForceEntryById(link.targetId)?.let { linked ->
                    validateLinkedForceEntry(roster, linked, errors)
                }
            }
            topForceEntry.forceEntries?.forEach { inlineEntry ->
                validateLinkedForceEntry(roster, inlineEntry, errors)
            }
        }

        return ValidationResult(isValid = errors.isEmpty(), errors = errors)
    }

    /**
     * The search covers the game system first, then the main catalogue, then linked catalogues.
     * The first depth-first match wins, and a null ID finds nothing.
     */
    private fun findForceEntryById(id: String?): ForceEntryVO? {
        if (id == null) return null
        gameSystem?.forceEntries?.forEach { entry ->
            findForceEntryByIdRecursive(entry, id)?.let { return it }
        }
        // Search in resources if available
        resources?.let { res ->
            val allCatalogues = listOfNotNull(res.catalogue) + res.linked.orEmpty()
            allCatalogues.forEach { catalogue ->
                catalogue.forceEntries?.forEach { entry ->
                    findForceEntryByIdRecursive(entry, id)?.let { return it }
                }
            }
        }
        return null
    }

    private fun findForceEntryByIdRecursive(forceEntry: ForceEntryVO, id: String?): ForceEntryVO? {
        // The entry itself is tested before its nested entries, so an outer match wins.
        if (forceEntry.id == id) return forceEntry
        forceEntry.forceEntries?.forEach { entry ->
            findForceEntryByIdRecursive(entry, id)?.let { return it }
        }
        return null
    }

    /**
     * Helper method to validate a linked force entry.
     */
    private fun validateLinkedForceEntry(
        roster: RosterVO,
        forceEntry: ForceEntryVO,
        errors: MutableList<ValidationError>
    ) {
        // Only roster-scoped constraints on "forces" apply here. Other constraints on the entry
        // are ignored.
        forceEntry.constraints?.forEach { constraint ->
            // Only check roster-scoped force constraints
            if (constraint.scope != "roster" || constraint.field != "forces") return@forEach

            // Count how many of this force entry type are chosen
            val count = countForcesWithEntryId(
                roster,
                forceEntry.id,
                constraint.includeChildForces == "true"
            )

            // Check constraint violation
            val violation = checkForceEntryConstraint(
                constraint,
                count,
                forceEntry.id,
                forceEntry.name
            )

            if (violation != null) {
                // This is reported at roster scope because the count spans the whole roster.
                errors.add(violation.toValidationError(ValidationScope.Roster))
            }
        }
    }

    /**
     * Counts how many forces in the roster have a specific entry ID.
     */
    private fun countForcesWithEntryId(
        roster: RosterVO,
        forceEntryId: String?,
        includeChildForces: Boolean
    ): Int {
        var count = 0

        roster.forces?.forEach { force ->
            count += countForcesRecursively(force, forceEntryId, includeChildForces)
        }

        return count
    }

    /**
     * Recursively counts forces with a specific entry ID.
     */
    private fun countForcesRecursively(
        force: ForceVO,
        forceEntryId: String?,
        includeChildForces: Boolean
    ): Int {
        // Nested forces are searched only when includeChildForces is set.
        var count = 0

        // Check if this force matches
        if (force.entryId == forceEntryId) {
            count++
        }

        // Recursively check child forces
        if (includeChildForces) force.forces?.forEach { childForce ->
            count += countForcesRecursively(childForce, forceEntryId, includeChildForces)
        }

        return count
    }

    /**
     * Checks if a force entry constraint is violated.
     */
    private fun checkForceEntryConstraint(
        constraint: ConstraintVO,
        actualCount: Int,
        forceEntryId: String?,
        forceEntryName: String?
    ): ConstraintViolation? {
        // An unparseable value reports nothing, and "2.5" truncates to 2.
        val value = constraint.value.toDoubleOrNull()?.toInt() ?: return null

        val violated = when (constraint.type) {
            "min" -> actualCount < value
            "max" -> actualCount > value && value != -1
            "exactly" -> actualCount != value
            else -> false
        }

        if (!violated) return null

        // Set min/max based on constraint type for proper display
        // For "exactly", set both min and max to the value
        val isMin = constraint.type == "min" || constraint.type == "exactly"
        val isMax = (constraint.type == "max" && value != -1) || constraint.type == "exactly"

        return ConstraintViolation(
            constraint = constraint,
            scope = "roster",
            actualCount = actualCount,
            minimumRequired = if (isMin) value else null,
            maximumAllowed = if (isMax) value else null,
            targetEntryId = forceEntryId,
            targetEntryName = forceEntryName,
            includeChildForces = constraint.includeChildForces == "true"
        )
    }

    /**
     * Validates roster-scoped constraints on shared selection entries
     * from the game system and the catalogues.
     */
    private fun validateSharedSelectionEntryConstraints(roster: RosterVO): ValidationResult {
        val errors = mutableListOf<ValidationError>()

        // First top-level force, used as the context when resolving modifiers.
        val topLevelForce = roster.forces?.firstOrNull()

        // Index of gameSystem-owned shared entry IDs. Anything NOT in this set comes from a catalogue.
        val gameSystemSharedIds = gameSystem?.sharedSelectionEntries.orEmpty().map { it.id }.toSet()

        // Collect from both sources, deduplicated by ID. Game system entries take precedence.
        val allSharedEntries = (gameSystem?.sharedSelectionEntries.orEmpty() +
                resources?.sharedSelectionEntries?.values.orEmpty())
            .distinctBy { it.id }

        // distinctBy keeps the first occurrence, so a game-system entry shadows a catalogue entry
        // with the same ID. An entry counts as catalogue-sourced only when its ID is absent from
        // the game system's shared entries. Such entries have their "min" and "exactly"
        // constraints ignored.
        allSharedEntries.forEach { sharedEntry ->
            val isCatalogueSource = sharedEntry.id !in gameSystemSharedIds

            // Check if this shared selection entry should be visible/checked
            // (i.e., not hidden by modifiers or hidden attribute)
            if (isSelectionEntryHidden(sharedEntry, topLevelForce, roster)) {
                // Hidden entries have all their constraints skipped, so a hidden entry's "min"
                // never fires. Hiddenness is judged against the first top-level force only.
                return@forEach
            }

            // Check for force/instance conditionals in modifiers
            val hasForceConditionals = sharedEntry.modifiers?.any { modifier ->
                modifier.conditions?.any { condition ->
                    condition.type == "instanceOf" || condition.type == "notInstanceOf"
                } == true
            } ?: false

            // DEBUG: Detailed logging for Order of Battle
            val isOrderOfBattle = sharedEntry.name == "Order of Battle"
            if (isOrderOfBattle) {
                ForcesLog.d("[RosterValidator] ========== ORDER OF BATTLE DEBUG ==========")
                ForcesLog.d("[RosterValidator] Selection entry: '${sharedEntry.name}' (id=${sharedEntry.id})")
                ForcesLog.d("[RosterValidator] Top-level force: '${topLevelForce?.name}' (entryId=${topLevelForce?.entryId})")
                ForcesLog.d("[RosterValidator] Has force-type modifiers: $hasForceConditionals")
                ForcesLog.d("[RosterValidator] Modifiers count: ${sharedEntry.modifiers?.size ?: 0}")
                sharedEntry.modifiers?.forEachIndexed { idx, mod ->
                    ForcesLog.d("[RosterValidator]   Modifier[$idx]: type=${mod.type}, field=${mod.field}, value=${mod.value}")
                    mod.conditions?.forEach { cond ->
                        ForcesLog.d("[RosterValidator]     Condition: type=${cond.type}, childId=${cond.childId}, scope=${cond.scope}")
                    }
                }
            }

            // Without a resolver or any top-level force, the raw value is used, and an unparseable
            // one becomes 0. A "min" of 0 is then skipped, while a "max" of 0 flags any selection
            // at all.
            sharedEntry.constraints?.forEach { constraint ->
                // Only validate roster-scoped count constraints (selections)
                if (constraint.scope == "roster" && constraint.field == "selections") {
                    // Catalogue entries only contribute "max" constraints.
                    if (isCatalogueSource && constraint.type != "max") return@forEach

                    // Count how many instances of this shared entry exist in the roster
                    val count = countSelectionsWithEntryId(
                        roster,
                        sharedEntry.id,
                        constraint.includeChildSelections == "true",
                        constraint.includeChildForces == "true"
                    )

                    // Resolve constraint value with modifiers using ConstraintResolver
                    val resolvedValue = if (constraintResolver != null && topLevelForce != null) {
                        // Use ConstraintResolver to properly check condition-based modifiers
                        constraintResolver.resolveConstraintValue(
                            constraint,
                            sharedEntry,
                            null, // No category
                            topLevelForce,
                            roster
                        )
                    } else {
                        // Fallback: parse base constraint value
                        constraint.value.toDoubleOrNull()?.toInt() ?: 0
                    }

                    // DEBUG: Log constraint resolution for Order of Battle
                    if (isOrderOfBattle) {
                        ForcesLog.d("[RosterValidator] Constraint: id=${constraint.id}, type=${constraint.type}, rawValue=${constraint.value}, resolvedValue=$resolvedValue")
                        ForcesLog.d("[RosterValidator] Count of Order of Battle selections: $count")
                        ForcesLog.d("[RosterValidator] ConstraintResolver available: ${constraintResolver != null}")
                        ForcesLog.d("[RosterValidator] ==========================================")
                    } else {
                        ForcesLog.d("[RosterValidator] Checking shared selection entry '${sharedEntry.name}' (id=${sharedEntry.id})")
                        ForcesLog.d("[RosterValidator]   Constraint: type=${constraint.type}, rawValue=${constraint.value}, resolvedValue=$resolvedValue")
                        ForcesLog.d("[RosterValidator]   Count found: $count")
                    }

                    // Check constraint violation with resolved value
                    val violation = checkSelectionEntryConstraintWithResolvedValue(
                        constraint,
                        count,
                        resolvedValue,
                        sharedEntry.id,
                        sharedEntry.name
                    )

                    if (violation != null) {
                        ForcesLog.d("[RosterValidator]   VIOLATION: ${violation.constraint.type} constraint failed")
                        // Shared-entry violations are reported at roster scope.
                        errors.add(violation.toValidationError(ValidationScope.Roster))
                    }
                }
            }
        }

        return ValidationResult(isValid = errors.isEmpty(), errors = errors)
    }

    /**
     * Counts how many instances of a specific shared selection entry ID exist in the roster.
     */
    private fun countSelectionsWithEntryId(
        roster: RosterVO,
        entryId: String,
        includeChildSelections: Boolean,
        includeChildForces: Boolean
    ): Int {
        // Nested forces are searched only when includeChildForces is set.
        var count = 0

        // Count in top-level forces
        roster.forces?.forEach { force ->
            count += countSelectionsWithEntryIdInForce(force, entryId, includeChildSelections, includeChildForces)
        }

        return count
    }

    /**
     * Recursively counts selections with a specific entry ID in a force and its sub-forces.
     */
    private fun countSelectionsWithEntryIdInForce(
        force: ForceVO,
        entryId: String,
        includeChildSelections: Boolean,
        includeChildForces: Boolean,
        forceDepth: Int = 0
    ): Int {
        var count = 0
        // The indent only shapes log lines and has no effect on the count.
        val forceIndent = "  ".repeat(forceDepth)

        ForcesLog.d("$forceIndent[RosterValidator] Searching force '${force.name}' (${force.selections?.size ?: 0} selections, ${force.forces?.size ?: 0} child forces)")

        // Count in this force's direct selections
        force.selections?.forEach { selection ->
            count += countSelectionsWithEntryIdInSelection(selection, entryId, includeChildSelections)
        }

        // Recursively check sub-forces if needed
        if (includeChildForces) {
            val childForceCount = force.forces?.size ?: 0
            if (childForceCount > 0) {
                ForcesLog.d("$forceIndent[RosterValidator]   Searching $childForceCount child forces...")
                force.forces?.forEach { subForce ->
                    count += countSelectionsWithEntryIdInForce(subForce, entryId, includeChildSelections, true, forceDepth + 1)
                }
            }
        }

        return count
    }

    /**
     * Recursively counts selections with a specific entry ID in a selection and its children.
     */
    private fun countSelectionsWithEntryIdInSelection(
        selection: SelectionVO,
        entryId: String,
        includeChildSelections: Boolean,
        depth: Int = 0
    ): Int {
        var count = 0
        val indent = "  ".repeat(depth)

        // Extract the actual entry ID from the compound format (catalogueId::entryId)
        val actualSelectionEntryId = selection.entryId.split("::").lastOrNull() ?: selection.entryId

        ForcesLog.d("$indent[RosterValidator] Checking selection '${selection.name}' entryId='$actualSelectionEntryId' (full: ${selection.entryId}) vs target='$entryId'")

        // Check if this selection matches the entry ID
        if (actualSelectionEntryId == entryId) {
            // Selections match on the last "::" segment of their entry ID, so "abc::def" matches
            // "def", and an ID without "::" is compared whole. A number that is blank or not an
            // integer, such as "2.0", counts as 1. A selection counts here even when child
            // selections are excluded.
            val selectionCount = selection.number.toIntOrNull() ?: 1
            ForcesLog.d("$indent[RosterValidator]   MATCH! Adding count: $selectionCount")
            count += selectionCount
        }

        // Check child selections if needed
        if (includeChildSelections) {
            val childSize = selection.selections?.size ?: 0
            if (childSize > 0) {
                ForcesLog.d("$indent[RosterValidator]   Checking $childSize child selections...")
                selection.selections?.forEach { childSelection ->
                    count += countSelectionsWithEntryIdInSelection(childSelection, entryId, true, depth + 1)
                }
            }
        }

        return count
    }

    /**
     * Checks if a shared selection entry constraint is violated.
     */
    private fun checkSelectionEntryConstraint(
        constraint: ConstraintVO,
        actualCount: Int,
        entryId: String?,
        entryName: String?
    ): ConstraintViolation? {
        val value = constraint.value.toDoubleOrNull()?.toInt() ?: return null

        val violated = when (constraint.type) {
            "min" -> actualCount < value
            "max" -> actualCount > value && value != -1
            "exactly" -> actualCount != value
            else -> false
        }

        if (!violated) return null

        // Set min/max based on constraint type for proper display
        // For "exactly", set both min and max to the value
        val isMin = constraint.type == "min" || constraint.type == "exactly"
        val isMax = (constraint.type == "max" && value != -1) || constraint.type == "exactly"

        return ConstraintViolation(
            constraint = constraint,
            scope = "roster",
            actualCount = actualCount,
            minimumRequired = if (isMin) value else null,
            maximumAllowed = if (isMax) value else null,
            targetEntryId = entryId,
            targetEntryName = entryName,
            includeChildSelections = constraint.includeChildSelections == "true",
            includeChildForces = constraint.includeChildForces == "true"
        )
    }

    /**
     * Checks if a selection entry is hidden.
     * A selection entry is hidden if:
     * 1. Its hidden attribute is set to "true", OR
     * 2. It has hidden modifiers that should be applied in the current roster/force context
     */
    private fun isSelectionEntryHidden(
        entry: com.selvivia.bsparse.vo.SelectionEntryVO,
        force: ForceVO?,
        roster: com.selvivia.bsparse.vo.rosters.RosterVO?
    ): Boolean {
        // Check if hidden attribute is set directly
        if (entry.hidden == "true") return true

        // Check for hidden modifiers that should be applied
        val hiddenModifiers = entry.modifiers?.filter { modifier ->
            modifier.type == "set" &&
                    modifier.field == "hidden" &&
                    modifier.affects.isBlank()
        }

        // Only "set" modifiers on "hidden" with a blank affects are considered, and they can only
        // hide. The attribute check above runs first, so a modifier setting hidden to "false"
        // cannot reveal an entry already marked hidden.
        if (hiddenModifiers.isNullOrEmpty()) return false

        // If we have force and roster context, check if any hidden modifier should apply
        if (force != null && roster != null && resources != null) {
            // Without a force, a roster or resources, the modifiers go unevaluated and the entry
            // counts as visible.
            val context = ModifierEvaluator.RosterContext(
                roster = roster,
                force = force,
                parentSelection = null,
                resources = resources
            )

            // Check if ANY hidden modifier should apply (OR logic - if any is active, entry is hidden)
            return hiddenModifiers.any { modifier ->
                modifierEvaluator.shouldApplyModifier(modifier, context) &&
                        modifier.value == "true"
            }
        }

        // No context available, can't evaluate modifiers - return false (don't assume hidden)
        return false
    }

    /**
     * Checks if a selection entry constraint is violated using a pre-resolved value.
     */
    private fun checkSelectionEntryConstraintWithResolvedValue(
        constraint: ConstraintVO,
        actualCount: Int,
        resolvedValue: Int,
        entryId: String,
        entryName: String
    ): ConstraintViolation? {
        // Skip if this constraint is disabled (value = 0)
        if (resolvedValue == 0 && constraint.type == "min") return null

        // A "min" of 0 is dropped before this point, and a "max" of -1 means unlimited.
        val violated = when (constraint.type) {
            "min" -> actualCount < resolvedValue
            "max" -> actualCount > resolvedValue && resolvedValue != -1
            "exactly" -> actualCount != resolvedValue
            else -> false
        }

        if (!violated) return null

        // Set min/max based on constraint type for proper display
        // For "exactly", set both min and max to the value
        val isMin = constraint.type == "min" || constraint.type == "exactly"
        val isMax = (constraint.type == "max" && resolvedValue != -1) || constraint.type == "exactly"

        return ConstraintViolation(
            constraint = constraint,
            scope = "roster",
            actualCount = actualCount,
            minimumRequired = if (isMin) resolvedValue else null,
            maximumAllowed = if (isMax) resolvedValue else null,
            targetEntryId = entryId,
            targetEntryName = entryName,
            includeChildSelections = constraint.includeChildSelections == "true",
            includeChildForces = constraint.includeChildForces == "true"
        )
    }

}
