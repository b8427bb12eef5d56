/*
 * Builds a new ForceVO for a force entry of a catalogue, filling in its categories, visible root
 * rules, publications and the selections that must be present from the start. construct gathers
 * the categories and rules, then hands an empty selection list to processMandatorySelections. That
 * method walks the game system and catalogue sources in a fixed order: links, root entries, shared
 * entries, imported links and entries, then catalogue links, root entries and shared entries. Each
 * candidate goes through shouldAutoAdd, which decides from the hidden state, default amounts and
 * min constraints. It then goes through addSelection, which drops ids already added and
 * roster-shared entries already in the roster before building the SelectionVO. A set of added ids
 * is shared across all steps, so the first source to add an entry wins.
 */
package com.selvivia.forcescore.utils

import com.selvivia.bsparse.vo.CategoryVO
import com.selvivia.bsparse.vo.EntryLinkVO
import com.selvivia.bsparse.vo.ForceEntryVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.RuleVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.catalogues.CatalogueVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.evaluation.SelectionEntryEvaluationResult
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources

object ForceEntryConstructor {

    /**
     * Parses a constraint or modifier value as a number and truncates it, so "2.0" gives 2 and
     * "1.9" gives 1. Null or non-numeric text gives 0, which every caller treats as below the >= 1
     * threshold.
     */
    private fun constraintInt(value: String?): Int = value?.toDoubleOrNull()?.toInt() ?: 0

    // An entry with a roster-scoped min >= 1 and no parent-scoped max >= 1.
    // Such entries are processed even when they have no top-level reference.
    private fun isRosterScopedMandatorySingleton(selectionEntry: SelectionEntryVO): Boolean {
        // A null constraints list counts as no match in both checks, so an entry without
        // constraints is never such a singleton.
        val hasRosterMin = selectionEntry.constraints?.any {
            it.type == "min" && constraintInt(it.value) >= 1 && it.scope == "roster"
        } ?: false
        if (!hasRosterMin) return false
        // Only a parent-scoped max is looked for. Example: min 1 at roster scope plus max 1 at
        // parent scope returns false, while min 1 at roster with max 1 at roster returns true.
        val hasParentScopedMax = selectionEntry.constraints?.any {
            it.type == "max" && it.scope == "parent" && constraintInt(it.value) >= 1
        } ?: false
        return !hasParentScopedMax
    }

    /**
     * Nothing in this method catches exceptions, so any raised by the category or selection
     * constructors it calls reach the caller.
     */
    @Throws(Exception::class)
    fun construct(
        forceEntry: ForceEntryVO,
        resources: RosterEditingResourcesInterface,
        catalogue: CatalogueVO,
        roster: RosterVO? = null
    ): ForceVO {
        // Categories come from the force entry's category links in their order.
        val categories: MutableList<CategoryVO> = ArrayList<CategoryVO>()
        
        forceEntry.categoryLinks?.forEach { categoryLink ->
            categories.add(CategoryConstructor.construct(categoryLink, resources))
        }
        
        // The default category is always appended last, so the list is never empty.
        categories.add(CategoryConstructor.constructDefault())

        // Add non-hidden root rules to force
        val rules: MutableList<RuleVO> = ArrayList<RuleVO>()
        // A rule is kept unless hidden is exactly the string "true"; null or any other value
        // counts as visible.
        resources.rootRules.values.forEach { rule ->
            if (rule.hidden != "true") {
                rules.add(rule)
            }
        }

        // Process mandatory selections
        val forceSelections: MutableList<SelectionVO> = ArrayList<SelectionVO>()
        // forceSelections starts empty and is filled in place. The same list object is also handed
        // to the evaluation context before any entry is added.
        processMandatorySelections(resources, catalogue, forceSelections, roster, forceEntry)

        // Each force gets a fresh generated id, while entryId keeps the force entry's id. Names
        // are trimmed, and collections are copied into new ArrayLists so the ForceVO does not hold
        // the working lists. Nested forces start as null, and costs are copied only when present.
        return ForceVO(
            id = UUIDGenerator.generateId(),
            name = forceEntry.name.trim(),
            entryId = forceEntry.id,
            catalogueId = catalogue.id,
            catalogueRevision = catalogue.revision,
            catalogueName = catalogue.name.trim(),
            selections = ArrayList(forceSelections),
            rules = ArrayList(rules),
            categories = ArrayList(categories),
            publications = ArrayList(resources.publications.values),
            forces = null,
            costs = forceEntry.costs?.let { ArrayList(it) }
        )
    }

