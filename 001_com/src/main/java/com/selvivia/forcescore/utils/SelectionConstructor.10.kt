package com.selvivia.forcescore.utils

import androidx.compose.runtime.internal.StabilityInferred
import com.selvivia.bsparse.vo.CostVO
import com.selvivia.bsparse.vo.EntryLinkVO
import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.SelectionEntryGroupVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcescore.modifiers.InfoVisibility

@StabilityInferred(parameters = 1)
object SelectionConstructor {
    private fun normalizeLineCosts(
        selection: SelectionVO,
        resources: RosterEditingResourcesInterface,
        rootRates: List<CostVO>
    ) {
        walk(resources, selection, rootRates)
    }

    fun gatherCatalogueProfiles(entry: SelectionEntryVO, resources: RosterEditingResourcesInterface): List<ProfileVO> =
        gatherProfilesFor(entry, resources)

    fun gatherCatalogueProfileSources(
        entry: SelectionEntryVO,
        resources: RosterEditingResourcesInterface
    ): List<InfoVisibility.SourcedProfile> = gatherProfileSources(entry, resources)

    /**
     * Profils portés par une sélection précise : ceux de l'entrée + ceux de l'entryLink
     * de la sélection (profils inline et infoLinks) + ceux de la SelectionEntryGroup de
     * la sélection. Les profils dont l'id est déjà présent sont écartés.
     */
    fun gatherSelectionProfileSources(
        selection: SelectionVO,
        entry: SelectionEntryVO,
        resources: RosterEditingResourcesInterface
    ): List<InfoVisibility.SourcedProfile> {
        val own = gatherProfileSources(entry, resources)
        val seen = own.mapTo(HashSet()) { it.profile.id }
        val added = mutableListOf<InfoVisibility.SourcedProfile>()

        // Via l'entryLink référencé par la sélection
        linkOf(selection, entry, resources)?.let { link ->
            link.profiles?.forEach { added += InfoVisibility.SourcedProfile(it) }
            // InfoLinks of any type other than profile or infoGroup add nothing.
            link.infoLinks?.forEach { il ->
                when (il.type) {
                    "profile" -> resources.sharedProfiles[il.targetId]
                        ?.let { added += InfoVisibility.SourcedProfile(it, il) }
                    "infoGroup" -> added += profilesOfSharedInfoGroup(il.targetId, il, emptyList(), resources, mutableSetOf())
                }
            }
        }

        // Via la SelectionEntryGroup portée par la sélection
        groupOf(selection, entry, resources)?.profiles?.forEach { added += InfoVisibility.SourcedProfile(it) }

        // seen starts with the entry's own ids, so an added profile is kept only if its id is new,
        // and only its first occurrence survives. The own list is never deduplicated.
        return own + added.filter { seen.add(it.profile.id) }
    }

    /** Règles portées par une sélection précise : celles de l'entrée + celles de son entryLink. */
    fun gatherSelectionRuleSources(
        selection: SelectionVO,
        entry: SelectionEntryVO,
        resources: RosterEditingResourcesInterface
    ): List<InfoVisibility.SourcedRule> {
        val own = gatherRuleSources(entry, resources)
        val seen = own.mapTo(HashSet()) { it.catalogueRule.id }
        val added = mutableListOf<InfoVisibility.SourcedRule>()
        linkOf(selection, entry, resources)?.infoLinks?.forEach { il ->
            when (il.type) {
                "rule" -> resources.sharedRules[il.targetId]?.let { added += linkedRule(it, il) }
                "infoGroup" -> added += rulesOfSharedInfoGroup(il.targetId, il, emptyList(), resources, mutableSetOf())
            }
        }
        // Same rule as for profiles: linked rules whose id is already present, or that repeat
        // among themselves, are dropped in order of appearance.
        return own + added.filter { seen.add(it.catalogueRule.id) }
    }

    /** EntryLink référencé par la sélection (avant-dernier segment de l'entryId), s'il cible l'entrée. */
    private fun linkOf(
        selection: SelectionVO,
        entry: SelectionEntryVO,
        resources: RosterEditingResourcesInterface
    ): EntryLinkVO? {
        // The entryId is a "::" path whose next-to-last segment is the link id, e.g. "x::L::E"
        // gives "L".
        val parts = selection.entryId.split("::")
        // A single-segment id carries no link.
        if (parts.size < 2) return null
        val link = resources.entryLinksById[parts[parts.size - 2]] ?: return null
        // A link found by id is ignored unless it targets this very entry.
        return link.takeIf { it.targetId == entry.id }
    }

    /**
     * SelectionEntryGroup portée par la sélection (via selection.entryGroupId) qui contient
     * l'entrée.
     */
    private fun groupOf(
        selection: SelectionVO,
        entry: SelectionEntryVO,
        resources: RosterEditingResourcesInterface
    ): SelectionEntryGroupVO? {
        // Only the last "::" segment is the group id. A null id, or one ending in "::", yields no
        // group.
        val gid = selection.entryGroupId?.substringAfterLast("::")?.takeIf { it.isNotEmpty() }
            ?: return null
        val group = resources.sharedSelectionEntryGroups[gid] ?: return null
        // The group counts whether it lists the entry directly or through an entryLink.
        val contains = group.selectionEntries?.any { it.id == entry.id } == true ||
            group.entryLinks?.any { it.targetId == entry.id } == true
        return group.takeIf { contains }
    }

    fun gatherCatalogueRuleSources(
        entry: SelectionEntryVO,
        resources: RosterEditingResourcesInterface
    ): List<InfoVisibility.SourcedRule> = gatherRuleSources(entry, resources)

    private fun gatherProfilesFor(entry: SelectionEntryVO, resources: RosterEditingResourcesInterface): List<ProfileVO> =
        gatherProfileSources(entry, resources).map { it.profile }
}
