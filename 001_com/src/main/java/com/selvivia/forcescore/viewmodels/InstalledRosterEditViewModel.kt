package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.RosterEditingResources

/**
 * [ComposeRosterEditViewModel] whose catalogue resources come from the installed game system of
 * [repositoryId]. The base class loads them while it is constructed, so the load reads nothing of
 * this class's own.
 */
open class InstalledRosterEditViewModel(
    rosterName: String,
    gameSystemName: String,
    repositoryId: String,
    initialForces: List<ForceVO>,
    initialRoster: RosterVO? = null
) : ComposeRosterEditViewModel(rosterName, gameSystemName, repositoryId, initialForces, initialRoster) {
    init {
        gameSystem = resourcesCache.values.firstOrNull()?.gameSystem ?: InstalledGameSystem.find(repositoryId)?.gameSystem
        updateState()
    }

    override fun loadResourcesForForce(force: ForceVO): RosterEditingResources? =
        InstalledGameSystem.find(repositoryId)?.resourcesFor(force)
}
