package com.selvivia.forcescore.helpers

import com.selvivia.bsparse.vo.AssociationVO
import com.selvivia.bsparse.vo.CategoryEntryVO
import com.selvivia.bsparse.vo.EntryLinkVO
import com.selvivia.bsparse.vo.ForceEntryVO
import com.selvivia.bsparse.vo.InfoGroupVO
import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.PublicationVO
import com.selvivia.bsparse.vo.RuleVO
import com.selvivia.bsparse.vo.SelectionEntryGroupVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.catalogues.CatalogueVO
import com.selvivia.bsparse.vo.gameSystems.GameSystemVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.evaluation.EvaluationContext
import com.selvivia.forcescore.utils.RosterEditingResourcesInterface

class RosterEditingResources : RosterEditingResourcesInterface{


    private var currentGameSystem: GameSystemVO? = null
    private var currentCatalogue: CatalogueVO? = null
    var linked: MutableList<CatalogueVO> = mutableListOf()
    var availableCatalogues: MutableList<CatalogueVO> = mutableListOf()

    // Root-level entryLinks, plus the entryLinks nested beneath them
    val rootSelectionEntryLinks: MutableMap<String, EntryLinkVO> = mutableMapOf()

    // Root-level selectionEntries — same as rootSelectionEntryLinks but as entries instead of links
    val rootSelectionEntries: MutableMap<String, SelectionEntryVO> = mutableMapOf()

    //resources indexed by id
    override val sharedSelectionEntries: MutableMap<String, SelectionEntryVO> = mutableMapOf()
    override val sharedSelectionEntryGroups: MutableMap<String, SelectionEntryGroupVO> = mutableMapOf()
    override val entryLinksById: MutableMap<String, EntryLinkVO> = mutableMapOf()
    val sharedAssociations: MutableMap<String, AssociationVO> = mutableMapOf()

    // IDs of selectionEntries that are NOT top-level.
    // This includes:
    //   - selectionEntries nested under a hidden ancestor
    //   - nested selectionEntries that are not import="true"
    //   - unpriced models nested inside another entry or group
    //   - targets of nested selectionEntry links
    private val nestedSelectionEntryIds: MutableSet<String> = mutableSetOf()

    // IDs of selectionEntryLinks that are nested inside other entryLinks (not root-level)
    private val nestedEntryLinkIds: MutableSet<String> = mutableSetOf()

    // IDs of selectionEntries that originate from the GameSystem.
    private val gameSystemSelectionEntryIds: MutableSet<String> = mutableSetOf()

    // IDs of sharedSelectionEntries that come from LINKED catalogues (not the primary).
    private val linkedCatalogueSelectionEntryIds: MutableSet<String> = mutableSetOf()

    // IDs of selectionEntries registered through markAsImportRootEntry.
    private val importRootEntryIds: MutableSet<String> = mutableSetOf()

    //global resources
    override val sharedProfiles: MutableMap<String, ProfileVO> = mutableMapOf()
    override val publications: MutableMap<String, PublicationVO> = mutableMapOf()
    override val categoryEntries: MutableMap<String, CategoryEntryVO> = mutableMapOf()
    override val rootRules: MutableMap<String, RuleVO> = mutableMapOf()
    override val sharedRules: MutableMap<String, RuleVO> = mutableMapOf()
    override val sharedInfoGroups: MutableMap<String, InfoGroupVO> = mutableMapOf()


    override var gameSystem: GameSystemVO?
        get() = currentGameSystem
        set(value) { value?.let { setGameSystem(it) } }
    var catalogue: CatalogueVO?
        get() = currentCatalogue
        set(value) { value?.let { setCatalogue(it) } }

