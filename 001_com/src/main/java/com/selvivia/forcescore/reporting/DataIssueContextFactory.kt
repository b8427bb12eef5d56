package com.selvivia.forcescore.reporting

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcesmodels.repository.Repository

/**
 * Builds a [DataIssueLaunch] describing a force or selection of a roster for a data-issue
 * report. The `for*` methods return null when the requested force or selection can't be found.
 */
object DataIssueContextFactory {

    /** Report for the selection [selectionId] within the force identified by [forceId]. */
    fun forSelection(
        forces: List<ForceVO>,
        selectionsPerForce: Map<String, List<SelectionVO>>,
        forceId: String,
        selectionId: String,
        gameSystemId: String?,
        gameSystemName: String,
        repository: Repository?,
        validationMessage: String? = null,
    ): DataIssueLaunch? {
        // The chain runs root-first and is never empty, so the target force is its last element
        // and breadcrumb.last() below always has a value.
        val forceChain = forceChain(forces, forceId) ?: return null
        val force = forceChain.last()
        // Only this force's own selections are searched. If the selection isn't found, the report
        // is still built, with a force-only breadcrumb and a null entryId.
        val selectionChain = selectionChain(selectionsPerForce[forceId], selectionId)
        val selection = selectionChain?.lastOrNull()
        // Force names come first, then selection names. A selection's non-blank custom name
        // replaces its data name, so a blank custom name falls back to name.
        val breadcrumb = forceChain.map { it.effectiveName } +
            (selectionChain?.map { it.customName?.takeIf(String::isNotBlank) ?: it.name }
                ?: emptyList())
        val context = DataIssueContextDTO(
            gameSystemId = gameSystemId,
            gameSystemName = gameSystemName,
            catalogueId = force.catalogueId,
            catalogueName = force.catalogueName,
            repository = repository?.toDTO(),
            selectionPath = breadcrumb,
            entryId = selection?.entryId,
            validationMessage = validationMessage,
        )
        // Without a validation message, no category is preselected.
        val category = if (validationMessage != null) DataIssueCategory.VALIDATION_WRONG else null
        return DataIssueLaunch(
            context = context,
            defaultCategory = category,
            subject = breadcrumb.last(),
        )
    }

    /**
     * Selection report for any selection in the roster, given only its id. Walks every force to
     * locate the selection, then delegates to [forSelection]. Covers selections in the top-level
     * forces *and* in nested forces. Returns null if the selection isn't found.
     */
    fun forViewedSelection(
        roster: RosterVO,
        selectionId: String,
        repository: Repository?,
    ): DataIssueLaunch? {
        // A roster with no forces finds nothing and returns null.
        val forces = roster.forces ?: emptyList()
        val selectionsPerForce =
            forViewedSelectionAll(forces).associate { it.id to (it.selections ?: emptyList()).toList() }
        // Forces are searched parent before child. If two forces hold the same selection id, the
        // first one found wins.
        val forceId = selectionsPerForce.entries
            .firstOrNull { selectionChain(it.value, selectionId) != null }
            ?.key ?: return null
        return forSelection(
            forces = forces,
            selectionsPerForce = selectionsPerForce,
            forceId = forceId,
            selectionId = selectionId,
            gameSystemId = roster.gameSystemId.takeIf(String::isNotBlank),
            gameSystemName = roster.gameSystemName,
            repository = repository,
        )
    }

    /** Flattens the forces and all their nested forces, parents before children. */
    private fun forViewedSelectionAll(list: List<ForceVO>): List<ForceVO> =
        list.flatMap { force -> listOf(force) + forViewedSelectionAll(force.forces ?: emptyList()) }

    /** Report for the force identified by [forceId]; a [searchTerm] marks it as a missing unit. */
    fun forForce(
        forces: List<ForceVO>,
        forceId: String,
        gameSystemId: String?,
        gameSystemName: String,
        repository: Repository?,
        validationMessage: String? = null,
        searchTerm: String? = null,
    ): DataIssueLaunch? {
        val forceChain = forceChain(forces, forceId) ?: return null
        val force = forceChain.last()
        val context = DataIssueContextDTO(
            gameSystemId = gameSystemId,
            gameSystemName = gameSystemName,
            catalogueId = force.catalogueId,
            catalogueName = force.catalogueName,
            repository = repository?.toDTO(),
            selectionPath = forceChain.map { it.effectiveName },
            entryId = null,
            validationMessage = validationMessage,
            searchTerm = searchTerm?.trim()?.takeIf(String::isNotEmpty),
        )
        val category = when {
            // Any non-null searchTerm takes priority over a validation message.
            searchTerm != null -> DataIssueCategory.MISSING_UNIT
            validationMessage != null -> DataIssueCategory.VALIDATION_WRONG
            else -> null
        }
        // The trimmed term is quoted, so "  Boyz " gives "\"Boyz\"". Otherwise the force name is
        // used.
        val title =
            searchTerm?.trim()?.takeIf(String::isNotEmpty)?.let { "\"$it\"" } ?: force.effectiveName
        return DataIssueLaunch(
            context = context,
            defaultCategory = category,
            subject = title,
        )
    }

    // ----------------------------------------------------------------------
    // Helpers
    // ----------------------------------------------------------------------

    fun Repository.toDTO(): DataIssueRepositoryDTO = DataIssueRepositoryDTO(
        githubUrl = githubUrl,
        version = latestVersion()?.name ?: versions.firstOrNull()?.name,
        commitSha = commitSha,
    )

    /** Path from a top-level force down to the force with [forceId], or null if absent. */
    fun forceChain(forces: List<ForceVO>, forceId: String): List<ForceVO>? {
        // This is a depth-first search in list order, and the first match wins. If A holds B and B
        // holds C, looking for C gives [A, B, C].
        for (force in forces) {
            if (force.id == forceId) return listOf(force)
            val sub = forceChain(force.forces ?: emptyList(), forceId)
            if (sub != null) return listOf(force) + sub
        }
        return null
    }

    /** Path from a top-level selection down to the selection with [selectionId], or null if absent. */
    fun selectionChain(
        selections: List<SelectionVO>?,
        selectionId: String,
    ): List<SelectionVO>? {
        if (selections == null) return null
        for (sel in selections) {
            if (sel.id == selectionId) return listOf(sel)
            val sub = selectionChain(sel.selections, selectionId)
            if (sub != null) return listOf(sel) + sub
        }
        return null
    }
}
