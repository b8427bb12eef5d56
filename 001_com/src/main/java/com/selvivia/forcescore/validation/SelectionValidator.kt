package com.selvivia.forcescore.validation

import com.selvivia.bsparse.vo.ConstraintVO
import com.selvivia.bsparse.vo.EntryLinkVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.ModifierVO
import com.selvivia.bsparse.vo.SelectionEntryGroupVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.modifiers.CostFieldTotals
import com.selvivia.forcescore.modifiers.ModifierEvaluator
import com.selvivia.forcescore.modifiers.SelectionAssociationCount
import com.selvivia.forcesmodels.warhammer40k.LeaderAttachments

/**
 * Validates a single SelectionVO against its parent in a roster hierarchy.
 *
 * This is the primary validation engine that checks constraints and group membership
 * for selections. It supports:
 * - Parent constraints (how many times this entry can be selected within the parent)
 * - Self constraints (count of children matching a specific entry)
 * - Root-entry constraints summed over a root unit and its associated partners
 * - Selection-entry groups (min/max child selections)
 * - Catalogue messages (error/warning/info from modifiers)
 * - Hidden state evaluation through conditional modifiers
 */
internal class SelectionValidator(
    private val resources: RosterEditingResources
) {
    private companion object {
        val MESSAGE_FIELDS = setOf("error", "warning", "info")
        const val THIS_PLACEHOLDER = "{this}"
        const val CATALOGUE_MESSAGE_TYPE = "catalogue_message"
    }

    private val constraintResolver = ConstraintResolver(resources)

    /**
     * Validates a selection including its children recursively.
     *
     * @param selection The selection to validate
     * @param parentSelection The parent selection (null for forces/roots)
     * @param force The force this selection belongs to
     * @param roster The roster for association relationship checking
     * @return ValidationResult containing errors and warnings
     */
    fun validate(
        selection: SelectionVO,
        parentSelection: SelectionVO?,
        force: ForceVO?,
        roster: RosterVO?
    ): ValidationResult {
        val errors = mutableListOf<ValidationError>()
        val warnings = mutableListOf<ValidationError>()

        // Create a targeted scope for this specific selection
        val selectionScope = ValidationScope.Selection(selection.id, selection.name, force?.id)


        /// Extract the referenced entry ID (from last segment of the composite ID)
        /// Selections reference either a selectionEntry or selectionEntryGroup from their parent
        val referencedId = selection.entryId.split("::").lastOrNull() ?: selection.entryId

        /// Look up the selection entry definition from shared resources
        val selEntry = resources.sharedSelectionEntries[referencedId] ?: resources.rootSelectionEntries[referencedId]

        // An entry found in neither shared nor root entries yields a valid result straight away,
        // so none of this selection's children are validated either.
        if (selEntry == null) return ValidationResult.valid()


        // =================================================================
        // CONSTRAINT VALIDATION
        // =================================================================

        /// Validate constraints defined on the selection's entry
        selEntry.constraints?.forEach { constraint ->

            when (constraint.scope) {
                "self" -> {
                    /// Check how many selections of this entry exist in this selection's children
                    /// Special case: If field is "associations", count cross-unit associations
                    val violation = if (constraint.field == "associations" && constraint.childId.isNotEmpty()) {
                        // This is a count association constraint

                        // Resolve the constraint value against the roster
                        val max = constraintResolver.resolveConstraintValue(constraint, selEntry, null, force, roster, selfSelection = selection)

                        val associationsCount = SelectionAssociationCount.count(selection, constraint.childId, roster)

                        // Get target name (use constraint.childName if available, fallback to selEntry.name)
                        val targetName = constraint.childName.ifEmpty { selEntry.name }

                        // A max of -1 from the resolver means unlimited, so no association count
                        // violates it.
                        checkConstraintBoundsWithResolvedValue(
                            constraint   = constraint,
                            actualCount  = associationsCount,
                            resolvedValue = max,
                            targetId     = constraint.id,
                            targetName   = targetName
                        )
                    } else {
                        evaluateSelfConstraint(constraint, selection, selEntry.name)
                    }
                    violation?.let { errors.add(it.toValidationError(selectionScope)) }
                }

                "parent" -> {
                    // For model selections only the first sibling with the same entry is checked,
                    // so repeated models under one parent are not counted again.
                    val isFirstInstance = (parentSelection == null) || isFirstInstanceOf(parentSelection, selection)
                    // isFirstInstance is always true for non-model selections. Every non-model
                    // sibling therefore has its parent constraints checked and reported.
                    if (parentSelection == null || !isFirstInstance) {
                        if (parentSelection == null) {
                            // Forces have scope="parent" but parent=null by design — we skip them
                            ForcesLog.d("    → Skipping parent constraint (no parent selection)")
                        }
                        return@forEach
                    }

                    // Modifiers on the entry link this selection arrived through can change the
                    // constraint value. The second-to-last entryId segment is that link's ID.
                    val segments = selection.entryId.split("::")
                    // For an entryId like "a::b::c", this takes "b" as the arriving link and "c"
                    // as the entry. A single-segment entryId gives index -1, which getOrNull turns
                    // into null.
                    val lastLinkId = segments.getOrNull(segments.size - 2)
                    val arrivingLink = lastLinkId?.let { resources.entryLinksById[it] }
                        ?.takeIf { it.targetId == referencedId }
                    val arrivingModifiers = arrivingLink?.modifiers

                    val violation = evaluateParentConstraint(
                        constraint          = constraint,
                        parentSelection     = parentSelection,
                        targetEntryId       = referencedId,
                        targetEntryName     = selEntry.name,
                        force               = force,
                        roster              = roster,
                        selectionEntry      = selEntry,
                        selection           = selection,
                        additionalModifiers = arrivingModifiers
                    )
                    violation?.let {
                        // The violation is scoped to the parent, because the constraint limits how
                        // many of this entry the parent holds.
                        errors.add(it.toValidationError(ValidationScope.Selection(parentSelection.id, parentSelection.name, force?.id)))
                    }
                }

                "root-entry" -> {
                    // Only root selections (parent == null) that traverse their association group
                    // are checked; unit-attached leaders are skipped.
                    if (parentSelection != null || constraint.traverseAssociationGroup != "true") return@forEach
                    // A selection attached to a unit through LeaderAttachments is skipped here.
                    // Its root-entry constraints are only checked through the unit it joins.
                    if (LeaderAttachments.attachedUnitId(selection) != null) return@forEach

                    // Sum the constraint field over this unit and its associated partners.
                    val group = listOf(selection) + SelectionAssociationCount.partners(selection, roster)
                    // The sum covers the field over this root's whole subtree plus each partner's
                    // subtree. For example, totals of 80 and 40 give 120, which is compared
                    // against the constraint value.
                    val total = group.sumOf { unit -> CostFieldTotals.inSelectionTree(unit, constraint.field) }.toInt()

                    /// Get the entry name from the root selection's entryId
                    val targetEntryName = selEntry.name
                    val violation = checkConstraintBounds(constraint, total, constraint.id, targetEntryName)
                    violation?.let { errors.add(it.toValidationError(selectionScope)) }
                }
            }
        }

        // =================================================================
        // PARENT LINK CONDITIONAL CONSTRAINT VALIDATION
        // =================================================================

        /// Validate parent-scoped constraints that exist only on the EntryLink that
        /// brought this entry into the tree, when that link's modifiers change them.
        ///
        /// Criteria:
        ///  - This selection has a parent (not a force root)
        ///  - For models, it is the first instance of its entry under that parent
        ///  - The parent is not a model inside a unit with more than one model row
        ///  - The link constraint's ID is NOT on the target entry itself ("link-only"),
        ///    and a link modifier increments/decrements it (or sets it, for max constraints)
        if (parentSelection != null) {
            val isFirstInstance = isFirstInstanceOf(parentSelection, selection)
            // Find the EntryLink whose targetId is this selection's entry (optimized lookup)
            val segments = selection.entryId.split("::")
            val lastLinkId = segments.getOrNull(segments.size - 2)
            val parentLink = lastLinkId?.let { resources.entryLinksById[it] }
                ?.takeIf { it.targetId == referencedId }

            // Check if the parent model belongs to a unit with several model rows
            val parentIsCollectiveUnit = if (parentSelection.type == "model") {
                val parentUnit = force?.let { f ->
                    f.selections?.let { selections ->
                        unitOf(parentSelection, selections)
                    }
                }
                if (parentUnit != null) {
                    rowsOf(parentUnit) > 1
                } else {
                    false
                }
            } else false

            // Link constraints sharing an ID with the entry's own constraints were already
            // evaluated in the loop above. They are excluded here so they are not reported twice.
            val targetConstraintIds = selEntry.constraints?.map { it.id }?.toSet() ?: emptySet()

            // Only link constraints that the link's own modifiers change are evaluated. A set
            // modifier qualifies only for max constraints.
            if (parentLink != null && isFirstInstance && !parentIsCollectiveUnit) {
                // Filter for constraints on the link that are NOT already on the entry
                parentLink.constraints?.filter { constraint ->
                    constraint.scope == "parent" &&
                    !targetConstraintIds.contains(constraint.id) &&
                    parentLink.modifiers?.any { mod ->
                        mod.field == constraint.id && (
                            mod.type == "increment" || 
                            mod.type == "decrement" ||
                            (mod.type == "set" && constraint.type == "max")
                        )
                    } == true
                }?.forEach { constraint ->
                    // Evaluate the constraint with link-specific modifiers
                    val violation = evaluateParentConstraint(
                        constraint = constraint,
                        parentSelection = parentSelection,
                        targetEntryId = referencedId,
                        targetEntryName = selEntry.name,
                        force = force,
                        roster = roster,
                        selectionEntry = selEntry,
                        selection = selection,
                        additionalModifiers = parentLink.modifiers
                    )
                    violation?.let {
                        errors.add(it.toValidationError(ValidationScope.Selection(parentSelection.id, parentSelection.name, force?.id)))
                    }
                }
            }
        }

        // =================================================================
        // GROUP VALIDATION
        // =================================================================

        /// Check if this selection's entry defines group constraints for its children

        // Build list of all groups to validate (defined groups + linked groups)
        // Each entry is (SelectionEntryGroupVO, EntryLinkVO?) - link is null if group is defined directly
        val allGroups = mutableListOf<Pair<SelectionEntryGroupVO, EntryLinkVO?>>()

        selEntry.selectionEntryGroups?.forEach { group ->
            allGroups.add(group to null)
        }

        // Add linked groups (sharedSelectionEntryGroups) if entry has selectionEntryGroup links
        selEntry.entryLinks?.filter { it.type == "selectionEntryGroup" }?.forEach { link ->
            resources.sharedSelectionEntryGroups[link.targetId]?.let { sharedGroup ->
                allGroups.add(sharedGroup to link)
            }
        }

        // Validate all collected groups
        // Note: the selection's name prefixes error messages when it has a parent
        validateGroupsOf(allGroups, selection, errors, force, roster,
            if (parentSelection != null) selection.name else null)

        // =================================================================
        // CATALOGUE MESSAGES
        // =================================================================

        /// Evaluate catalogue_message-typed modifiers on the selection entry and on
        /// any root-level entry links that brought it in. Conditional modifiers only
        /// surface a message when the roster satisfies their conditions.
        collectCatalogueMessages(selEntry, selection, parentSelection, force, roster)
            .forEach { msg ->
                if (msg.severity == ValidationError.Severity.ERROR) errors.add(msg) else warnings.add(msg)
            }

        // =================================================================
        // RECURSIVE VALIDATION OF CHILDREN
        // =================================================================

        // Validate all nested selections
        selection.selections?.forEach { childSel ->
            val childResult = validate(childSel, selection, force, roster)
            // Child errors are merged in, so any error anywhere below makes this result invalid as
            // well.
            errors.addAll(childResult.errors)
            warnings.addAll(childResult.warnings)
        }

        // Assemble and return final result
        return ValidationResult(
            isValid = errors.isEmpty(), // Only errors make it invalid
            errors = errors,
            warnings = warnings
        )
    }

    // =========================================================================
    // PRIVATE HELPER FUNCTIONS
    // =========================================================================

    /**
     * Checks if a selection is the first instance of its entryId within its parent.
     * Used to prevent double-counting of duplicates for collective units.
     */
    private fun isFirstInstanceOf(parent: SelectionVO, sel: SelectionVO): Boolean {
        /// Only apply for models, where duplicates might exist due to "selections" constraints.
        if (sel.type != "model") return true

        /// Check if any PREVIOUS selection in the parent's children list matches the entryId.
        return parent.selections?.let { selections ->
            selections.takeWhile { it.id != sel.id }
                .none { it.entryId == sel.entryId }
        } ?: false
    }

    /**
     * Collects catalogue_message modifiers from the selection entry and root-level links,
     * evaluates their conditions against the roster, and returns them as ValidationErrors.
     */
    private fun collectCatalogueMessages(
        selEntry: SelectionEntryVO,
        sel: SelectionVO,
        parent: SelectionVO?,
        force: ForceVO?,
        roster: RosterVO?
    ): List<ValidationError> {
        // Without a roster there is no context for conditions, so no catalogue messages are
        // produced.
        roster ?: return emptyList()

        val rosterContext = ModifierEvaluator.RosterContext(
            roster              = roster,
            force               = force,
            parentSelection     = parent,
            resources           = resources,
            selfSelection       = sel
        )
        val modifierEvaluator = ModifierEvaluator()

        // Build ordered list of (modifiers, groups) pairs: entry first, then any root-level
        // entry links in this selection's entryId that reference this entry
        val sources = buildList {
            // The entry's modifiers come first, then each matching root link in entryId order.
            // This order fixes the numeric suffix in each message's constraintId.
            add(Pair(selEntry.modifiers, selEntry.modifierGroups))

            // dropLast(1) removes the final segment, leaving the IDs of the links this
            // selection arrived through.
            sel.entryIdSegments().dropLast(1).forEach { linkId ->
                resources.rootSelectionEntryLinks[linkId]
                    ?.takeIf { it.targetId == selEntry.id }
                    ?.let { link -> add(Pair(link.modifiers, link.modifierGroups)) }
            }
        }

        val results = mutableListOf<ValidationError>()

        sources.forEach { (flatMods, modifierGroups) ->
            val allModifiers = buildList {
                // Flat modifiers are filtered by field only, and their conditions are checked
                // below. A group's modifiers must pass both the group check and their own check.
                flatMods?.filter { it.field in MESSAGE_FIELDS }?.let { addAll(it) }
                modifierGroups
                    ?.filter { grp ->
                        modifierEvaluator.shouldApplyModifierGroup(grp, rosterContext)
                    }
                    ?.flatMap { it.modifiers?.filter { m -> m.field in MESSAGE_FIELDS } ?: emptyList() }
                    ?.let { addAll(it) }
            }

            allModifiers.forEach { modifier ->
                if (modifierEvaluator.shouldApplyModifier(modifier, rosterContext)) {
                    // The filter above leaves only "error", "warning" and "info", so the else
                    // branch is reached only by "info".
                    val severity = when (modifier.field) {
                        "error"   -> ValidationError.Severity.ERROR
                        "warning" -> ValidationError.Severity.WARNING
                        else      -> ValidationError.Severity.INFO
                    }
                    // For example, "{this} needs a leader" on an entry named "Squad" becomes
                    // "Squad needs a leader".
                    val message = modifier.value.replace(THIS_PLACEHOLDER, selEntry.name)
                    ForcesLog.d("  [CatalogueMessage] ${modifier.field.uppercase()} on '${selEntry.name}' (selection=${sel.id}): $message")
                    // results.size counts across all sources, so IDs within one call are distinct,
                    // such as "e1:warning:0" and then "e1:error:1".
                    results += ValidationError(
                        id       = "${selEntry.id}:${modifier.field}:${results.size}",
                        severity           = severity,
                        scope              = ValidationScope.Selection(sel.id, sel.name, force?.id),
                        message            = message,
                        constraintType               = CATALOGUE_MESSAGE_TYPE,
                        actual             = null,
                        expected           = null,
                        targetId           = selEntry.id,
                        targetName         = selEntry.name,
                        fieldPath              = modifier.field,
                        suggestion         = null
                    )
                }
            }
        }

        return results
    }

    /**
     * Determines if a selection entry group is hidden based on its XML attribute and modifiers.
     */
    private fun isGroupHidden(
        group: SelectionEntryGroupVO,
        selection: SelectionVO,
        force: ForceVO?,
        roster: RosterVO?
    ): Boolean = isHidden(group.hidden, group.modifiers, selection, force, roster)

    /**
     * Determines if a selection entry group link is hidden based on its XML attribute and modifiers.
     */
    private fun isLinkHidden(
        link: EntryLinkVO,
        selection: SelectionVO,
        force: ForceVO?,
        roster: RosterVO?
    ): Boolean = isHidden(link.hidden, link.modifiers, selection, force, roster, parentIsOwner = true)

    /**
     * Determines if a node is hidden based on its XML attribute and conditional set-modifiers.
     */
    private fun isHidden(
        xmlHidden: String?,
        modifiers: List<ModifierVO>?,
        selection: SelectionVO,
        force: ForceVO?,
        roster: RosterVO?,
        parentIsOwner: Boolean = false
    ): Boolean {
        // Start with the static XML "hidden" attribute
        var hidden = xmlHidden == "true"

        // Check for top-level modifiers that target 'hidden'
        val hiddenMods = modifiers?.filter {
            // Only modifiers with a blank affects are considered, meaning those acting on this
            // node itself rather than on some other target.
            it.type == "set" && it.field == "hidden" && it.affects.isBlank()
        }

        // With no hidden modifiers the static attribute stands. It also stands when force or
        // roster is null, because the dynamic check below needs both.
        if (hiddenMods.isNullOrEmpty()) return hidden

        // If context exists, evaluate dynamic modifiers
        if (force != null && roster != null) {
            val modifierEvaluator = ModifierEvaluator()
            val context = ModifierEvaluator.RosterContext(
                roster = roster,
                force = force,
                parentSelection = if (parentIsOwner) selection else null,
                resources = resources,
                selfSelection = selection
            )

            for (mod in hiddenMods) {
                if (modifierEvaluator.shouldApplyModifier(mod, context)) {
                    // Each applying modifier overwrites the previous result, so the last one in
                    // list order wins. Any value other than "true" unhides the node.
                    hidden = mod.value == "true"
                }
            }
        }

        return hidden
    }

    /**
     * Checks if a node or any of its descendants (recursively) matches the given ID.
     */
    private fun containsId(node: SelectionVO, id: String): Boolean {
        if (node.id == id) return true
        return node.selections?.any { containsId(it, id) } ?: false
    }

    /**
     * Evaluates a parent constraint to check if the parent selection violates the constraint.
     */
    private fun evaluateParentConstraint(
        constraint: ConstraintVO,
        parentSelection: SelectionVO,
        targetEntryId: String,
        targetEntryName: String,
        force: ForceVO? = null,
        roster: RosterVO? = null,
        selectionEntry: SelectionEntryVO? = null,
        selection: SelectionVO? = null,
        additionalModifiers: List<ModifierVO>? = null
    ): ConstraintViolation? {
        // A parent upgrade or model with number > 1 stands for several instances.
        // Constraints of model/upgrade entries under such a parent are skipped.
        val isSquadUpgrade = parentSelection.type == "upgrade" &&
                (parentSelection.number.toIntOrNull() ?: 1) > 1
        val isCollectiveModel = parentSelection.type == "model" &&
                (parentSelection.number.toIntOrNull() ?: 1) > 1
        // A parent whose number is above 1, such as "3", stands for several instances. Model and
        // upgrade constraints under it are skipped. A number that cannot be parsed counts as 1.
        if ((isSquadUpgrade || isCollectiveModel) &&
            (selectionEntry?.type == "model" || selectionEntry?.type == "upgrade")) {
            return null
        }

        // When a parent has multiple children with the same selectionEntryId, only count
        // children belonging to the same selectionEntryGroup as the unit being validated.
        // This prevents a constraint on group A from seeing children whose entryGroupId
        // brings them into group B.
        val selectionGroupId = selection?.entryGroupId ?: ""
        val siblings = parentSelection.selections ?: emptyList()
        // A selection with no entryGroupId counts every sibling. Otherwise only siblings with no
        // group, or with the same group, are counted.
        val scopedSiblings = if (selectionGroupId.isEmpty()) siblings
            else siblings.filter { it.entryGroupId.isNullOrEmpty() || it.entryGroupId == selectionGroupId }
        // Count matching selections under the parent
        val actualCountInParent = countMatchingSelections(
            scopedSiblings,
            targetEntryId,
            includeChildSelections = constraint.includeChildSelections == "true"
        )

        // Resolve the constraint value against the roster when the full context is available
        val resolvedValue = if (selectionEntry != null && force != null && roster != null) {
            // The resolver is used only when entry, force and roster are all known. Otherwise the
            // raw value is truncated, so "2.0" gives 2, and unparseable text gives 0.
            constraintResolver.resolveConstraintValue(constraint, selectionEntry, parentSelection, force, roster, additionalModifiers = additionalModifiers, selfSelection = selection)
        } else {
            // Fallback to raw value if context is missing (e.g., in simple validation)
            constraint.value.toDoubleOrNull()?.toInt() ?: 0
        }

        // Check if the count violates the constraint bounds
        return checkConstraintBoundsWithResolvedValue(
            constraint = constraint,
            actualCount = actualCountInParent,
            resolvedValue = resolvedValue,
            targetId = targetEntryId,
            targetName = targetEntryName
        )
    }

    /**
     * Evaluates a self constraint (checks child selections of the same entry).
     *
     * - If the constraint has an id: count child selections with that entry id
     * - If the id is empty: count ALL child selections
     * - For "associations": 1 if the selection is attached to a unit, else 0
     */
    private fun evaluateSelfConstraint(
        constraint: ConstraintVO,
        selection: SelectionVO,
        targetEntryName: String
    ): ConstraintViolation? {
        // Fields other than "selections" and "associations" count as 0.
        val actualCount = when (constraint.field) {
            "selections" -> {
                // An empty ID counts child selections, not their numbers. A child with number "3"
                // therefore adds 1 here, but adds 3 in countMatchingSelections.
                if (constraint.id.isNotEmpty()) {
                    // Specific ID provided - count only matching children
                    countMatchingSelections(
                        selection.selections ?: emptyList(),
                        targetEntryId = constraint.id,
                        includeChildSelections = constraint.includeChildSelections == "true"
                    )
                } else {
                    // No ID - count ALL child selections
                    selection.selections?.size ?: 0
                }
            }
            "associations" -> if (LeaderAttachments.attachedUnitId(selection) != null) 1 else 0
            else -> 0
        }

        return checkConstraintBounds(constraint, actualCount, constraint.id, targetEntryName)
    }

    /**
     * Counts selections matching the target entry ID in a list of child selections.
     */
    private fun countMatchingSelections(
        selections: List<SelectionVO>,
        targetEntryId: String,
        includeChildSelections: Boolean = false
    ): Int {
        var count = 0

        selections.forEach { sel ->

            val selReferencedId = sel.entryId.split("::").lastOrNull() ?: sel.entryId

            /// Compare the referenced entry ID against the target entry ID
            if (selReferencedId == targetEntryId) {
                // An integer number text is added as it is. A non-integer text such as "2.0" fails
                // toIntOrNull and counts as 1.
                count += sel.number.toIntOrNull() ?: 1
            }

            // Recursively check children if includeChildSelections is enabled
            if (includeChildSelections) {
                // With includeChildSelections, a matching selection adds its own number plus any
                // matching descendants beneath it.
                sel.selections?.let { children ->
                    count += countMatchingSelections(children, targetEntryId, includeChildSelections = true)
                }
            }
        }

        return count
    }

    /**
     * Checks if the actual count violates the constraint bounds with a pre-resolved constraint value.
     * Use this when the constraint value has already been resolved via ConstraintResolver.resolveConstraintValue().
     *
     */
    private fun checkConstraintBoundsWithResolvedValue(
        constraint: ConstraintVO,
        actualCount: Int,
        resolvedValue: Int,
        targetId: String?,
        targetName: String
    ): ConstraintViolation? {
        // Unknown constraint types never report a violation. The -1 unlimited rule applies only to
        // max, and a min of -1 can never be violated by a non-negative count.
        val violated = when (constraint.type) {
            "max" -> {
                // For max constraints with value -1, treat as unlimited (no violation possible)
                if (resolvedValue == -1) false else actualCount > resolvedValue
            }
            "min" -> actualCount < resolvedValue
            "exactly" -> actualCount != resolvedValue
            else -> false
        }

        if (!violated) return null

        // min is filled only for min and exactly constraints, and max only for max and exactly
        // constraints, so the violation carries only the bound that applies.
        return ConstraintViolation(
            constraint = constraint,
            scope = constraint.scope,
            actualCount = actualCount,
            minimumRequired = if (constraint.type == "min" || constraint.type == "exactly") resolvedValue else null,
            maximumAllowed = if ((constraint.type == "max" && resolvedValue != -1) || constraint.type == "exactly") resolvedValue else null,
            targetEntryId = targetId,
            targetEntryName = targetName,
            includeChildSelections = constraint.includeChildSelections == "true"
        )
    }

    /**
     * Checks if the actual count violates the constraint bounds.
     * This version parses the constraint value internally.
     *
     */
    private fun checkConstraintBounds(
        constraint: ConstraintVO,
        actualCount: Int,
        targetId: String?,
        targetName: String
    ): ConstraintViolation? {
        // A non-numeric constraint value reports no violation. A fractional value is truncated, so
        // "2.5" is checked as 2.
        val value = constraint.value.toDoubleOrNull() ?: return null
        return checkConstraintBoundsWithResolvedValue(constraint, actualCount, value.toInt(), targetId, targetName)
    }

    /**
     * Checks the validity of all Selection Entry Groups in a flattened list.
     */
    private fun validateGroupsOf(
        allGroups: List<Pair<SelectionEntryGroupVO, EntryLinkVO?>>,
        sel: SelectionVO,
        errors: MutableList<ValidationError>,
        force: ForceVO?,
        roster: RosterVO?,
        displayName: String? = null
    ) {
        // Defined sub-groups are validated on their own, without this group's link, so their own
        // constraints and hidden modifiers apply. A hidden group is skipped before
        // any nested group is visited, so everything beneath it goes unchecked too.
        allGroups.forEach { (group, link) ->
            // Check if this group is hidden via XML or Modifiers
            if (isGroupHidden(group, sel, force, roster) || link?.let { isLinkHidden(it, sel, force, roster) } == true) {
                return@forEach  // Skip validation for hidden groups
            }

            // Recurse: a group may itself nest more groups, either directly (defined in
            // this shell) or via a shared-group link. Validate those too so a non-compliant
            // nested pool isn't missed.
            group.selectionEntryGroups?.forEach { sub -> validateGroupsOf(listOf(sub to null), sel, errors, force, roster, displayName) }
            group.entryLinks?.filter { it.type == "selectionEntryGroup" }?.forEach { nested ->
                resources.sharedSelectionEntryGroups[nested.targetId]?.takeIf { it.id != group.id }?.let { target ->
                    // Only traverse into shared groups whose constraints the link's modifiers target.
                    // A group can hold many shared-group links, but only those is its nested pool.
                    val groupConstraintIds = target.constraints?.map { it.id }?.toSet() ?: emptySet()
                    // A nested shared group is validated on its own only when a modifier on the
                    // link targets one of that group's constraint IDs. Other linked groups are
                    // still counted through collectGroupEntries below.
                    val isNestedPool = nested.modifiers?.any { it.field in groupConstraintIds } == true
                    if (isNestedPool) {
                        validateGroupsOf(listOf(target to nested), sel, errors, force, roster, displayName)
                    }
                }
            }

            // Determine the effective constraints to use
            // Priority: link.constraints (if present and non-empty) > group.constraints
            val effectiveConstraints = link?.constraints?.takeIf { it.isNotEmpty() } ?: group.constraints
            // Default min to 0 when no explicit constraint is present
            val minVal = resolvedGroupValue(effectiveConstraints, group, link, sel, force, roster, "min") ?: 0
            // A null maxVal means no max constraint exists, and -1 means unlimited. The skip below
            // treats both the same way, but a max of 0 is still checked.
            val maxVal = resolvedGroupValue(effectiveConstraints, group, link, sel, force, roster, "max")

            // Skip ONLY if min <= 0 AND max is absent/unlimited
            // NOTE: min=0 WITH max=0 is valid and should be checked!
            if (minVal <= 0 && (maxVal == null || maxVal == -1)) return@forEach

            // Collect the IDs that belong to this group subtree.
            // Must include linked groups (selectionEntryGroupLink) so that entries from
            // shared sub-groups are counted against the parent group's min/max.
            val groupEntryIds = mutableSetOf<String>()
            val groupLinkTargetIds = mutableSetOf<String>()
            val groupLinkIds = mutableSetOf<String>()
            // IDs of nested sub-groups (defined or via shared group link) reachable from this
            // group's subtree. A child's entryGroupId (a ::-joined path of the groups it was
            // routed through) naming one of these means it was added through a nested
            // sub-group, so it counts toward THIS (the enclosing) pool.
            val nestedSubGroupIds = mutableSetOf<String>()
            // Guard against shared-group cycles — an A→B→A link chain would otherwise recurse forever.
            val visitedGroupIds = mutableSetOf<String>()
            fun collectGroupEntries(sg: SelectionEntryGroupVO) {
                // Set.add returns false for an ID already seen. This stops A→B→A cycles, and a
                // shared group reachable by two paths contributes its entries only once.
                if (!visitedGroupIds.add(sg.id)) return
                sg.selectionEntries?.forEach { groupEntryIds.add(it.id) }
                sg.entryLinks?.filter { it.type == "selectionEntry" }?.forEach {
                    groupLinkTargetIds.add(it.targetId)
                    groupLinkIds.add(it.id)
                }
                // Follow nested selectionEntryGroups (defined in-place or via shared-group link)
                sg.selectionEntryGroups?.forEach {
                    nestedSubGroupIds.add(it.id)
                    collectGroupEntries(it)
                }
                sg.entryLinks?.filter { it.type == "selectionEntryGroup" }?.forEach { nestedLink ->
                    resources.sharedSelectionEntryGroups[nestedLink.targetId]?.let {
                        // Both the link ID and the shared group's ID are recorded, because a
                        // child's entryGroupId path may name either one.
                        nestedSubGroupIds.add(nestedLink.id)
                        nestedSubGroupIds.add(it.id)
                        collectGroupEntries(it)
                    }
                }
            }
            collectGroupEntries(group)

            // Count how many children belong to this group.
            //
            // For groups where min > 1, each shared upgrade is listed once but appears on
            // every model row. Dividing a child's number by the rows normalizes that to
            // a per-squad count.
            val rows = sel.number.toIntOrNull()?.coerceAtLeast(1) ?: 1
            // Only a group with min above 1 divides children by model rows. For example, with a
            // parent number of "5" and a child number of "10", the child counts as 2. A child
            // whose number is below the row count, say 3 of 5, counts as 0 because of integer
            // division.
            val isSharedPool = minVal > 1

            // The number is parsed as a double and then truncated, so "2.0" counts as 2.
            // Unparseable text counts as 1 before the division by rows.
            fun pooledCount(child: SelectionVO): Int =
                (child.number.toDoubleOrNull()?.toInt() ?: 1) / rows

            // A child without entryGroupId belongs to the group if its entry is in the group,
            // or if it targets a linked entry and (when known) arrived through one of the group's links.
            fun isUngroupedMember(child: SelectionVO): Boolean {
                val segments = child.entryId.split("::")
                val target = segments.last()
                if (target in groupEntryIds) return true
                if (target !in groupLinkTargetIds) return false
                // A single-segment entryId has no arriving link, so a matching link target counts
                // as a member. A longer entryId counts only when its second-to-last segment is one
                // of this group's link IDs.
                val arrivingLink = segments.getOrNull(segments.size - 2) ?: return true
                return arrivingLink in groupLinkIds
            }

            // An entry is counted toward this group's min/max by:
            //   1. entryGroupId naming this group or one of its nested sub-groups
            //   2. entryId (only for entries without an entryGroupId)
            val childCount = sel.selections?.sumOf { child ->
                val childGroupIds = child.entryGroupId?.split("::").orEmpty()
                when {
                    group.id in childGroupIds ->
                        if (isSharedPool) pooledCount(child) else 1

                    // Routed through a nested sub-group of this group
                    childGroupIds.any { it in nestedSubGroupIds } ->
                        if (isSharedPool) pooledCount(child) else 1

                    // An ungrouped member is divided by rows only when isSharedPool is
                    // true. A child whose entryGroupId is an empty string rather than null
                    // matches no branch and counts as 0.
                    child.entryGroupId == null && isUngroupedMember(child) ->
                        if (isSharedPool) pooledCount(child) else 1

                    else -> 0
                }
            } ?: 0

            // A min of 0 or below can never be violated, and a max of -1 can never be violated.
            val minViolated = minVal > 0 && childCount < minVal
            val maxViolated = maxVal != null && maxVal != -1 && childCount > maxVal

            if (minViolated || maxViolated) {
                val targetScope = ValidationScope.Selection(sel.id, sel.name, force?.id)

                // Format message accordingly
                val label = group.name.ifEmpty { "selections" }

                // Prefix with the owning selection's name when one is given.
                val prefix = if (displayName != null) "$displayName: " else ""

                // min violation - need at least minVal
                val message = if (minViolated) {
                    "${prefix}Requires at least $minVal $label (currently $childCount)"
                } else {  // maxViolated - exceeded maxVal
                    "${prefix}Maximum $maxVal $label allowed (currently $childCount)"
                }

                // The maxVal!! in the suggestion is reached only when min is not violated, which
                // means maxViolated is true, and that requires maxVal to be non-null.
                errors.add(ValidationError(
                    id = group.id,
                    severity = ValidationError.Severity.ERROR,
                    scope = targetScope,
                    message = message,
                    constraintType = if (minViolated) "min" else "max",
                    actual = childCount.toString(),
                    expected = when {
                        // With min 2 and max 4 this gives "2-4". With min 2 and no max it gives
                        // "2+". With only max 3 it gives "0-3".
                        minVal > 0 && maxVal != null -> "$minVal-$maxVal"
                        minVal > 0 -> "$minVal+"
                        maxVal != null -> "0-$maxVal"
                        else -> null
                    },
                    targetId = group.id,  // Link to the group, NOT the selection!
                    targetName = group.name.takeIf { it.isNotEmpty() },
                    fieldPath = "selections",
                    suggestion = if (minViolated) "Select ${minVal - childCount} more $label" else "Remove ${childCount - maxVal!!} $label"
                ))
            }
        }
    }

    /**
     * Finds the unit selection among the nodes (searched recursively) that contains the parent.
     */
    private fun unitOf(
        parent: SelectionVO,
        nodes: List<SelectionVO>
    ): SelectionVO? {
        // Nodes are searched depth-first in order. The first unit whose descendants contain the
        // parent is returned, so an outer unit wins over one nested inside it.
        for (n in nodes) {
            val hit =
                if (n.type == "unit" && (n.selections ?: emptyList()).any { containsId(it, parent.id) }) n
                else unitOf(parent, n.selections ?: emptyList())
            if (hit != null) return hit
        }
        return null
    }

    /**
     * Counts the model selections in a node's subtree, the node included.
     */
    private fun rowsOf(node: SelectionVO): Int =
        (if (node.type == "model") 1 else 0) + (node.selections ?: emptyList())
            .sumOf { rowsOf(it) }

    /**
     * Resolves the first constraint of the given type (min or max) through the
     * ConstraintResolver. Returns null if there is no such constraint.
     */
    private fun resolvedGroupValue(
        preResolved: List<ConstraintVO>?,
        group: SelectionEntryGroupVO,
        link: EntryLinkVO?,
        sel: SelectionVO,
        force: ForceVO?,
        roster: RosterVO?,
        type: String
    ): Int? {
        // Only the first constraint of the requested type is used, and any later ones of the same
        // type are ignored.
        val constraint = preResolved?.firstOrNull { it.type == type } ?: return null
        return constraintResolver.resolveGroupConstraintValue(
            constraint, group, link, sel, force, roster
        )
    }
}