    @JvmName("applyGameSystem")
    fun setGameSystem(gameSystem: GameSystemVO) {
        ForcesLog.d("[RosterEditingResources] Setting game system: ${gameSystem.name} (id=${gameSystem.id})")
        currentGameSystem = gameSystem

        // Collect root-level entryLinks from game system
        val gameSystemEntryLinksCount = gameSystem.entryLinks?.size ?: 0
        ForcesLog.d("  [RosterEditingResources] Collecting $gameSystemEntryLinksCount entry links from game system")
        for (entryLink in gameSystem.entryLinks ?: emptyList()) {
            // Add ALL root entryLinks (even hidden ones)
            rootSelectionEntryLinks[entryLink.id] = entryLink
            // Game-system links only go through indexLink. Their nested links reach
            // entryLinksById, but they are not added to rootSelectionEntryLinks or
            // nestedEntryLinkIds the way catalogue links are.
            indexLink(entryLink)
        }

        // Collect root-level selectionEntries from game system
        val gameSystemRootEntriesCount = gameSystem.selectionEntries?.size ?: 0
        ForcesLog.d("  [RosterEditingResources] Collecting $gameSystemRootEntriesCount root selection entries from game system")
        for (selectionEntry in gameSystem.selectionEntries ?: emptyList()) {
            // Game-system root entries are tracked alongside its shared entries, so
            // isUnreferencedGameSystemEntry can check both kinds.
            rootSelectionEntries[selectionEntry.id] = selectionEntry
            gameSystemSelectionEntryIds.add(selectionEntry.id)
            // Mark nested children as non-top-level
            collectNestedResources(selectionEntry)
            ForcesLog.d("    → Added root entry: ${selectionEntry.name} (id=${selectionEntry.id})")
        }

        // Collect sharedSelectionEntries from game system
        val gameSystemSharedEntriesCount = gameSystem.sharedSelectionEntries?.size ?: 0
        ForcesLog.d("  [RosterEditingResources] Collecting $gameSystemSharedEntriesCount shared selection entries from game system")
        var addedCount = 0
        gameSystem.sharedSelectionEntries?.forEach { selectionEntry ->
            sharedSelectionEntries[selectionEntry.id] = selectionEntry
            // Game-system shared entries are never added to linkedCatalogueSelectionEntryIds, so
            // isFromLinkedCatalogue returns false for them.
            gameSystemSelectionEntryIds.add(selectionEntry.id)
            addedCount++
            // Index the entry's children and mark the nested ones
            collectNestedResources(selectionEntry)

        }
        gameSystem.sharedSelectionEntryGroups?.forEach { entryGroup ->
            sharedSelectionEntryGroups[entryGroup.id] = entryGroup
            collectNestedResourcesFromGroup(entryGroup)
        }
        gameSystem.publications?.forEach { publication ->
            publications[publication.id] = publication
        }
        gameSystem.categoryEntries?.forEach { categoryEntry ->
            categoryEntries[categoryEntry.id] = categoryEntry
        }
        gameSystem.sharedProfiles?.forEach { profile ->
            sharedProfiles[profile.id] = profile
        }
        gameSystem.rules?.forEach { rule ->
            rootRules[rule.id] = rule
        }
        gameSystem.sharedRules?.forEach { rule ->
            sharedRules[rule.id] = rule
        }
        gameSystem.sharedInfoGroups?.forEach { infoGroup ->
            sharedInfoGroups[infoGroup.id] = infoGroup
        }
    }

    @JvmName("applyCatalogue")
    fun setCatalogue(catalogue: CatalogueVO) {
        ForcesLog.d("[RosterEditingResources] Setting PRIMARY catalogue: ${catalogue.name} (id=${catalogue.id})")
        // The previous primary's resources are not cleared. Maps are keyed by id, so a later
        // catalogue overwrites entries with matching ids and keeps all the others.
        currentCatalogue = catalogue
        addCatalogueResources(catalogue, isPrimary = true)
    }

    /**
     * Add a LINKED catalogue (dependency) to the roster resources.
     * This is separate from setting the primary catalogue.
     *
     * @param catalogue The linked catalogue to add
     * @param importRootEntries If true, promote the catalogue's root-level entryLinks into rootSelectionEntryLinks
     */
    fun addLinkedCatalogue(catalogue: CatalogueVO, importRootEntries: Boolean = true) {
        ForcesLog.d("[RosterEditingResources] Adding LINKED catalogue: ${catalogue.name} (id=${catalogue.id}) importRootEntries=$importRootEntries")
        ForcesLog.d("  Total entryLinks in this catalogue: ${catalogue.entryLinks?.size ?: 0}")
        val importedCount = catalogue.entryLinks?.count { it.import == "true" } ?: 0
        ForcesLog.d("  EntryLinks with import=\"true\": $importedCount")
        // The catalogue is recorded in linked before its resources are merged, and this happens
        // whether or not root links are imported.
        linked.add(catalogue)
        addCatalogueResources(catalogue, isPrimary = false, importRootEntries = importRootEntries)
    }

    fun set(gameSystem: GameSystemVO) {
        setGameSystem(gameSystem)
    }

    fun set(catalogue: CatalogueVO) {
        setCatalogue(catalogue)
    }

    fun linked(catalogues: List<CatalogueVO>) {
        // Only the linked list is reset. Resources and id marks from previously linked catalogues
        // stay in every map and set.
        this.linked.clear()
        catalogues.forEach { catalogue ->
            addLinkedCatalogue(catalogue, importRootEntries = true)
        }
    }

