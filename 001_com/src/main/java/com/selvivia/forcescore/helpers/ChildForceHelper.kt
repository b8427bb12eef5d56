package com.selvivia.forcescore.helpers

import com.selvivia.bsparse.vo.ForceEntryLinkVO
import com.selvivia.bsparse.vo.ForceEntryVO
import com.selvivia.bsparse.vo.catalogues.CatalogueVO
import com.selvivia.forcescore.modifiers.ModifierEvaluator
import com.selvivia.forcescore.utils.GameSystemUtils
import java.util.Locale

/**
 * Helper class for managing child force functionality in the roster editing system.
 * 
 * Child forces are represented by ForceEntryLinkVO objects and nested ForceEntryVO objects
 * in the catalogue data. This helper provides functionality to discover, filter, and group
 * child forces based on catalogue context and modifier conditions.
 * 
 * Two distinct flows are supported:
 * 1. Show child force entries available for a single force (visible entries only)
 * 2. Group child force entries by catalogue
 */
class ChildForceHelper(private val resources: RosterEditingResources) {
    
    private val modifierEvaluator = ModifierEvaluator()

    /**
     * Orders child forces with the game system's pinned names first (in pinned order),
     * then by name ignoring case and leading non-alphanumeric characters.
     */
    private val byName: Comparator<ChildForceOption> by lazy {
        // The pinned list is built once, on first use, from whatever game system `resources` holds
        // at that moment. When there is no game system or no pinned names, the list is empty,
        // every option ties on the first key, and ordering falls to the name alone. Pinned names
        // are lowercased with Locale.ROOT so they match force names lowercased the same way,
        // whatever the device locale.
        val pinned = (resources.gameSystem?.name?.let { GameSystemUtils.gameSystemFromAssociatedRepo(it)?.pinnedChildForceNames() }
            ?: emptyList()).map { it.lowercase(Locale.ROOT) }
        // The second key drops leading symbols before a case-insensitive compare, so " -Alpha"
        // sorts as "Alpha". Only leading characters are stripped; "[X] Foo" compares as "X] Foo".
        compareBy<ChildForceOption> { option ->
            val index = pinned.indexOf(option.forceEntry.name.trim().lowercase(Locale.ROOT))
            // Unpinned names get pinned.size, so they sort after every pinned one. For example,
            // with pinned ["a", "b"], "b" gets 1 and an unpinned "c" gets 2.
            if (index < 0) pinned.size else index
        }.thenBy(String.CASE_INSENSITIVE_ORDER) { option ->
            option.forceEntry.name.trim().trimStart { !it.isLetterOrDigit() }
        }
    }
    
    /**
     * Data class to represent a child force entry with its context.
     */
    data class ChildForceOption(
        val forceEntry: ForceEntryVO,
        val forceEntryLink: ForceEntryLinkVO? // null for nested forceEntries
    ) {
        /** The name of the force entry's primary category, or "" when it has none. */
        val forceCategory: String get() = forceEntry.categoryLinks?.firstOrNull { it.primary == "true" }?.name.orEmpty()
    }
    
    /**
     * Data class to represent child forces grouped by catalogue name.
     */
    data class CatalogueChildForceGroup(
        val catalogueName: String,
        val childForces: List<ChildForceOption>
    )
    
    /**
     * Checks if a force entry supports child forces.
     * 
     * @param forceEntry The force entry to check
     * @return true if the force entry has child forces (forceEntryLinks or nested forceEntries), false otherwise
     */
    fun supportsChildForces(forceEntry: ForceEntryVO): Boolean {
        /**
         * A null list and an empty list both count as having no child forces.
         */
        return !forceEntry.forceEntryLinks.isNullOrEmpty() ||
                !forceEntry.forceEntries.isNullOrEmpty()
    }
    
    /**
     * Resolves a force entry ID to its full ForceEntryVO data.
     * Searches through all nested force entries in the game system.
     * 
     * @param targetId The ID of the force entry to find
     * @return The ForceEntryVO if found, null otherwise
     */
    fun resolveForceEntry(targetId: String): ForceEntryVO? {
        val gameSystem = resources.gameSystem ?: return null
        // Only the game system's force entry tree is searched, not catalogues. With no game system
        // loaded the result is always null.
        return findForceEntryByIdInList(gameSystem.forceEntries, targetId)
    }
    
