/*
 * Declares the id-keyed lookup maps and the optional game system that roster-editing code reads
 * catalogue data from. Implementers supply the maps, except two that default to empty.
 */
package com.selvivia.forcescore.utils

import com.selvivia.bsparse.vo.CategoryEntryVO
import com.selvivia.bsparse.vo.EntryLinkVO
import com.selvivia.bsparse.vo.InfoGroupVO
import com.selvivia.bsparse.vo.ProfileVO
import com.selvivia.bsparse.vo.PublicationVO
import com.selvivia.bsparse.vo.RuleVO
import com.selvivia.bsparse.vo.SelectionEntryGroupVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.gameSystems.GameSystemVO

/**
 * Minimal interface for shared resources used during roster editing.
 */
interface RosterEditingResourcesInterface {
    val categoryEntries: Map<String, CategoryEntryVO>
    val sharedSelectionEntries: Map<String, SelectionEntryVO>
    val sharedSelectionEntryGroups: Map<String, SelectionEntryGroupVO>
    val sharedProfiles: Map<String, ProfileVO>
    val sharedRules: Map<String, RuleVO>
    /**
     * Defaults to an empty map, so an implementation that leaves this out makes every shared
     * info-group lookup miss.
     */
    open val sharedInfoGroups: Map<String, InfoGroupVO>
        get() = emptyMap()
    val rootRules: Map<String, RuleVO>
    open val entryLinksById: Map<String, EntryLinkVO>
        get() = emptyMap()
    val publications: Map<String, PublicationVO>
    val gameSystem: GameSystemVO?
}