    private fun processMandatorySelections(
        resources: RosterEditingResourcesInterface,
        catalogue: CatalogueVO,
        forceSelections: MutableList<SelectionVO>,
        roster: RosterVO?,
        forceEntry: ForceEntryVO
    ) {
        ForcesLog.d("=== ForceEntryConstructor: processMandatorySelections START ===")
        ForcesLog.d("Catalogue: ${catalogue.name} (ID: ${catalogue.id})")
        ForcesLog.d("Force entry: ${forceEntry.name} (ID: ${forceEntry.id})")
        ForcesLog.d("Roster has ${roster?.forces?.size ?: 0} existing forces")

        val gameSystem = resources.gameSystem
        // Only the concrete RosterEditingResources supplies the evaluation context, the imported
        // root links and the import-root check. With any other implementation evalContext is null
        // and steps 3 and 3.5 are skipped. shouldAutoAdd then falls back to the raw hidden flag
        // and the base constraint values.
        val fullResources = resources as? RosterEditingResources
        val evalContext = fullResources?.getEvaluationContext(forceEntry, forceSelections, roster)

        // IDs already added to this force, to prevent duplicates
        val addedIds = mutableSetOf<String>()

        // Category IDs capped by a roster-scoped max >= 1 in any game-system force entry,
        // including nested force entries.
        val rosterCappedCategoryIds: Set<String> by lazy {
            // As a local lazy delegate, this walk runs once, on the first read. That read happens
            // when the first addSelection call receives the value; if nothing is added it is never
            // computed.
            val ids = mutableSetOf<String>()
            // Recurses through nested forceEntries so a cap declared at any depth counts. A
            // category link qualifies when it has a max constraint at roster scope whose value is
            // at least 1.
            fun collect(entry: ForceEntryVO) {
                entry.categoryLinks.orEmpty().forEach { cl ->
                    if (cl.constraints?.any { it.type == "max" && it.scope == "roster" && constraintInt(it.value) >= 1 } == true) {
                        ids.add(cl.targetId)
                    }
                }
                entry.forceEntries?.forEach { collect(it) }
            }
            // With no game system the set stays empty, and hasRosterCappedPrimaryCategory returns
            // false straight away.
            gameSystem?.forceEntries?.forEach { collect(it) }
            ids
        }

        // Target IDs of top-level selectionEntry links from the game system and the catalogue
        val topLevelEntryIds = mutableSetOf<String>()
        ForcesLog.d("\n0. Collecting top-level entry IDs...")
        
        // Only links of type selectionEntry count. Steps 2 and 6 use these ids to drop shared
        // entries that are reachable only as children of other entries.
        gameSystem?.entryLinks?.forEach { entryLink ->
            if (entryLink.type == "selectionEntry") {
                topLevelEntryIds.add(entryLink.targetId)
            }
        }
        
        // Also collect from catalogue entryLinks
        catalogue.entryLinks?.forEach { entryLink ->
            if (entryLink.type == "selectionEntry") {
                topLevelEntryIds.add(entryLink.targetId)
            }
        }
        
        ForcesLog.d("Found ${topLevelEntryIds.size} top-level entry IDs")

        // 1. Process game system entryLinks (top-level selections)
        ForcesLog.d("\n1. Processing game system entryLinks (${gameSystem?.entryLinks?.size ?: 0})...")
        // Step 1 considers only links whose target resolves in the merged shared entries and has
        // type upgrade. A missing target is skipped without logging.
        gameSystem?.entryLinks?.forEach { entryLink ->
            if (entryLink.type == "selectionEntry") {
                ForcesLog.d("  Checking entryLink: ${entryLink.name} → ${entryLink.targetId}")
                val selectionEntry = resources.sharedSelectionEntries[entryLink.targetId]
                if (selectionEntry != null && selectionEntry.type == "upgrade") {
                    // evalResult is null when no evaluation context exists, and shouldAutoAdd then
                    // uses the entry's static hidden flag and constraints.
                    val evalResult = evalContext?.getOrEvaluate(selectionEntry)
                    if (shouldAutoAdd(forceEntry, selectionEntry, entryLink, evalResult)) {
                        addSelection(
                            addedIds, resources, catalogue, forceEntry, forceSelections,
                            rosterCappedCategoryIds, roster, entryLink, selectionEntry, "game system entryLinks", evalResult
                        )
                    }
                }
            }
        }

        // 1.5. Process game system root selectionEntries
        ForcesLog.d("\n1.5. Processing game system root selectionEntries (${gameSystem?.selectionEntries?.size ?: 0})...")
        // Root entries have no link of their own, so shouldAutoAdd gets a null link and only
        // entry-level rules can trigger the add.
        gameSystem?.selectionEntries?.forEach { selectionEntry ->
            ForcesLog.d("  Checking root selectionEntry: ${selectionEntry.name} (ID: ${selectionEntry.id})")
            if (selectionEntry.type == "upgrade") {
                val evalResult = evalContext?.getOrEvaluate(selectionEntry)
                if (shouldAutoAdd(forceEntry, selectionEntry, null, evalResult)) {
                    // A synthetic link whose id and targetId both equal the entry id lets
                    // addSelection take the link-based constructor path used for real links. It is
                    // passed to addSelection but not to shouldAutoAdd.
                    val syntheticLink = EntryLinkVO().apply {
                        this.id = selectionEntry.id
                        this.name = selectionEntry.name
                        this.targetId = selectionEntry.id
                        this.type = "selectionEntry"
                    }
                    addSelection(
                        addedIds, resources, catalogue, forceEntry, forceSelections,
                        rosterCappedCategoryIds, roster, syntheticLink, selectionEntry, "game system root selectionEntries", evalResult
                    )
                }
            }
        }

        // 2. Process game system sharedSelectionEntries
        ForcesLog.d("\n2. Processing game system sharedSelectionEntries (${gameSystem?.sharedSelectionEntries?.size ?: 0})...")
        gameSystem?.sharedSelectionEntries?.forEach { selectionEntry ->
            ForcesLog.d("  Checking sharedSelectionEntry: ${selectionEntry.name} (ID: ${selectionEntry.id})")
            
            // Skip entries not referenced at top level, unless they are roster-scoped mandatory singletons
            val isRosterScopedMandatory = isRosterScopedMandatorySingleton(selectionEntry)
            // Example: a shared entry used only inside other entries' child links, with no
            // roster-scoped min, is skipped here. The same entry with min 1 at roster scope and no
            // parent max goes on.
            if (selectionEntry.id !in topLevelEntryIds && !isRosterScopedMandatory) {
                ForcesLog.d("    ⊘ Skipping: Not referenced at top level (child-only entry)")
                return@forEach
            }

            // If a catalogue or imported entryLink targets this entry, steps 3/4 construct it
            // from that link, so no synthetic add happens here.
            val targetedByCatalogueEntryLink = catalogue.entryLinks?.any {
                it.type == "selectionEntry" && it.targetId == selectionEntry.id
            } == true
            // With a resources object that is not RosterEditingResources this is false, so only
            // catalogue links can suppress the synthetic add.
            val targetedByImportedEntryLink = fullResources?.rootSelectionEntryLinks?.values?.any {
                it.type == "selectionEntry" && it.targetId == selectionEntry.id
            } == true
            // Skipping here lets the real link, with its own defaultAmount, constraints and
            // modifier groups, decide in step 3 or 4. Otherwise the synthetic add would claim the
            // id first through addedIds, and the link's settings would never be consulted.
            if (targetedByCatalogueEntryLink || targetedByImportedEntryLink) {
                ForcesLog.d("    ⊘ Skipping step-2 synthetic add: a catalogue/imported entryLink will handle this target in step 3/4")
                return@forEach
            }
            if (isRosterScopedMandatory) {
                ForcesLog.d("    → Roster-scoped mandatory selection: Will process even without top-level reference")
            }
            
            // Only upgrades are added in this step. A roster-scoped mandatory entry of another
            // type still passes the filters above but is dropped here.
            if (selectionEntry.type == "upgrade") {
                val evalResult = evalContext?.getOrEvaluate(selectionEntry)
                if (shouldAutoAdd(forceEntry, selectionEntry, null, evalResult)) {
                    val syntheticLink = EntryLinkVO().apply {
                        this.id = selectionEntry.id
                        this.name = selectionEntry.name
                        this.targetId = selectionEntry.id
                        this.type = "selectionEntry"
                    }
                    addSelection(
                        addedIds, resources, catalogue, forceEntry, forceSelections,
                        rosterCappedCategoryIds, roster, syntheticLink, selectionEntry, "game system sharedSelectionEntries", evalResult
                    )
                }
            }
        }

        // 3. Process root entryLinks from linked catalogues (to pull in their mandatory selections)
        // resources.rootSelectionEntryLinks contains merged data from all catalogues.
        // To avoid duplicate processing, we should only process entryLinks from LINKED CATALOGUES (isImportRootEntry=true),
        // not from the main catalogue (step 4 handles that).
        if (fullResources != null) {
            // isImportRootEntry keeps only links from linked catalogues. The rest of
            // rootSelectionEntryLinks belongs to the main catalogue and is handled in step 4.
            val rootEntryLinks = fullResources.rootSelectionEntryLinks.values.filter {
                fullResources.isImportRootEntry(it.id) && it.type == "selectionEntry"
            }
            ForcesLog.d("\n3. Processing imported entryLinks from linked catalogues (${rootEntryLinks.size})...")
            rootEntryLinks.forEach { entryLink ->
                ForcesLog.d("  Checking imported entryLink: ${entryLink.name} → ${entryLink.targetId}")
                val selectionEntry = resources.sharedSelectionEntries[entryLink.targetId]
                if (selectionEntry != null) {
                    // Only process if it's a force-specific unlock (instanceOf:force) OR an upgrade.
                    val isForceSpecific = entryLink.modifierGroups?.any { modGroup ->
                        modGroup.conditions?.any { condition ->
                            condition.type == "instanceOf" && condition.scope == "force"
                        } == true
                    } == true

                    if (selectionEntry.type != "upgrade" && !isForceSpecific) {
                        ForcesLog.d("    ⊘ Skipping non-upgrade entry (type=${selectionEntry.type})")
                        return@forEach
                    }

                    val evalResult = evalContext?.getOrEvaluate(selectionEntry)
                    if (shouldAutoAdd(forceEntry, selectionEntry, entryLink, evalResult)) {
                        addSelection(
                            addedIds, resources, catalogue, forceEntry, forceSelections,
                            rosterCappedCategoryIds, roster, entryLink, selectionEntry, "imported entryLinks from linked catalogue", evalResult
                        )
                    }
                } else {
                    ForcesLog.d("    ⊘ Target not found in sharedSelectionEntries")
                }
            }
        }

        // 3.5. Process imported root selectionEntries from linked catalogues
        if (fullResources != null) {
            // Same import filter as step 3, but over root entries. As in step 1.5, no link is
            // passed to shouldAutoAdd.
            val importedRootEntries = fullResources.rootSelectionEntries.values.filter {
                fullResources.isImportRootEntry(it.id)
            }
            ForcesLog.d("\n3.5. Processing imported root selectionEntries from linked catalogues (${importedRootEntries.size})...")
            importedRootEntries.forEach { selectionEntry ->
                ForcesLog.d("  Checking imported selectionEntry: ${selectionEntry.name} (ID: ${selectionEntry.id})")
                if (selectionEntry.type == "upgrade") {
                    val evalResult = evalContext?.getOrEvaluate(selectionEntry)
                    if (shouldAutoAdd(forceEntry, selectionEntry, null, evalResult)) {
                        val syntheticLink = EntryLinkVO().apply {
                            this.id = selectionEntry.id
                            this.name = selectionEntry.name
                            this.targetId = selectionEntry.id
                            this.type = "selectionEntry"
                        }
                        addSelection(
                            addedIds, resources, catalogue, forceEntry, forceSelections,
                            rosterCappedCategoryIds, roster, syntheticLink, selectionEntry, "imported root selectionEntries from linked catalogue", evalResult
                        )
                    }
                }
            }
        }

        // 4. Process catalogue entryLinks of type selectionEntry
        ForcesLog.d("\n4. Processing catalogue entryLinks (${catalogue.entryLinks?.size ?: 0})...")
        // Unlike steps 1 to 3.5, step 4 accepts targets of any type, so every resolvable catalogue
        // link is judged by shouldAutoAdd with the link's own settings.
        catalogue.entryLinks?.forEach { entryLink ->
            if (entryLink.type == "selectionEntry") {
                ForcesLog.d("  Checking entryLink: ${entryLink.name} → ${entryLink.targetId}")
                val selectionEntry = resources.sharedSelectionEntries[entryLink.targetId]
                // Diagnostics for daemon-related and Detachment entryLinks: whether the target is present,
                // and why it is or isn't finally selected.
                val linkName = entryLink.name
                // This is a diagnostic-only match on the link name: a "Show " prefix with one of
                // four name fragments, or the exact name Detachment. It only controls extra
                // logging and never changes what is added.
                val isDaemonsCfgEntry = (linkName.startsWith("Show ") && (
                    linkName.contains("Khorne") || linkName.contains("Nurgle") ||
                    linkName.contains("Tzeentch") || linkName.contains("Slaanesh")
                )) || entryLink.name == "Detachment"
                if (isDaemonsCfgEntry) {
                    ForcesLog.d("    [DaemonsAudit] entryLink name=${entryLink.name}, targetId=${entryLink.targetId}")
                    ForcesLog.d("    [DaemonsAudit] sharedSelectionEntries lookup: ${if (selectionEntry != null) "FOUND" else "MISSING"}")
                    if (selectionEntry == null) {
                        // Log the size of the shared entry map
                        ForcesLog.d("    [DaemonsAudit] resources.sharedSelectionEntries size=${resources.sharedSelectionEntries.size}")
                        // Dump the first few keys to sanity-check the map is populated
                        ForcesLog.d("    [DaemonsAudit] First 5 shared IDs: ${resources.sharedSelectionEntries.keys.take(5).toList()}")
                    } else {
                        ForcesLog.d("    [DaemonsAudit] target type=${selectionEntry.type}, hidden=${selectionEntry.hidden}")
                        ForcesLog.d("    [DaemonsAudit] target constraints: ${selectionEntry.constraints?.map { "${it.type}=${it.value} scope=${it.scope}" }}")
                    }
                }
                // A link whose target is missing from sharedSelectionEntries is skipped. Only
                // matched diagnostic links log that skip.
                if (selectionEntry != null) {
                    val evalResult = evalContext?.getOrEvaluate(selectionEntry)
                    val willAutoAdd = shouldAutoAdd(forceEntry, selectionEntry, entryLink, evalResult)
                    if (isDaemonsCfgEntry) {
                        ForcesLog.d("    [DaemonsAudit] shouldAutoAdd result: $willAutoAdd")
                    }
                    if (willAutoAdd) {
                        addSelection(
                            addedIds, resources, catalogue, forceEntry, forceSelections,
                            rosterCappedCategoryIds, roster, entryLink, selectionEntry, "catalogue entryLinks", evalResult
                        )
                    }
                } else if (isDaemonsCfgEntry) {
                    ForcesLog.d("    [DaemonsAudit] SKIPPED — selectionEntry not found in sharedSelectionEntries")
                }
            }
        }

        // 5. Process root selectionEntries in the Catalogue
        ForcesLog.d("\n5. Processing catalogue selectionEntries (${catalogue.selectionEntries?.size ?: 0})...")
        // Step 5 runs every root catalogue entry through shouldAutoAdd regardless of type and
        // without checking topLevelEntryIds.
        catalogue.selectionEntries?.forEach { selectionEntry ->
            ForcesLog.d("  Checking selectionEntry: ${selectionEntry.name} (ID: ${selectionEntry.id}, type=${selectionEntry.type})")
            val evalResult = evalContext?.getOrEvaluate(selectionEntry)
            if (shouldAutoAdd(forceEntry, selectionEntry, null, evalResult)) {
                val syntheticLink = EntryLinkVO().apply {
                    this.id = selectionEntry.id
                    this.name = selectionEntry.name
                    this.targetId = selectionEntry.id
                    this.type = "selectionEntry"
                }
                addSelection(
                    addedIds, resources, catalogue, forceEntry, forceSelections,
                    rosterCappedCategoryIds, roster, syntheticLink, selectionEntry, "catalogue selectionEntries", evalResult
                )
            }
        }

        // 6. Process sharedSelectionEntries in the Catalogue
        ForcesLog.d("\n6. Processing catalogue sharedSelectionEntries (${catalogue.sharedSelectionEntries?.size ?: 0})...")
        catalogue.sharedSelectionEntries?.forEach { selectionEntry ->
            ForcesLog.d("  Checking sharedSelectionEntry: ${selectionEntry.name} (ID: ${selectionEntry.id})")
            
            // Check if this entry is referenced at the top level OR is a roster-scoped
            // mandatory singleton (same exception as loop 2)
            val isRosterScopedMandatory = isRosterScopedMandatorySingleton(selectionEntry)
            // Same reference filter as step 2, but without the check for linked targets. An entry
            // already added in step 4 is blocked later by addedIds.
            if (selectionEntry.id !in topLevelEntryIds && !isRosterScopedMandatory) {
                ForcesLog.d("    ⊘ Skipping: Not referenced at top level (child-only entry)")
                return@forEach
            }
            if (isRosterScopedMandatory) {
                ForcesLog.d("    → Roster-scoped mandatory selection: Will process even without top-level reference")
            }
            
            // As in step 2, only upgrades are added, so a roster-scoped mandatory entry of another
            // type passing the filter above is still dropped here.
            if (selectionEntry.type == "upgrade") {
                val evalResult = evalContext?.getOrEvaluate(selectionEntry)
                if (shouldAutoAdd(forceEntry, selectionEntry, null, evalResult)) {
                    val syntheticLink = EntryLinkVO().apply {
                        this.id = selectionEntry.id
                        this.name = selectionEntry.name
                        this.targetId = selectionEntry.id
                        this.type = "selectionEntry"
                    }
                    addSelection(
                        addedIds, resources, catalogue, forceEntry, forceSelections,
                        rosterCappedCategoryIds, roster, syntheticLink, selectionEntry, "catalogue sharedSelectionEntries", evalResult
                    )
                }
            }
        }

        ForcesLog.d("\n=== ForceEntryConstructor: processMandatorySelections END ===")
        ForcesLog.d("Total selections added: ${forceSelections.size}")
    }

