/*
 * Checks one force of a roster against catalogue rules and gathers every problem into one
 * ValidationResult. validate runs four passes in a fixed sequence: each top-level selection, the
 * force's categories, constraints on the force entry itself, and force-scoped min/max constraints
 * on root entry links. The force-entry pass measures an actual value (a selection count, a force
 * count or a rounded cost sum) by walking the selection or force tree, compares it with a limit
 * resolved through the entry's modifiers, and turns a breach into a ConstraintViolation. The
 * entry-link pass takes its limits and counts from UnitLimitResolver and builds ValidationErrors
 * with messages and suggestions itself.
 */
package com.selvivia.forcescore.validation

import com.selvivia.bsparse.vo.ConstraintVO
import com.selvivia.bsparse.vo.ForceEntryVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.modifiers.ModifierEvaluator
import com.selvivia.forcescore.usecases.GetAvailableUnitsUseCase

/**
 * Validates all rules for a force: delegates to specialized validators
 * for selections and categories, and checks force-level constraints.
 */
class ForceValidator(private val resources: RosterEditingResources) {

    private val selectionValidator = SelectionValidator(resources)
    private val categoryValidator = CategoryValidator(resources)
    private val costValidator = CostValidator()
    private val constraintResolver = ConstraintResolver(resources)

    /**
     * A null forceEntry skips only the force-entry constraint pass; the selection, category and
     * entry-link passes still run, and each pass's result is merged into the running result.
     */
    fun validate(force: ForceVO, forceEntry: ForceEntryVO?, roster: RosterVO): ValidationResult {
        var result = ValidationResult.valid()

        // Validate each selection
        force.selections?.forEach { selection ->
            result = result.merge(selectionValidator.validate(selection, null, force, roster))
        }

        // Category validation (per force)
        result = result.merge(categoryValidator.validate(force, forceEntry, roster))

        // Force-entry constraints (on the catalogue force entry itself)
        if (forceEntry != null) {
            result = result.merge(validateForceEntryConstraints(force, forceEntry, roster))
        }

        // Entry-link-level force constraints (resolved via UnitLimitResolver)
        result = result.merge(validateEntryLinkForceConstraints(force, roster))

        return result
    }

    // ── Force Entry Constraints ─────────────────────────────────────────────

    private fun validateForceEntryConstraints(
        force: ForceVO,
        forceEntry: ForceEntryVO,
        roster: RosterVO
    ): ValidationResult {
        val errors = mutableListOf<ValidationError>()

        for (constraint in forceEntry.constraints ?: emptyList()) {
            // Only "force" and "parent" scopes are checked here; any other scope value is skipped.
            if (constraint.scope != "force" && constraint.scope != "parent") continue

            val violation = evaluateForceConstraint(constraint, force, forceEntry, roster)
            if (violation != null) {
                errors.add(violation.toValidationError(ValidationScope.Force(force.id, force.name)))
            }
        }

        return ValidationResult(errors.isEmpty(), errors)
    }

    private fun evaluateForceConstraint(
        constraint: ConstraintVO,
        force: ForceVO,
        forceEntry: ForceEntryVO,
        roster: RosterVO
    ): ConstraintViolation? {
        // The constraint's field chooses what is measured: "selections" counts selections,
        // "forces" counts forces, and any other field is treated as a cost type id whose values
        // are summed.
        val actualValue = when (constraint.field) {
            "selections" -> {
                // With a constraint id, matching selections are counted and weighted by their
                // number; with an empty id, only top-level selections are counted, so three
                // top-level selections with children give 3.
                if (constraint.id.isNotEmpty()) {
                    countSelections(force, constraint.id, constraint.includeChildSelections == "true")
                } else {
                    force.selections?.size ?: 0
                }
            }
            "forces" -> {
                countForces(constraint, force, forceEntry, roster)
            }
            else -> {
                // Cost constraint: sum costs matching typeId across all selections
                // Use proper rounding to avoid floating-point error (e.g., 1999.99→2000 instead of truncating to 1999)
                sumCostAcrossForce(force, constraint.field)
            }
        }

        // The limit is resolved against the force entry's modifiers, so a modified limit is the
        // one compared.
        val constraintValue = constraintResolver.resolveConstraintValue(
            constraint, forceEntry.modifiers?.toList(), force, roster
        )

        // A max limit of -1 is never breached, and an unrecognised type is never breached; for
        // example, max 2 with 3 selections is a breach, but max -1 with 30 is not.
        val violated = when (constraint.type) {
            "min" -> actualValue < constraintValue
            "max" -> actualValue > constraintValue && constraintValue != -1
            "exactly" -> actualValue != constraintValue
            else -> false
        }
        if (!violated) return null

        // Look up the unit/entry name for better error messages.
        val friendlyFieldName: String?
        if (constraint.field == "forces") {
            // For force constraints, use the forceEntry name
            friendlyFieldName = forceEntry.name
        } else if (constraint.field == "selections") {
            // Check if it's a unit-specific constraint (has an ID matching a selection entry)
            if (constraint.id.isNotEmpty()) {
                val selectionEntry = resources.sharedSelectionEntries[constraint.id]
                // The id is looked up in shared entries first and then in root entries; if neither
                // has it, the name stays null.
                friendlyFieldName = selectionEntry?.name ?: resources.rootSelectionEntries[constraint.id]?.name
            } else {
                friendlyFieldName = "selections"
            }
        } else {
            // For other constraint types (costs like pts, pl), try to find entry name
            friendlyFieldName = findCostName(force, constraint.field) ?: "selections"
        }

        val isExactly = constraint.type == "exactly"
        // An "exactly" constraint fills both minimumRequired and maximumAllowed with the same
        // value; a max of -1 leaves maximumAllowed null.
        return ConstraintViolation(
            constraint = constraint,
            scope = "force",
            actualCount = actualValue,
            minimumRequired = if (constraint.type == "min" || isExactly) constraintValue else null,
            maximumAllowed = if ((constraint.type == "max" && constraintValue != -1) || isExactly) constraintValue else null,
            targetEntryId = constraint.id.takeIf { it.isNotEmpty() },
            targetEntryName = friendlyFieldName,
            includeChildSelections = constraint.includeChildSelections == "true"
        )
    }

