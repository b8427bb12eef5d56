package com.selvivia.forcescore.utils

import com.selvivia.bsparse.vo.CategoryVO
import com.selvivia.bsparse.vo.ConstraintVO
import com.selvivia.bsparse.vo.EntryLinkVO
import com.selvivia.bsparse.vo.ForceEntryVO
import com.selvivia.bsparse.vo.ModifierVO
import com.selvivia.bsparse.vo.SelectionEntryGroupVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.catalogues.CatalogueVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.ForcesLog

object SelectionConstructor {
    /**
     * Applies a "category" modifier to the given category list.
     * - type == "add"    -> adds the category entry named by the modifier value if not already there
     * - type == "remove" -> removes matching categories
     * Added categories get a freshly generated id.
     */
    private fun applyFrom(
        fe: ForceEntryVO,
        activeSelections: List<SelectionVO>,
        syntheticRoster: RosterVO,
        catSysId: String,
        cats: MutableList<CategoryVO>,
        resources: RosterEditingResourcesInterface,
        m: ModifierVO
    ) {
        // Only category changes, self/upgrade scope
        if ((m.scope.isEmpty() || m.scope == "self" || m.scope == "upgrade")
            && m.field == "category" && m.affects.isBlank()) {
            // An empty value is ignored before any conditions are evaluated.
            if (m.value.isEmpty()) return

            if (!ConditionEvaluator.shouldApplyModifier(
                m,
                fe,
                activeSelections,
                syntheticRoster,
                catSysId
            )) {
                return
            }

            when (m.type) {
                "add" -> {
                    // Added categories store the source category id as entryId, so matching on
                    // entryId keeps a repeated add from duplicating it.
                    val exists = cats.any { it.entryId == m.value || it.id == m.value }
                    if (!exists) {
                        // A category id absent from resources is silently skipped.
                        resources.categoryEntries[m.value]?.let { cat ->
                            cats.add(
                                CategoryVO(
                                    UUIDGenerator.generateId(),
                                    cat.name,
                                    cat.id,
                                    "false"
                                )
                            )
                        }
                    }
                }
                "remove" -> {
                    // Removal matches either the entry id or the instance id, so categories added
                    // by this function are also removed.
                    cats.removeAll { it.entryId == m.value || it.id == m.value }
                }
            }
        }
    }

    // Adds the group's default entry (resolved through its entry link) to the selections.
    private fun seedDefault(
        selId: String?,
        group: SelectionEntryGroupVO,
        pooledCount: Int?,
        from: CatalogueVO,
        dependencies: List<CatalogueVO>,
        resources: RosterEditingResourcesInterface,
        path: List<String>,
        forceEntry: ForceEntryVO,
        forceSelections: List<SelectionVO>,
        out: MutableList<SelectionVO>
    ) {
        // With no default id, nothing is added to out.
        if (selId != null) {
            val selIdLocal = selId
            // Parse min/max from the group's constraints so we can evaluate pooled behavior.
            val poolMin = group.constraints
                ?.filterIsInstance<ConstraintVO>()
                ?.firstOrNull { it.type == "min" }
                ?.value?.toIntOrNull() ?: 0
            // Only the first constraint of each type is read.
            val poolMax = group.constraints
                ?.filterIsInstance<ConstraintVO>()
                ?.firstOrNull { it.type == "max" }
                ?.value?.toIntOrNull() ?: 0

            // Detect a pooled group where min > 1 and min == max.
            // In this case the group's required count is used as the shared number of each default.
            // Otherwise the given collective count is used; without one, pooledDefaultNumber() decides.
            val selGroup = group

            // Collective only when min is above 1 and equals max, e.g. min 3, max 3 gives 3; min
            // 1, max 1 is not collective. A missing or unparsable constraint counts as 0, so it
            // never makes a group collective.
            val isCollective = poolMin > 1 && poolMin == poolMax
            // With no collective count, the caller's pooledCount is passed on, and may be null.
            val effectiveCount = if (isCollective) poolMin else pooledCount
            // SHARED ENTRIES (local, linked catalogues, then game system fallback)
            val shEntryLink = selGroup.entryLinks
                ?.filterIsInstance<EntryLinkVO>()
                ?.firstOrNull { it.id == selIdLocal }

            var usedLocal = false
            from.sharedSelectionEntries?.filterIsInstance<SelectionEntryVO>()?.forEach { shSelectionEntry ->
                if (shSelectionEntry.id == shEntryLink?.targetId) {
                    val sel = construct(
                        shEntryLink,
                        resources, shSelectionEntry,
                        from,
                        dependencies,
                        effectiveCount,
                        currentPath = path
                    )

                    // entryId chains the path, the link id and the entry id with "::", e.g. path
                    // ["a","b"], link "L", entry "E" gives "a::b::L::E".
                    sel.entryId = (path + shEntryLink!!.id + shSelectionEntry.id).joinToString("::")
                    sel.entryGroupId = (path + selGroup.id).joinToString("::")
                    sel.group = selGroup.name

                    // Set the number based on the pooled group behavior.
                    if (effectiveCount != null) {
                        sel.number = effectiveCount.toString()

                    } else {
                        // A null result leaves whatever number construct() set.
                        val n = pooledDefaultNumber(selGroup, shSelectionEntry, forceEntry, forceSelections)
                        if (n != null) sel.number = n.toString()
                    }

                    out.add(sel)
                    usedLocal = true
                }
            }

            // Every catalogue holding the target adds its own selection, so a target found in
            // several catalogues is appended once per match.
            dependencies.forEach { linkedCatalogue ->
                linkedCatalogue.sharedSelectionEntries?.filterIsInstance<SelectionEntryVO>()?.forEach { shSelectionEntry ->
                    if (shSelectionEntry.id == shEntryLink?.targetId) {
                        val sel = construct(
                            shEntryLink,
                            resources, shSelectionEntry,
                            from,
                            dependencies,
                            effectiveCount,
                            currentPath = path
                        )

                        // selIdLocal equals the link id, since the link was picked by that id, so
                        // this matches the local entryId format.
                        sel.entryId = (path + selIdLocal + shSelectionEntry.id).joinToString("::")
                        sel.entryGroupId = (path + selGroup.id).joinToString("::")
                        sel.group = selGroup.name

                        if (effectiveCount != null) {
                            sel.number = effectiveCount.toString()
                        } else {
                            val n = pooledDefaultNumber(selGroup, shSelectionEntry, forceEntry, forceSelections)
                            if (n != null) sel.number = n.toString()
                        }

                        out.add(sel)
                        usedLocal = true
                    }
                }
            }

            val defaultTargetId = shEntryLink?.targetId
            // The game-system fallback runs only when neither this catalogue nor any dependency
            // produced a match, because dependency matches also set usedLocal.
            if (!usedLocal && defaultTargetId != null) {
                resources.sharedSelectionEntries[defaultTargetId]?.let { entry ->
                    ForcesLog.d("        Default ${entry.name} found in game-system shared entries")
                    val sel = construct(
                        shEntryLink,
                        resources,
                        entry,
                        from,
                        dependencies,
                        effectiveCount,
                        currentPath = path
                    )
                    sel.entryId = (path + shEntryLink!!.id + entry.id).joinToString("::")
                    sel.entryGroupId = (path + selGroup.id).joinToString("::")
                    sel.group = selGroup.name
                    if (effectiveCount != null) {
                        sel.number = effectiveCount.toString()
                    } else {
                        pooledDefaultNumber(selGroup, entry, forceEntry, forceSelections)?.let {
                            sel.number = it.toString()
                        }
                    }
                    out.add(sel)
                }
            }
        }

    }
}