    /**
     * Checks run in order and return at the first match. Hidden means no. Otherwise any of these
     * means yes: defaultAmount of "1" on the entry or link; an entry min >= 1 at force, roster or
     * parent scope; a link min scoped to this force entry's id; a link min with no max; or a link
     * modifier group that sets a min for this force entry.
     */
    private fun shouldAutoAdd(
        forceEntry: ForceEntryVO,
        selectionEntry: SelectionEntryVO,
        entryLink: EntryLinkVO? = null,
        evaluationResult: SelectionEntryEvaluationResult? = null
    ): Boolean {
        // The evaluated hidden state, which accounts for modifiers, wins over the static flag. The
        // static flag is used only when there is no evaluation result or it gives no
        // computedHidden.
        val isHidden = evaluationResult?.computedHidden ?: (selectionEntry.hidden == "true")
        if (isHidden) {
            ForcesLog.d("  → shouldAutoAdd: NO (entry is hidden)")
            return false
        }

        // Check for defaultAmount = 1 on the entry or the link
        if (selectionEntry.defaultAmount == "1") {
            ForcesLog.d("  → shouldAutoAdd: YES (defaultAmount on entry)")
            return true
        }
        if (entryLink?.defaultAmount == "1") {
            ForcesLog.d("  → shouldAutoAdd: YES (defaultAmount on link)")
            return true
        }

        // Check for min >= 1 on the entry - handling dynamic constraints (conditions) and modifiers
        val constraintMods = evaluationResult?.constraintModifications ?: emptyMap()
        
        // Example: a min of 1 at force scope with a conditioned set modifier on its id, evaluated
        // to "0", gives effectiveValue 0 and does not count. Without an evaluated value for that
        // id the base 1 is kept, and it counts.
        val hasForceOrRosterMin = selectionEntry.constraints?.any { constraint ->
            if (constraint.type == "min" && (constraint.scope == "force" || constraint.scope == "roster" || constraint.scope == "parent")) {
                val baseValue = constraintInt(constraint.value)
                if (baseValue < 1) return@any false

                // Check if this constraint has any conditional set modifiers
                val hasConditionalOverride = selectionEntry.modifiers?.any { mod ->
                    mod.type == "set" && mod.field == constraint.id && 
                    (mod.conditions.isNullOrEmpty().not() || mod.conditionGroups.isNullOrEmpty().not()) &&
                    constraintMods.containsKey(constraint.id)
                } == true
                
                // If conditional override, use the evaluated value
                val effectiveValue = if (hasConditionalOverride) {
                    // If the recorded value is null, the base value is used instead.
                    constraintMods[constraint.id]?.let { constraintInt(it) } ?: baseValue
                } else {
                    baseValue
                }
                
                effectiveValue >= 1
            } else false
        } ?: false

        if (hasForceOrRosterMin) {
            ForcesLog.d("  → shouldAutoAdd: YES (min constraint at force/roster/parent scope)")
            return true
        }

        // Check if entry link has a min >= 1 constraint scoped to the current forceEntry
        val hasForceScopedLinkMin = entryLink?.constraints?.any {
            // The scope is compared with the force entry's id, so a link can require the entry
            // only in one particular force type.
            it.type == "min" && it.scope == forceEntry.id && constraintInt(it.value) >= 1
        } ?: false
        if (hasForceScopedLinkMin) {
            ForcesLog.d("  → shouldAutoAdd: YES (link constraint scoped to this forceEntry)")
            return true
        }

        // Check if entry link has min >= 1 on a FORCE/ROSTER/PARENT-scoped constraint and no max constraint
        val hasRosterMinOnLink = entryLink?.constraints?.any {
            it.type == "min" && (it.scope == "force" || it.scope == "roster" || it.scope == "parent") && constraintInt(it.value) >= 1
        } ?: false
        // Any max on the link, whatever its scope or value, disables this rule. For example, min 1
        // with max 3 is not auto-added by this check.
        val hasAnyMaxOnLink = entryLink?.constraints?.any { it.type == "max" } ?: false
        if (hasRosterMinOnLink && !hasAnyMaxOnLink) {
            ForcesLog.d("  → shouldAutoAdd: YES (bare min constraint on link, no max)")
            return true
        }

        // Check if entry link has force-specific modifier that sets min >= 1
        if (entryLink != null) {
            // A group counts only when it has a set modifier with value >= 1 whose field is the id
            // of a min constraint on the same link. The group itself must also have an instanceOf
            // force condition whose childId is this force entry. Conditions on individual
            // modifiers are not consulted.
            val hasModifiedMinConstraint = entryLink.modifierGroups?.any { modGroup ->
                // Check both:
                // 1. Modifier SETS min >= 1
                // 2. Modifier is condition-gated (applies only to specific force choice)
                val modifierSetsMin = modGroup.modifiers?.any { modifier ->
                    modifier.type == "set" && constraintInt(modifier.value) >= 1 &&
                        entryLink.constraints?.any { it.type == "min" && it.id == modifier.field } == true
                } == true
                
                if (modifierSetsMin) {
                     val isForceSpecific = modGroup.conditions?.any {
                         it.type == "instanceOf" && it.scope == "force" && it.childId == forceEntry.id
                     } == true
                     isForceSpecific
                } else false
            } == true
            
            if (hasModifiedMinConstraint) {
                ForcesLog.d("  → shouldAutoAdd: YES (force-specific modifier sets min >= 1)")
                return true
            }
        }

        ForcesLog.d("  → shouldAutoAdd: NO")
        return false
    }