    /**
     * Recursively searches for a force entry by ID in an ArrayList.
     * 
     * @param forceEntries The list of force entries to search
     * @param targetId The ID to find
     * @return The ForceEntryVO if found, null otherwise
     */
    private fun findForceEntryByIdInList(
        forceEntries: ArrayList<ForceEntryVO>?,
        targetId: String
    ): ForceEntryVO? {
        // Top-level entries are an ArrayList while nested ones are Arrays, hence two
        // near-identical searches. The search is depth-first and checks a parent before its
        // children. If an id appears twice, the first one reached in that order is returned.
        forceEntries?.forEach { forceEntry ->
            if (forceEntry.id == targetId) {
                return forceEntry
            }
            // Check nested force entries
            val nestedResult = findForceEntryByIdInArray(forceEntry.forceEntries, targetId)
            if (nestedResult != null) {
                return nestedResult
            }
        }
        return null
    }
    
    /**
     * Recursively searches for a force entry by ID in an Array.
     * 
     * @param forceEntries The array of force entries to search
     * @param targetId The ID to find
     * @return The ForceEntryVO if found, null otherwise
     */
    private fun findForceEntryByIdInArray(
        forceEntries: Array<ForceEntryVO>?,
        targetId: String
    ): ForceEntryVO? {
        forceEntries?.forEach { forceEntry ->
            if (forceEntry.id == targetId) {
                return forceEntry
            }
            // Check nested force entries
            val nestedResult = findForceEntryByIdInArray(forceEntry.forceEntries, targetId)
            if (nestedResult != null) {
                return nestedResult
            }
        }
        return null
    }
    
    /**
     * Gets all visible child forces for a parent force entry.
     * Includes both:
     * - Child forces from forceEntryLinks (standard child force selections)
     * - Child forces from nested forceEntries
     * 
     * @param parentForceEntry The parent force entry
     * @param catalogueContext The catalogue context for modifier evaluation
     * @return List of visible child force options
     */
    fun getVisibleChildForces(
        parentForceEntry: ForceEntryVO,
        catalogueContext: ModifierEvaluator.CatalogueContext
    ): List<ChildForceOption> {
        val visibleChildForces = mutableListOf<ChildForceOption>()
        
        // First: Get child forces from forceEntryLinks (standard child force selections)
        parentForceEntry.forceEntryLinks?.forEach { forceEntryLink ->
            val childForceEntry = resolveForceEntry(forceEntryLink.targetId)
            // Links whose target id does not resolve in the game system are skipped without
            // notice.
            if (childForceEntry != null && isChildForceVisible(forceEntryLink, childForceEntry, catalogueContext)) {
                visibleChildForces.add(ChildForceOption(childForceEntry, forceEntryLink))
            }
        }
        
        // Second: Get child forces from nested forceEntries
        // These are defined directly on the parent force entry, not via forceEntryLinks
        parentForceEntry.forceEntries?.forEach { childForceEntry ->
            // Check if the nested force is visible based on its own modifiers
            if (isNestedForceEntryVisible(childForceEntry, catalogueContext)) {
                visibleChildForces.add(ChildForceOption(childForceEntry, null))
            }
        }
        
        // The final order comes from byName, not from the order of insertion. sortedWith is
        // stable, so options with equal keys keep links before nested entries.
        return visibleChildForces.sortedWith(byName)
    }
    
    /**
     * Checks if a nested force entry (from forceEntries, not forceEntryLinks) is visible
     * based on its own modifiers.
     */
    private fun isNestedForceEntryVisible(
        forceEntry: ForceEntryVO,
        catalogueContext: ModifierEvaluator.CatalogueContext
    ): Boolean {
        // Check if this force entry has hidden modifiers that would hide it
        val isHidden = forceEntry.modifiers?.any { modifier ->
            modifier.field == "hidden" && 
            modifier.type == "set" && 
            modifier.value == "true" &&
            modifierEvaluator.shouldApplyModifier(modifier, catalogueContext)
        } ?: false
        
        // Only an applying `set hidden true` modifier hides a nested entry. The entry's own
        // `hidden` attribute and any un-hiding modifiers are not consulted here, unlike in
        // isChildForceVisible.
        return !isHidden
    }
    