    /**
     * Force entries contribute nothing. This call leaves every map unchanged.
     */
    fun add(forceEntry: ForceEntryVO) {
        // No resources are collected from force entries
    }

    /**
     * Add resources from a catalogue (primary or linked).
     *
     * @param catalogue The catalogue to collect resources from
     * @param isPrimary If true, treat this as the primary catalogue (collect all entryLinks).
     *                  If false, this is a linked catalogue and its shared entries are tracked as linked
     * @param importRootEntries For a linked catalogue: if true, promote its root-level entryLinks
     */
    private fun addCatalogueResources(catalogue: CatalogueVO, isPrimary: Boolean = true, importRootEntries: Boolean = true) {
        if (isPrimary) {
            // PRIMARY: Collect ALL root-level entryLinks
            val entryLinksCount = catalogue.entryLinks?.size ?: 0
            ForcesLog.d("  [RosterEditingResources] Collecting $entryLinksCount entry links from PRIMARY catalogue: ${catalogue.name}")
            for (entryLink in catalogue.entryLinks ?: emptyList()) {
                // The primary catalogue always promotes every root link, whatever its import flag.
                rootSelectionEntryLinks[entryLink.id] = entryLink
                collectNestedEntryLinks(entryLink, indent = "      ")  // Recursively collect nested entryLinks
            }
        } else if (importRootEntries) {
            // LINKED: Collect all root-level entryLinks
            val rootEntryLinks = catalogue.entryLinks ?: emptyList()
            val withImport = rootEntryLinks.count { it.import == "true" }
            ForcesLog.d("  [RosterEditingResources] Collecting ${rootEntryLinks.size} root entry links from LINKED catalogue: ${catalogue.name} (of which $withImport carry import=\"true\")")
            if (rootEntryLinks.isNotEmpty()) {
                ForcesLog.d("    First 5 root entryLinks:")
                rootEntryLinks.take(5).forEach { link ->
                    ForcesLog.d("      - ${link.name} (id=${link.id}, type=${link.type}, import=${link.import})")
                }
            }

            for (entryLink in rootEntryLinks) {
                // All root links are promoted here, not only those with import "true"; that count
                // is only logged.
                rootSelectionEntryLinks[entryLink.id] = entryLink
                ForcesLog.d("    → Added to rootSelectionEntryLinks: ${entryLink.name} (id=${entryLink.id})")
                val nestedCount = entryLink.entryLinks?.size ?: 0
                if (nestedCount > 0) {
                    ForcesLog.d("      This entryLink has $nestedCount nested entryLinks")
                }
                collectNestedEntryLinks(entryLink, indent = "      ")  // Recursively collect nested entryLinks
            }

            ForcesLog.d("  [RosterEditingResources] Total rootSelectionEntryLinks after adding linked catalogue: ${rootSelectionEntryLinks.size}")
        } else {
            ForcesLog.d("  [RosterEditingResources] LINKED catalogue ${catalogue.name} linked WITHOUT importRootEntries — NOT promoting root entryLinks into picker. (cross-reference only.)")
        }

        // Collect root-level selectionEntries from catalogue
        // These are the actual unit/entry definitions at the catalogue's root level
        val selectionEntriesCount = catalogue.selectionEntries?.size ?: 0
        ForcesLog.d("  [RosterEditingResources] Collecting $selectionEntriesCount root selection entries from catalogue: ${catalogue.name}")
        // This runs for every catalogue, including linked ones added without importRootEntries.
        // Their links still reach entryLinksById and their groups still get indexed, even though
        // none of them were promoted into rootSelectionEntryLinks above.
        catalogue.entryLinks?.forEach { indexLink(it) }
        for (selectionEntry in catalogue.selectionEntries ?: emptyList()) {
            rootSelectionEntries[selectionEntry.id] = selectionEntry
            // Mark nested children as non-top-level
            collectNestedResources(selectionEntry)
        }

        // Collect sharedSelectionEntries from catalogue
        // Note: sharedSelectionEntries are NOT the same as root selectionEntries!
        // Shared entries are reusable definitions (stored in .sharedSelectionEntries node)
        // that may ALSO appear at root level via entryLinks (see above)
        val sharedEntriesCount = catalogue.sharedSelectionEntries?.size ?: 0
        ForcesLog.d("  [RosterEditingResources] Collecting $sharedEntriesCount shared selection entries from catalogue: ${catalogue.name}")

        catalogue.sharedSelectionEntries?.forEach { selectionEntry ->
            sharedSelectionEntries[selectionEntry.id] = selectionEntry
            // Track which entries come from linked catalogues (not primary)
            if (!isPrimary) {
                // Only the catalogue's direct shared entries are tracked as linked. Children found
                // by collectNestedResources go into sharedSelectionEntries without this mark.
                linkedCatalogueSelectionEntryIds.add(selectionEntry.id)
            }
            // Index the entry's children and mark the nested ones
            collectNestedResources(selectionEntry)
        }

        // Collect association definitions
        catalogue.sharedAssociations?.forEach { association ->
            sharedAssociations[association.id] = association
        }

        // Collect entry groups and other shared resources
        catalogue.sharedSelectionEntryGroups?.forEach { entryGroup ->
            sharedSelectionEntryGroups[entryGroup.id] = entryGroup
            collectNestedResourcesFromGroup(entryGroup)
        }
        catalogue.sharedProfiles?.forEach { profile ->
            sharedProfiles[profile.id] = profile
        }
        catalogue.rules?.forEach { rule ->
            rootRules[rule.id] = rule
        }
        catalogue.sharedRules?.forEach { rule ->
            sharedRules[rule.id] = rule
        }
        catalogue.sharedInfoGroups?.forEach { infoGroup ->
            sharedInfoGroups[infoGroup.id] = infoGroup
        }
        catalogue.categoryEntries?.forEach { categoryEntry ->
            categoryEntries[categoryEntry.id] = categoryEntry
        }
    }