    /** Does any instance of [entryId] exist anywhere in the roster subtree? */
    private fun selectionExistsInRoster(roster: RosterVO?, entryId: String): Boolean {
        // Does any selection matching entryId exist in this force or its subforces?
        fun forceHasEntry(entryId: String, force: ForceVO): Boolean {
            // Matches an exact entryId or any entryId that contains the given id as a substring,
            // then recurses into nested forces.
            if (force.selections?.any { it.entryId == entryId || it.entryId.contains(entryId) } == true) return true
            return force.forces?.any { forceHasEntry(entryId, it) } == true
        }

        // With no roster there is nothing to compare against, so addSelection does not skip
        // roster-shared entries.
        if (roster == null) return false
        return roster.forces?.any { forceHasEntry(entryId, it) } == true
    }

    private fun hasRosterCappedPrimaryCategory(
        rosterCappedCategoryIds: Set<String>, selectionEntry: SelectionEntryVO, entryLink: EntryLinkVO?
    ): Boolean {
        // An empty cap set short-circuits before any category links are gathered.
        if (rosterCappedCategoryIds.isEmpty()) return false

        // Primary category links of both the entry and the link are checked. An entry whose
        // primary category is capped per roster counts as roster-shared even with no roster
        // constraint of its own.
        val categoryLinks = (selectionEntry.categoryLinks.orEmpty() + entryLink?.categoryLinks.orEmpty())
        return categoryLinks.filter { it.primary == "true" }
            .any { it.targetId in rosterCappedCategoryIds }
    }