    /**
     * Gets child forces grouped by catalogue name.
     * 
     * Visible linked child forces go to the primary catalogue; hidden linked child forces go
     * to the catalogues named by their un-hiding modifiers. Visible nested child forces go to
     * the catalogues named by their un-hiding modifiers, or to the primary catalogue of the
     * force when there are none.
     * 
     * Includes both:
     * - Child forces from forceEntryLinks (standard child force selections)
     * - Child forces from nested forceEntries
     * 
     * @param parentForceEntry The parent force entry
     * @param catalogueContext The catalogue context for modifier evaluation
     * @return List of catalogue groups with their child forces
     */
    fun getChildForcesGroupedByCatalogue(
        parentForceEntry: ForceEntryVO,
        catalogueContext: ModifierEvaluator.CatalogueContext
    ): List<CatalogueChildForceGroup> {
        // Keys are trimmed catalogue names. Insertion order does not matter because the groups are
        // sorted on return, with the primary name first and the rest in case-sensitive order. The
        // primary name falls back to "All" when the context has no force or the force has no
        // catalogueName.
        val catalogueGroups = mutableMapOf<String, MutableList<ChildForceOption>>()
        
        // Get the primary catalogue name from the parent force's catalogueName field
        val primaryCatalogue = catalogueContext.force?.catalogueName?.trim() ?: "All"
        
        // First: Process forceEntryLinks (standard child force selections)
        parentForceEntry.forceEntryLinks?.forEach { forceEntryLink ->
            val childForceEntry = resolveForceEntry(forceEntryLink.targetId)

            if (childForceEntry != null) {
                // Check if this child force is visible in the current catalogue context
                val isVisible = isChildForceVisible(forceEntryLink, childForceEntry, catalogueContext)

                // A visible linked force is placed only in the primary group, even if its
                // modifiers name other catalogues.
                if (isVisible) {
                    // Visible forces always go to the primary catalogue
                    val catalogueGroup = catalogueGroups.getOrPut(primaryCatalogue) { mutableListOf() }
                    catalogueGroup.add(ChildForceOption(childForceEntry, forceEntryLink))
                } else {
                    // Hidden forces go to their respective catalogue groups
                    // Use a Set to ensure we only add each force once per catalogue
                    val cataloguesForThisForce = extractCatalogueNames(forceEntryLink, childForceEntry, catalogueContext)
                        .map { it.trim() }
                        .filter { it != primaryCatalogue }
                        .toSet()
                    val childForceOption = ChildForceOption(childForceEntry, forceEntryLink)

                    // The primary name has already been filtered out. A hidden force whose
                    // un-hiding conditions name no other catalogue, or none at all, ends up in no
                    // group and is dropped. The same option instance is shared by every group it
                    // joins.
                    cataloguesForThisForce.forEach { catalogueName ->
                        val catalogueGroup = catalogueGroups.getOrPut(catalogueName) { mutableListOf() }
                        catalogueGroup.add(childForceOption)
                    }
                }
            }
        }
        
        // Second: Process nested forceEntries
        // These are forces defined directly on the parent, not via forceEntryLinks
        parentForceEntry.forceEntries?.forEach { childForceEntry ->
            // Check if the nested force is visible based on its own modifiers
            val isVisible = isNestedForceEntryVisible(childForceEntry, catalogueContext)

            if (isVisible) {
                // Unlike the link path, the primary name is not filtered out here. Hidden nested
                // entries are dropped rather than placed under the catalogues that would un-hide
                // them.
                val cataloguesForThisForce = extractCatalogueNamesFromEntry(childForceEntry, catalogueContext)

                // If no catalogues found in modifiers, use primary catalogue
                val cataloguesToAdd = if (cataloguesForThisForce.isEmpty()) {
                    setOf(primaryCatalogue)
                } else {
                    cataloguesForThisForce
                        .map { it.trim() }
                        .toSet()
                }
                val childForceOption = ChildForceOption(childForceEntry, null)

                cataloguesToAdd.forEach { catalogueName ->
                    val catalogueGroup = catalogueGroups.getOrPut(catalogueName) { mutableListOf() }
                    catalogueGroup.add(childForceOption)
                }
            }
        }
        
        // Convert to list and sort by catalogue name
        // Primary catalogue always appears first
        return catalogueGroups.map { (catalogueName, childForces) ->
            CatalogueChildForceGroup(catalogueName.trim(), childForces.sortedWith(byName))
        }.sortedWith(compareBy<CatalogueChildForceGroup> {
            // Primary catalogue always appears first
            it.catalogueName != primaryCatalogue
        }.thenBy {
            // Then sort alphabetically for non-primary catalogues
            it.catalogueName
        })
    }

