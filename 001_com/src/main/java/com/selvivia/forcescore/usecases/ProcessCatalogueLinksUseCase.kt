package com.selvivia.forcescore.usecases

import com.selvivia.bsparse.vo.catalogues.CatalogueVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources

/**
 * Use case for processing catalogue links to import entries from linked catalogues.
 *
 * This use case encapsulates the logic for:
 * - Processing catalogue links from the main catalogue
 * - Indexing entries based on importRootEntries setting
 * - Storing all available catalogues in the resources
 * - Recursively processing transitive catalogue links
 */
class ProcessCatalogueLinksUseCase {

    /**
     * Process catalogue links to import entries from linked catalogues.
     *
     * @param mainCatalogue The main catalogue being edited
     * @param availableCatalogues All available catalogues for resolving links
     * @param resources Resources to populate with imported entries
     */
    fun execute(
        mainCatalogue: CatalogueVO,
        availableCatalogues: List<CatalogueVO>,
        resources: RosterEditingResources
    ) {
        // Both log lines treat a null link list as zero links.
        ForcesLog.d("[ProcessCatalogueLinks] Processing catalogue links for: ${mainCatalogue.name}")
        ForcesLog.d("  Catalogue has ${mainCatalogue.catalogueLinks?.size ?: 0} catalogue links")

        // Store all available catalogues in the resources
        resources.availableCatalogues.clear()
        // Cleared first so that calling execute again replaces the stored catalogues rather than
        // appending duplicates.
        resources.availableCatalogues.addAll(availableCatalogues)
        ForcesLog.d("  [ProcessCatalogueLinks] Stored ${availableCatalogues.size} available catalogues in resources")

        val visited = mutableSetOf<String>()
        // Seeding the main catalogue's id means a link pointing back to it is skipped instead of
        // being imported again.
        visited.add(mainCatalogue.id)  // Prevent infinite loops

        processCatalogueLinks(mainCatalogue, availableCatalogues, resources, visited, 0)

        ForcesLog.d("[ProcessCatalogueLinks] Finished processing catalogue links (visited ${visited.size} catalogues)")
    }

    /**
     * Recursively process catalogue links.
     */
    private fun processCatalogueLinks(
        catalogue: CatalogueVO,
        availableCatalogues: List<CatalogueVO>,
        resources: RosterEditingResources,
        visited: MutableSet<String>,
        depth: Int
    ) {
        // Depth only sets the log indentation; it has no effect on resolution or on how far the
        // recursion goes.
        val indent = "  ".repeat(depth + 1)
        catalogue.catalogueLinks?.forEach { catalogueLink ->
            ForcesLog.d("${indent}[ProcessCatalogueLinks] Processing catalogue link: ${catalogueLink.name} (targetId=${catalogueLink.targetId}, importRootEntries=${catalogueLink.importRootEntries})")

            // Targets already processed are skipped, so link cycles end and a catalogue reached by
            // two paths is imported once.
            if (catalogueLink.targetId in visited) {
                ForcesLog.d("${indent}  → Already visited, skipping")
                return@forEach
            }

            // Lookup falls back from exact id, to exact name, to a case-insensitive substring
            // match in either direction. The first match in list order wins.
            val linkedCatalogue = availableCatalogues.find { it.id == catalogueLink.targetId }
                ?: availableCatalogues.find { it.name == catalogueLink.name }
                ?: availableCatalogues.find { 
                    it.name.contains(catalogueLink.name, ignoreCase = true) || 
                    catalogueLink.name.contains(it.name, ignoreCase = true) 
                }

            if (linkedCatalogue != null) {
                ForcesLog.d("${indent}  → Found linked catalogue: ${linkedCatalogue.name} (id=${linkedCatalogue.id})")
                // The resolved catalogue's id is recorded, which may differ from the link's
                // targetId when it was matched by name.
                if (!visited.add(linkedCatalogue.id)) {
                    ForcesLog.d("${indent}  → Already visited, skipping")
                    return@forEach
                }

                // Only the exact string "true" promotes root entries; null or any other text
                // counts as false.
                val shouldPromoteRootEntries = catalogueLink.importRootEntries == "true"
                // The catalogue is registered whether or not its root entries are promoted.
                resources.addLinkedCatalogue(linkedCatalogue, shouldPromoteRootEntries)

                if (shouldPromoteRootEntries) {
                    importRootEntries(linkedCatalogue, resources)
                } else {
                    ForcesLog.d("${indent}  → importRootEntries=false, not importing root entries")
                }

                val transitiveLinkCount = linkedCatalogue.catalogueLinks?.size ?: 0
                if (transitiveLinkCount > 0) {
                    ForcesLog.d("${indent}  → Processing $transitiveLinkCount transitive catalogue links from ${linkedCatalogue.name}")
                    // The recursion shares the same visited set, and each transitive link is
                    // judged by its own importRootEntries flag.
                    processCatalogueLinks(linkedCatalogue, availableCatalogues, resources, visited, depth + 1)
                }
            } else {
                ForcesLog.d("${indent}  ✗ Linked catalogue '${catalogueLink.name}' not found in available catalogues")
            }
        }
    }