    // ── Entry-link force constraints ────────────────────────────────────────

    /**
     * Validates force-scoped constraints on entry links.
     * Resolves limits via UnitLimitResolver.
     * FORCE scope: counts selections matching this entry-link in this force only.
     */
    private fun validateEntryLinkForceConstraints(
        force: ForceVO,
        roster: RosterVO
    ): ValidationResult {
        val errors = mutableListOf<ValidationError>()

        val evaluator = ModifierEvaluator()
        val modCtx = ModifierEvaluator.RosterContext(roster, force, null, resources)
        // Lazy, so the available-units query runs only when a min constraint is actually
        // under-filled.
        val visibleEntryLinkIds by lazy {
            GetAvailableUnitsUseCase().execute(force, resources, roster)
                .map { it.entryLink.id }
                .toSet()
        }
        // Keys are "targetId:constraintId". Several links can point at one shared entry, so a
        // constraint taken from that entry is reported once: a second link to the same entry with
        // constraint c1 fails the add and is skipped.
        val reportedEntryConstraints = mutableSetOf<String>()

        for (entryLink in resources.rootSelectionEntryLinks.values) {
            val targetEntry = resources.sharedSelectionEntries[entryLink.targetId]

            for ((constraint, fromEntry) in UnitLimitResolver.candidateConstraints(entryLink, targetEntry)) {
                if (constraint.scope != "force") continue
                if (constraint.type != "min" && constraint.type != "max") continue
                // An empty field is handled the same way as "selections".
                if (constraint.field != "selections" && constraint.field.isNotEmpty()) continue

                // Constraints taken from the target entry report the shared entry's id;
                // constraints on the link report the link's id.
                val targetId = if (fromEntry) entryLink.targetId else entryLink.id
                // Falls back to the link's name when the target entry is missing or its name is
                // empty.
                val name = if (fromEntry) targetEntry?.name?.ifEmpty { null } ?: entryLink.name else entryLink.name
                if (fromEntry && !reportedEntryConstraints.add("${entryLink.targetId}:${constraint.id}")) continue
                val effectiveLimit = UnitLimitResolver.resolveConstraintValue(constraint, entryLink, targetEntry, force, roster, resources)
                // Negative resolved limits are not checked.
                if (effectiveLimit < 0) continue

                val actualCount = UnitLimitResolver.countMatching(constraint, entryLink, fromEntry, force, roster)

                if (constraint.type == "min") {
                    // A min of zero can never produce an error.
                    if (effectiveLimit == 0) continue
                    if (actualCount >= effectiveLimit) continue

                    // Force min: skip if entry link is hidden in this force
                    if (!visibleEntryLinkIds.contains(entryLink.id)) {
                        ForcesLog.d("  [ForceValidator] Skipping min constraint on '$name' — entry is hidden in force '${force.name}'")
                        continue
                    }

                    // For example, a limit of 2 with 0 present gives the suggestion "Add 2 more".
                    val needed = effectiveLimit - actualCount
                    errors.add(ValidationError(
                        id = constraint.id,
                        severity = ValidationError.Severity.ERROR,
                        scope = ValidationScope.Force(force.id, force.name),
                        message = "Requires $effectiveLimit $name (currently $actualCount)",
                        constraintType = "min",
                        expected = "$effectiveLimit+",
                        actual = "$actualCount",
                        targetId = targetId,
                        targetName = name,
                        fieldPath = "selections",
                        suggestion = "Add $needed more $name"
                    ))
                } else {
                    if (actualCount <= effectiveLimit) continue

                    // For example, a limit of 3 with 5 present gives the suggestion "Remove 2".
                    val excess = actualCount - effectiveLimit
                    errors.add(ValidationError(
                        id = constraint.id,
                        severity = ValidationError.Severity.ERROR,
                        scope = ValidationScope.Force(force.id, force.name),
                        message = "Maximum $effectiveLimit $name allowed (currently $actualCount)",
                        constraintType = "max",
                        expected = "$effectiveLimit",
                        actual = "$actualCount",
                        targetId = targetId,
                        targetName = name,
                        fieldPath = "selections",
                        suggestion = "Remove $excess $name"
                    ))
                }
            }
        }

        return ValidationResult(errors.isEmpty(), errors)
    }