    /**
     * Acts as the final gate for every step. It drops duplicates within this force, then
     * roster-shared entries the roster already holds, and only then constructs and records the
     * selection.
     */
    private fun addSelection(
        addedIds: MutableSet<String>,
        resources: RosterEditingResourcesInterface,
        catalogue: CatalogueVO,
        forceEntry: ForceEntryVO,
        forceSelections: MutableList<SelectionVO>,
        rosterCappedCategoryIds: Set<String>,
        roster: RosterVO?,
        entryLink: EntryLinkVO?,
        selectionEntry: SelectionEntryVO,
        source: String,
        evalResult: SelectionEntryEvaluationResult? = null
    ) {
        // addedIds is keyed by the selection entry id, not the link id. Two links to the same
        // target add it only once, from whichever step comes first.
        if (selectionEntry.id in addedIds) {
            ForcesLog.d("  ⊘ Skipping duplicate: ${selectionEntry.name} (ID: ${selectionEntry.id}) - already added to this force")
            return
        }

        // Roster-shared entry: a min/max >= 1 constraint at roster scope (or shared at parent scope),
        // or a primary category capped per roster. Skip it if the roster already contains an instance.
        val isRosterShared = (selectionEntry.constraints?.any { c ->
            (c.scope == "roster" || (c.scope == "parent" && c.shared == "true")) &&
                (c.type == "min" || c.type == "max") &&
                constraintInt(c.value) >= 1
        } == true) || hasRosterCappedPrimaryCategory(rosterCappedCategoryIds, selectionEntry, entryLink)
        // Example: an entry with max 1 at roster scope that already exists in another force of the
        // roster is not added again. With min or max only at force scope, the roster is never
        // searched.
        if (isRosterShared && selectionExistsInRoster(roster, selectionEntry.id)) {
            ForcesLog.d("  ⊘ Skipping roster-shared entry: ${selectionEntry.name} (ID: ${selectionEntry.id}) - already exists in roster")
            return
        }
        
        ForcesLog.d("  ✓ Adding selection: ${selectionEntry.name} (ID: ${selectionEntry.id}) from $source")
        val selection = if (entryLink != null) SelectionConstructor.construct(entryLink, resources, selectionEntry, catalogue, emptyList(), forceEntry = forceEntry)
            else SelectionConstructor.construct(selectionEntry, resources, catalogue, emptyList(), forceEntry = forceEntry)
        
        // Apply category additions from evaluation if any
        if (evalResult != null && evalResult.addedCategories?.isNotEmpty() == true && selection.categories != null) {
            evalResult.addedCategories?.forEach { catLink ->
                selection.categories?.add(CategoryVO(catLink.id, catLink.name ?: "", catLink.targetId, catLink.primary))
            }
            ForcesLog.d("    → Applied ${evalResult.addedCategories?.size} category additions from evaluation")
        }
        
        // The id is recorded only after the selection is added, so an entry rejected by a gate or
        // by shouldAutoAdd can still be added from a later step.
        forceSelections.add(selection)
        addedIds.add(selectionEntry.id)
    }
}