    /**
     * This collects catalogue names from every `set hidden false` modifier, whether or not the
     * modifier applies in the current context. Only `instanceOf` conditions count. In `roster`
     * scope the value is taken as the name; in `primary-catalogue` scope the childId is resolved
     * to a name, and ids that do not resolve are skipped. Names are returned untrimmed, and
     * callers trim them.
     */
    private fun extractCatalogueNamesFromEntry(
        forceEntry: ForceEntryVO,
        catalogueContext: ModifierEvaluator.CatalogueContext
    ): Set<String> {
        val catalogueNames = mutableSetOf<String>()

        forceEntry.modifiers?.forEach { modifier ->
            if (modifier.field == "hidden" && modifier.type == "set" && modifier.value == "false") {
                modifier.conditions?.forEach { condition ->
                    if (condition.type == "instanceOf") {
                        if (condition.scope == "roster" && condition.value.isNotEmpty()) {
                            catalogueNames.add(condition.value)
                        } else if (condition.scope == "primary-catalogue" && !condition.childId.isNullOrEmpty()) {
                            val childIdCatalogueName = getCatalogueNameById(condition.childId, catalogueContext)
                            if (childIdCatalogueName != null) {
                                catalogueNames.add(childIdCatalogueName)
                            }
                        }
                    }
                }
                modifier.conditionGroups?.forEach { conditionGroup ->
                    extractInstanceOfFromGroup(conditionGroup, catalogueNames, catalogueContext)
                }
            }
        }

        return catalogueNames
    }
    
    /**
     * Checks if a child force is visible in the current catalogue context.
     *
     * A link or entry marked hidden="true" counts as visible only if at least one of its
     * `set hidden false` modifiers applies in the current context. A hidden entry behind a
     * visible link is visible only when the link's modifiers un-hide it.
     */
    private fun isChildForceVisible(
        forceEntryLink: com.selvivia.bsparse.vo.ForceEntryLinkVO,
        forceEntry: ForceEntryVO,
        catalogueContext: ModifierEvaluator.CatalogueContext
    ): Boolean {
        // Both sides are evaluated up front because a hidden definition can be un-hidden by the
        // link's modifiers as well as by its own.
        val linkModifiersVisible = evaluateVisibility(forceEntryLink.modifiers, catalogueContext)
        val defModifiersVisible = evaluateVisibility(forceEntry.modifiers, catalogueContext)

        val linkIsHidden = forceEntryLink.hidden == "true"
        val defIsHidden = forceEntry.hidden == "true"

        // A hidden link stops everything unless its own un-hide applies. If it passes, a hidden
        // definition is then visible through either its own un-hide or the link's.
        if (linkIsHidden && !linkModifiersVisible) return false
        if (defIsHidden && !defModifiersVisible) {
            // If the link un-hid it for this context, overall visible.
            return linkModifiersVisible
        }
        // When neither the link nor the definition is marked hidden, the result is visible. `set
        // hidden true` modifiers are not weighed in this check.
        return true
    }

    /**
     * Walks a modifiers array and returns true iff at least one `set hidden false`
     * modifier applies under the catalogue context.
     */
    private fun evaluateVisibility(
        modifiers: Array<com.selvivia.bsparse.vo.ModifierVO>?,
        catalogueContext: ModifierEvaluator.CatalogueContext
    ): Boolean {
        // The loop returns on the first applying un-hide, so later modifiers are not evaluated.
        // Null or empty modifiers give false.
        modifiers?.forEach { modifier ->
            if (modifier.field == "hidden" && modifier.type == "set" && modifier.value == "false") {
                if (modifierEvaluator.shouldApplyModifier(modifier, catalogueContext)) {
                    return true
                }
            }
        }
        return false
    }
    