    // ── Queries ─────────────────────────────────────────────────────────────

    private fun countForces(
        constraint: ConstraintVO,
        force: ForceVO,
        forceEntry: ForceEntryVO,
        roster: RosterVO
    ): Int {
        // A blank entryId on the force falls back to the catalogue force entry's id.
        val targetEntryId = force.entryId.ifBlank { forceEntry.id }
        return if (constraint.scope == "parent") {
            // Parent scope counts forces in the list that directly holds this force, which
            // includes the force itself. If no parent is found, the force is treated as top-level
            // and the roster's top-level forces are counted.
            val parentForces = forceParentOf(force, roster.forces) ?: roster.forces ?: emptyList()
            parentForces.count { f -> forceMatches(targetEntryId, f) }
        } else {
            // Scan the entire roster tree
            fun walkTree(forces: List<ForceVO>): Int {
                var count = 0
                for (f in forces) {
                    if (forceMatches(targetEntryId, f)) count++
                    count += walkTree(f.forces ?: emptyList())
                }
                return count
            }
            // Any other scope counts matching forces at every depth of the roster tree.
            walkTree(roster.forces ?: emptyList())
        }
    }

    private fun countSelections(
        force: ForceVO,
        targetEntryId: String,
        includeChildSelections: Boolean
    ): Int {
        var count = 0
        force.selections?.forEach { s -> count += countInSelection(s, targetEntryId, includeChildSelections) }
        return count
    }

    private fun countInSelection(
        selection: SelectionVO,
        targetEntryId: String,
        includeChildSelections: Boolean
    ): Int {
        var count = 0
        // Only the last "::" segment of the entry id is compared, so "a::b" matches target "b".
        val sId = selection.entryId.split("::").lastOrNull() ?: selection.entryId
        // An unparseable number counts as 1; "3" counts as 3.
        if (sId == targetEntryId) count += selection.number.toIntOrNull() ?: 1
        // Children are visited only when includeChildSelections is set, and the recursion keeps it
        // true, so the whole subtree is counted. When it is false, a non-matching parent's
        // children are never examined.
        if (includeChildSelections) {
            selection.selections?.forEach { child ->
                count += countInSelection(child, targetEntryId, true)
            }
        }
        return count
    }

    /**
     * Sums cost values matching [costTypeId] across ALL selections in the force tree.
     * The final value is rounded to the nearest integer to avoid floating-point
     * precision errors (e.g., 1999.99→2000 instead of truncating to 1999).
     */
    private fun sumCostAcrossForce(force: ForceVO, costTypeId: String): Int {
        var total = 0.0

        fun walkTree(sel: SelectionVO) {
            // Non-numeric cost values add 0.
            sel.costs?.forEach { c ->
                if (c.typeId == costTypeId) total += c.value.toDoubleOrNull() ?: 0.0
            }
            sel.selections?.forEach { child -> walkTree(child) }
        }

        force.selections?.forEach { walkTree(it) }
        // kotlin.math.round rounds halves to the even neighbour, so 2.5 gives 2 and 1999.99 gives
        // 2000.
        return kotlin.math.round(total).toInt()
    }

    /**
     * Searches depth-first and returns the name of the first cost with this type id, or null if
     * none exists; the caller then falls back to "selections".
     */
    private fun findCostName(force: ForceVO, costTypeId: String): String? {
        fun findInSelection(sel: SelectionVO): String? {
            val c = sel.costs?.find { it.typeId == costTypeId }
            if (c != null) return c.name
            sel.selections?.forEach { child ->
                val found = findInSelection(child)
                if (found != null) return found
            }
            return null
        }
        force.selections?.forEach { sel ->
            val found = findInSelection(sel)
            if (found != null) return found
        }
        return null
    }

    private fun forceMatches(targetEntryId: String, f: ForceVO): Boolean {
        val fId = f.entryId
        // An exact comparison: unlike selection ids, "::" paths are not split here.
        return fId == targetEntryId
    }

    /**
     * Returns the child list of the force that directly contains the given force, meaning the
     * force and its siblings. Returns null when the force is top-level or not found.
     */
    private fun forceParentOf(force: ForceVO, candidates: List<ForceVO>?): List<ForceVO>? {
        for (candidate in candidates ?: emptyList()) {
            if (candidate.forces?.any { it.id == force.id } == true) {
                return candidate.forces
            }
            // Recurses into each candidate's children, so a force nested at any depth is found.
            val found = forceParentOf(force, candidate.forces)
            if (found != null) return found
        }
        return null
    }
}