    private fun indexLink(link: EntryLinkVO, parentHidden: Boolean = false) {
        // Stop when this exact link was already indexed
        if (entryLinksById.put(link.id, link) === link) return
        // The hidden flag is passed down to group entries and to nested links, where it makes
        // entries count as nested.
        val hidden = parentHidden || link.hidden == "true"
        link.selectionEntryGroups?.forEach { g ->
            sharedSelectionEntryGroups[g.id] = g
            collectNestedResourcesFromGroup(g, hidden)
        }
        link.entryLinks?.forEach { indexLink(it, hidden) }
    }

    private fun collectNestedEntryLinks(entryLink: EntryLinkVO, indent: String = "") {
        // Recursively register nested entryLinks as root links, tracking them as nested
        entryLink.entryLinks?.forEach { nestedEntryLink ->
            rootSelectionEntryLinks[nestedEntryLink.id] = nestedEntryLink
            // Nested links are stored in rootSelectionEntryLinks alongside true roots. Callers
            // tell them apart with isNestedEntryLink.
            nestedEntryLinkIds.add(nestedEntryLink.id)  // Track that this is nested
            collectNestedEntryLinks(nestedEntryLink, indent + "  ")
        }
    }

    private fun collectNestedResources(entry: SelectionEntryVO, parentHidden: Boolean = false) {
        // An entry inside a hidden ancestor is treated as hidden too
        val isHidden = parentHidden || entry.hidden == "true"

        // Recursively collect child selectionEntries
        entry.selectionEntries?.forEach { childEntry ->
            sharedSelectionEntries[childEntry.id] = childEntry

            val hasNoCosts = isUnpriced(childEntry)
            val isModelType = childEntry.type == "model"

            // A nested child is not a standalone pick when it sits under a hidden ancestor,
            // is not import="true", or is an unpriced model
            val shouldBeNested =
                isHidden ||
                childEntry.import != "true" ||
                (isModelType && hasNoCosts)
            if (shouldBeNested) {
                nestedSelectionEntryIds.add(childEntry.id)
            }

            collectNestedResources(childEntry, isHidden)
        }

        // Recursively collect child selectionEntryGroups
        entry.selectionEntryGroups?.forEach { childGroup ->
            sharedSelectionEntryGroups[childGroup.id] = childGroup
            collectNestedResourcesFromGroup(childGroup, isHidden)
        }

        // Recursively collect child entryLinks (these point to other entries)
        entry.entryLinks?.forEach { childEntryLink ->
            indexLink(childEntryLink, isHidden)
            // Note: entryLinks point to entries by entryId/targetId
            // The actual entry will be found in sharedSelectionEntries or rootSelectionEntries
            if (childEntryLink.type == "selectionEntry") {
                // This marks the link target by targetId, not the link itself. A shared entry that
                // is reached through any nested selectionEntry link becomes non-top-level unless
                // it is also a root entry.
                nestedSelectionEntryIds.add(childEntryLink.targetId)
            }
        }
    }