    /**
     * Import root entries from a linked catalogue into the main editing session.
     */
    private fun importRootEntries(
        linkedCatalogue: CatalogueVO,
        resources: RosterEditingResources
    ) {
        ForcesLog.d("  [ProcessCatalogueLinks] Importing root entries from ${linkedCatalogue.name} (importRootEntries=true)")

        // Import root selection entries
        val rootEntriesCount = linkedCatalogue.selectionEntries?.size ?: 0
        ForcesLog.d("    → Importing $rootEntriesCount root selection entries (marked as importable)")
        // Entries are keyed by id, so a later catalogue with the same id overwrites an earlier
        // one.
        linkedCatalogue.selectionEntries?.forEach { entry ->
            resources.rootSelectionEntries[entry.id] = entry
            resources.markAsImportRootEntry(entry.id)
        }

        // Import root entry links
        val rootLinksCount = linkedCatalogue.entryLinks?.size ?: 0
        // Only links whose import is exactly "true" are added; the rest are only logged as skipped
        // below.
        val importableLinks = linkedCatalogue.entryLinks?.filter { it.import == "true" } ?: emptyList()
        ForcesLog.d("    → Found $rootLinksCount root entry links, ${importableLinks.size} have import=\"true\"")
        importableLinks.forEach { entryLink ->
            resources.addImportedEntryLink(entryLink)
            // Also mark the entry link as an importable root entry
            resources.markAsImportRootEntry(entryLink.id)
            ForcesLog.d("      ✓ Imported entry link: ${entryLink.name} (id=${entryLink.id}, targetId=${entryLink.targetId}, import=${entryLink.import})")
        }
        // Log which links were NOT imported
        linkedCatalogue.entryLinks?.filter { it.import != "true" }?.forEach { entryLink ->
            ForcesLog.d("      ⊘ Skipped entry link: ${entryLink.name} (id=${entryLink.id}, import=${entryLink.import})")
        }

        // Also import shared entries as references (not as importable root entries)
        val sharedEntriesCount = linkedCatalogue.sharedSelectionEntries?.size ?: 0
        ForcesLog.d("    → Importing $sharedEntriesCount shared selection entries (as references only, not as importable root entries)")
        // Shared entries are stored for lookup but never marked as import-root, so they are not
        // offered as root choices.
        linkedCatalogue.sharedSelectionEntries?.forEach { entry ->
            resources.sharedSelectionEntries[entry.id] = entry
            // Shared entries are not marked as import root entries
        }

        val sharedGroupsCount = linkedCatalogue.sharedSelectionEntryGroups?.size ?: 0
        ForcesLog.d("    → Importing $sharedGroupsCount shared selection entry groups")
        linkedCatalogue.sharedSelectionEntryGroups?.forEach { group ->
            resources.sharedSelectionEntryGroups[group.id] = group
        }

        val sharedProfilesCount = linkedCatalogue.sharedProfiles?.size ?: 0
        ForcesLog.d("    → Importing $sharedProfilesCount shared profiles")
        linkedCatalogue.sharedProfiles?.forEach { profile ->
            resources.sharedProfiles[profile.id] = profile
        }
    }
}