    /**
     * Extracts all catalogue names from modifier conditions that make a child force visible.
     * Returns ALL catalogues where the child force should be visible, not just the first one found.
     * 
     * This method looks at both:
     * 1. The forceEntryLink's modifiers
     * 2. The forceEntry's modifiers (the actual ForceEntryVO definition)
     */
    private fun extractCatalogueNames(
        forceEntryLink: com.selvivia.bsparse.vo.ForceEntryLinkVO,
        forceEntry: ForceEntryVO,
        catalogueContext: ModifierEvaluator.CatalogueContext
    ): Set<String> {
        // Names found on the link and on the definition are merged into one set, so a catalogue
        // named by both appears once.
        val catalogueNames = mutableSetOf<String>()
        
        // Check forceEntryLink modifiers
        forceEntryLink.modifiers?.forEach { modifier ->
            if (modifier.field == "hidden" && modifier.type == "set" && modifier.value == "false") {
                // Look for conditions that specify the catalogue
                modifier.conditions?.forEach { condition ->
                    if (condition.type == "instanceOf") {
                        if (condition.scope == "roster" && condition.value.isNotEmpty()) {
                            catalogueNames.add(condition.value)
                        } else if (condition.scope == "primary-catalogue" && !condition.childId.isNullOrEmpty()) {
                            val childIdCatalogueName = getCatalogueNameById(condition.childId, catalogueContext)
                            if (childIdCatalogueName != null) {
                                catalogueNames.add(childIdCatalogueName)
                            }
                        }
                    }
                }
                
                // Also check condition groups for complex conditions
                modifier.conditionGroups?.forEach { conditionGroup ->
                    extractInstanceOfFromGroup(conditionGroup, catalogueNames, catalogueContext)
                }
            }
        }
        
        // Check forceEntry modifiers (the actual ForceEntryVO definition)
        forceEntry.modifiers?.forEach { modifier ->
            if (modifier.field == "hidden" && modifier.type == "set" && modifier.value == "false") {
                // Look for conditions that specify the catalogue
                modifier.conditions?.forEach { condition ->
                    if (condition.type == "instanceOf") {
                        if (condition.scope == "roster" && condition.value.isNotEmpty()) {
                            catalogueNames.add(condition.value)
                        } else if (condition.scope == "primary-catalogue" && !condition.childId.isNullOrEmpty()) {
                            val childIdCatalogueName = getCatalogueNameById(condition.childId, catalogueContext)
                            if (childIdCatalogueName != null) {
                                catalogueNames.add(childIdCatalogueName)
                            }
                        }
                    }
                }
                
                // Also check condition groups for complex conditions
                modifier.conditionGroups?.forEach { conditionGroup ->
                    extractInstanceOfFromGroup(conditionGroup, catalogueNames, catalogueContext)
                }
            }
        }
        
        return catalogueNames
    }
    
    /**
     * Gets catalogue name by catalogue ID.
     * Searches through all available catalogues to find the one with matching ID.
     */
    private fun getCatalogueNameById(catalogueId: String, catalogueContext: ModifierEvaluator.CatalogueContext): String? {
        // Check main catalogue first
        if (resources.catalogue?.id == catalogueId) {
            // Lookup order is the main catalogue, then linked catalogues, then all available ones,
            // and the first id match wins.
            return resources.catalogue?.name
        }
        
        // Check linked catalogues
        resources.linked.forEach { linkedCatalogue ->
            if (linkedCatalogue.id == catalogueId) {
                return linkedCatalogue.name
            }
        }
        
        // Check all available catalogues
        resources.availableCatalogues.forEach { availableCatalogue ->
            if (availableCatalogue.id == catalogueId) {
                return availableCatalogue.name
            }
        }
        
        // A null result makes callers skip that condition rather than add a name.
        return null
    }
    
    /**
     * Recursively extracts instanceOf conditions from condition groups.
     */
    private fun extractInstanceOfFromGroup(
        conditionGroup: com.selvivia.bsparse.vo.ConditionGroupVO,
        catalogueNames: MutableSet<String>,
        catalogueContext: ModifierEvaluator.CatalogueContext
    ) {
        // Check direct conditions in this group
        conditionGroup.conditions?.forEach { condition ->
            if (condition.type == "instanceOf") {
                // Pattern 1: scope="roster" (direct catalogue reference)
                if (condition.scope == "roster" && condition.value.isNotEmpty()) {
                    // Nested groups are walked to any depth. The group's own logic is ignored, so
                    // every `instanceOf` anywhere in the tree contributes a name.
                    catalogueNames.add(condition.value)
                }
                // Pattern 2: scope="primary-catalogue" with childId (references another catalogue by ID)
                else if (condition.scope == "primary-catalogue" && !condition.childId.isNullOrEmpty()) {
                    val childIdCatalogueName = getCatalogueNameById(condition.childId, catalogueContext)
                    if (childIdCatalogueName != null) {
                        catalogueNames.add(childIdCatalogueName)
                    }
                }
            }
        }
        
        // Check nested condition groups
        conditionGroup.conditionGroups?.forEach { nestedGroup ->
            extractInstanceOfFromGroup(nestedGroup, catalogueNames, catalogueContext)
        }
    }