    private fun collectNestedResourcesFromGroup(group: SelectionEntryGroupVO, parentHidden: Boolean = false) {
        // A group inside a hidden ancestor should be treated as hidden too
        val isHidden = parentHidden || group.hidden == "true"

        // Collect entries in the group
        group.selectionEntries?.forEach { entry ->
            sharedSelectionEntries[entry.id] = entry

            val hasNoCosts = isUnpriced(entry)
            val isModelType = entry.type == "model"

            // Same logic as in collectNestedResources above
            val shouldBeNested =
                isHidden ||
                entry.import != "true" ||
                (isModelType && hasNoCosts)
            if (shouldBeNested) {
                nestedSelectionEntryIds.add(entry.id)
            }

            // The child's own hidden state, combined with the group's, is passed down so that its
            // descendants inherit it.
            collectNestedResources(entry, isHidden)
        }

        // Collect nested groups
        group.selectionEntryGroups?.forEach { childGroup ->
            sharedSelectionEntryGroups[childGroup.id] = childGroup
            collectNestedResourcesFromGroup(childGroup, isHidden)
        }

        // Collect entryLinks in the group
        group.entryLinks?.forEach { entryLink ->
            indexLink(entryLink, isHidden)
            if (entryLink.type == "selectionEntry") {
                nestedSelectionEntryIds.add(entryLink.targetId)
            }
        }
    }

    // True when the entry has no costs or every cost value is zero (unparsable values count as zero)
    private fun isUnpriced(entry: SelectionEntryVO): Boolean {
        val costs = entry.costs
        if (costs.isNullOrEmpty()) return true
        // Example: cost values "0" and " abc " give true, because unparsable text counts as 0.0.
        // Values "0" and "1.5" give false. With no costs at all the result is also true.
        return costs.all { cost -> (cost.value.trim().toDoubleOrNull() ?: 0.0) == 0.0 }
    }

    /**
     * Check if a selectionEntry is a top-level entry (not nested)
     * Returns true if the entry is in rootSelectionEntries OR is never nested.
     */
    fun isTopLevelEntry(entryId: String): Boolean {
        // Presence in rootSelectionEntries wins over any nested mark. An id that is both a root
        // entry and nested somewhere else still counts as top-level.
        if (rootSelectionEntries.containsKey(entryId)) return true
        return !nestedSelectionEntryIds.contains(entryId)
    }

    fun isFromLinkedCatalogue(entryId: String): Boolean {
        return linkedCatalogueSelectionEntryIds.contains(entryId)
    }

    fun markAsImportRootEntry(entryId: String) {
        // Only this method fills importRootEntryIds. Nothing in this class reads it except
        // isImportRootEntry.
        importRootEntryIds.add(entryId)
    }

    fun isImportRootEntry(entryId: String): Boolean {
        return importRootEntryIds.contains(entryId)
    }

    fun isNestedEntryLink(entryLinkId: String): Boolean {
        return nestedEntryLinkIds.contains(entryLinkId)
    }

    fun addImportedEntryLink(entryLink: EntryLinkVO) {
        // The link is added to the picker map only. It is not indexed in entryLinksById, and it is
        // not tracked as nested.
        rootSelectionEntryLinks[entryLink.id] = entryLink
    }

    // True for selection entries from the GameSystem that no root entryLink references.
    fun isUnreferencedGameSystemEntry(entryId: String): Boolean {
        // Only game-system root and shared entries are tracked. Their nested children are never in
        // this set, so this returns false for them.
        if (entryId !in gameSystemSelectionEntryIds) return false
        // This is a linear scan over all root links on every call, and it matches any link whose
        // target is the entry, including nested links that were promoted.
        return rootSelectionEntryLinks.values.none { it.targetId == entryId }
    }

    fun getCategoryEntry(id: String): CategoryEntryVO? {
        return categoryEntries[id]
    }

    fun getSelectionEntry(id: String): SelectionEntryVO? {
        // Check sharedSelectionEntries first (this is where catalogue resources are registered)
        return sharedSelectionEntries[id] ?: rootSelectionEntries[id]
    }

    fun getProfile(id: String): ProfileVO? {
        return sharedProfiles[id]
    }

    fun getRule(id: String): RuleVO? {
        // A shared rule shadows a root rule that has the same id.
        return sharedRules[id] ?: rootRules[id]
    }

    // Convenience method to create a type-safe evaluation context
    fun getEvaluationContext(
        forceEntry: ForceEntryVO? = null,
        forceSelections: List<SelectionVO>? = null,
        roster: RosterVO? = null
    ): EvaluationContext {
        return EvaluationContext(
            resources = this,
            forceEntry = forceEntry,
            forceSelections = forceSelections,
            roster = roster
        )
    }
}