    companion object {
        /**
         * Returns the target IDs of the catalogue's selection-entry links whose modifier groups
         * hold an `instanceOf` condition in `force` scope on [forceEntryId].
         */
        fun childForceEntryTargetIds(catalogue: CatalogueVO, forceEntryId: String): Set<String> {
            // A catalogue with null entryLinks yields no ids.
            val links = catalogue.entryLinks ?: emptyList()
            // The set collapses links in one catalogue that share a target.
            return links.filter { it.type == "selectionEntry" && referencesForce(it, forceEntryId) }
                .map { it.targetId }
                .toSet()
        }

        /** The trimmed names of those selection-entry links across all catalogues, without duplicates. */
        fun childForceUnitNames(catalogues: Collection<CatalogueVO>, forceEntryId: String): List<String> =
            catalogues.flatMap { cat ->
                val links = cat.entryLinks ?: emptyList()
                // Names are deduplicated after trimming. The first occurrence keeps its place,
                // following the order of the catalogues collection.
                links.filter { it.type == "selectionEntry" && referencesForce(it, forceEntryId) }
                    .map { it.name.trim() }
            }.distinct()

        /**
         * Only direct conditions of each modifier group are checked: not nested groups, and not
         * plain modifiers. A null list counts as no match.
         */
        private fun referencesForce(link: com.selvivia.bsparse.vo.EntryLinkVO, forceEntryId: String): Boolean =
            link.modifierGroups?.any { group ->
                group.conditions?.any { it.type == "instanceOf" && it.scope == "force" && it.childId == forceEntryId } == true
            } == true

        /**
         * Registers, from every available catalogue other than the current one, the selection-entry
         * links that reference [forceEntry] as root entry links of [resources], together with their
         * shared selection entry targets.
         */
        fun enrichResourcesForChildForce(resources: RosterEditingResources, forceEntry: ForceEntryVO) {
            val forceEntryId = forceEntry.id
            ForcesLog.d("enrichResourcesForChildForce: Looking for entries referencing force entry '$forceEntryId' (${forceEntry.name})")

            // Find the source links in the available catalogues other than the current one
            for (csc in resources.availableCatalogues) {
                val sourceCatId = csc.id
                // The current catalogue is skipped. If resources.catalogue is null, the id
                // comparison matches no catalogue, so none is skipped.
                if (sourceCatId == resources.catalogue?.id) continue

                for (link in csc.entryLinks ?: emptyList()) {
                    if (link.type == "selectionEntry" && referencesForce(link, forceEntryId)) {
                        ForcesLog.d("  Found matching entryLink: ${link.name} (target=${link.targetId}) in catalogue ${csc.name}")
                        // Links are keyed by link id, so repeated calls overwrite earlier entries
                        // instead of adding duplicates.
                        resources.rootSelectionEntryLinks[link.id] = link
                        resources.markAsImportRootEntry(link.id)

                        // The target is first looked up in the link's own catalogue, then in every
                        // available catalogue in order, including the current one.
                        val target = csc.sharedSelectionEntries?.find { it.id == link.targetId }
                            ?: resources.availableCatalogues.firstNotNullOfOrNull { other ->
                                other.sharedSelectionEntries?.find { it.id == link.targetId }
                            }
                        if (target != null) {
                            resources.sharedSelectionEntries[target.id] = target
                            ForcesLog.d("    → Added sharedSelectionEntry: ${target.name} (${target.id})")
                        } else {
                            // The link stays registered as a root entry even when its target
                            // cannot be found; only the log records it.
                            ForcesLog.d("    → WARNING: Could not resolve target ${link.targetId} in any catalogue")
                        }
                    }
                }
            }
        }
    }
}
