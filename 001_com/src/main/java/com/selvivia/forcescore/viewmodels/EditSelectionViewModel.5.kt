package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.SelectionAssociationVO
import com.selvivia.bsparse.vo.SelectionEntryGroupVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.utils.SelectionTreeSearch
import com.selvivia.forcescore.validation.ConstraintResolver
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.warhammer40k.CatalogueAttachments
import com.selvivia.forcesmodels.warhammer40k.LeaderAttachments
import com.rickclephas.kmp.observableviewmodel.ViewModel
import kotlin.time.Clock
import kotlinx.coroutines.flow.MutableStateFlow

open class EditSelectionViewModel : ViewModel() {

    private lateinit var selection: SelectionVO
    private lateinit var resources: RosterEditingResources
    private lateinit var _state: MutableStateFlow<EditSelectionState>
    private var rosterContext: RosterVO? = null
    private lateinit var constraintResolver: ConstraintResolver
    private lateinit var _unifiedState: MutableStateFlow<UnifiedSelectionState>
    
    /**
     * Toggle an association bearer.
     * Support options are resolved as inline options with __assoc_bearer_ prefix.
     * The association is stored on the granting selection.
     */
    private fun toggleAssociationBearer(option: SelectionOption) {
        // Extract association ID and bearer selection ID from the prefixed ID
        // Format: __assoc_bearer_{associationId}_{bearerSelectionId}
        val idWithoutPrefix = option.id.removePrefix("__assoc_bearer_")
        // The limit of 2 splits only at the first underscore, so the association id must contain
        // no underscore while the bearer id may. For example, "__assoc_bearer_a1_sel_9" gives "a1"
        // and "sel_9".
        val parts = idWithoutPrefix.split("_", limit = 2)
        // A malformed id changes nothing, and no reload happens.
        if (parts.size < 2) return
        
        val associationId = parts[0]
        val bearerSelectionId = parts[1]
        
        ForcesLog.d("DEBUG toggleAssociationBearer: ${option.name} (assocId=$associationId, modelSelId=$bearerSelectionId)")
        
        val currentState = _unifiedState.value
        val currentCounts = currentState.selectionCounts
        
        // Remove old bearer selections for this association
        // Find selections with IDs starting with __assoc_bearer_{assocId}_
        val updatedCounts = currentCounts.toMutableMap()
        // This clears every bearer of this association, including the clicked one, so at most one
        // bearer count exists per association. Choosing a new bearer replaces the old one.
        val keysToRemove = currentCounts.keys.filter { it.startsWith("__assoc_bearer_${associationId}_") }
        keysToRemove.forEach { updatedCounts.remove(it) }
        
        // Add new bearer selection (count = 1 since this is a boolean toggle)
        val isCurrentlySelected = currentCounts[option.id]?.let { it > 0 } ?: false
        // The check reads the counts from before the removal. Clicking the current bearer
        // therefore leaves it cleared, which works as a deselect.
        if (!isCurrentlySelected) {
            updatedCounts[option.id] = 1
        }
        
        // Update the GRANTING selection's associations
        // The parent selection that has the granted items matching associationId
        val grantingSelection = selection.selections?.find { sel ->
            // Find the entry link carrying this associationId and match the selection against its target
            val selEntryId = sel.entryId.split("::").lastOrNull() ?: sel.entryId
            // This lookup does not depend on sel, so every sibling is tested against the same
            // first link that carries the association.
            val entryLink = _state.value.selectionEntry?.entryLinks?.find { link ->
                link.associations?.any { it.id == associationId } == true
            }
            // This is a substring match, so a path-style entryId containing the link target still
            // matches.
            entryLink != null && sel.entryId.contains(entryLink.targetId)
        }
        
        // If no granting selection is found, the counts still change but no association is stored.
        if (grantingSelection != null) {
            // When the last association is removed, the list becomes null rather than empty.
            if (isCurrentlySelected) {
                // Deselecting - remove the association from the granting selection
                grantingSelection.associations = grantingSelection.associations
                    ?.filter { it.associationId != associationId }
                    ?.let { ArrayList(it) }
                    ?.takeIf { it.isNotEmpty() }
            } else {
                // Selecting - add/update association on the granting selection
                val newAssociation = SelectionAssociationVO(
                    to = bearerSelectionId,
                    associationId = associationId
                )
                val existingAssociations = grantingSelection.associations ?: ArrayList()
                // Any earlier association with the same id is dropped first, so the granting
                // selection holds one entry per association id.
                val filteredAssociations = ArrayList(existingAssociations.filter { it.associationId != associationId })
                filteredAssociations.add(newAssociation)
                grantingSelection.associations = filteredAssociations
            }
            ForcesLog.d("  Updated associations on '${grantingSelection.name}': ${grantingSelection.associations?.map { "to=${it.to}, assocId=${it.associationId}" }}")
        }
        
        // Update unified state
        publishUnifiedState(
            currentState.copy(
                selectionCounts = updatedCounts,
                updatedAt = Clock.System.now().toEpochMilliseconds()
            )
        )
        
        // Reload and recalculate
        loadSelectionDetails()
        // The details are reloaded before the analysis so that it sees the mutated associations.
        analyzeAndInitializeState()
    }

    // ==================================================
    // ATTACHMENT SYNCHRONIZATION
    // ==================================================
    /**
     * Toggle a character's attachment state for ATTACHABLE armies (Leader- and Support-role).
     *
     * An attached character is detached. Otherwise it is attached to this unit; for 40k 11th edition,
     * characters of the same role already hosted beyond the allowed count are detached first (SWAP).
     */
    private fun toggleAttachment(option: SelectionOption) {
        // An id carries only one of the two prefixes, so stripping both is harmless.
        val characterSelId = option.id.removePrefix("__leader_").removePrefix("__support_")
        // Mutate the stored sibling selection.
        val siblings = siblingForceSelections()
        // An unknown character id returns early, with no mutation and no reload.
        val character = siblings.firstOrNull { it.id == characterSelId } ?: return
        if (LeaderAttachments.isAttachedTo(character, selection.id)) {
            // Detach — only the character the user actually removes is touched.
            LeaderAttachments.detach(character, siblings)
        } else {
            // Attach to this unit. If the unit already hosts its allowed count of this role,
            // SWAP rather than over-assign: return the excess hosted characters to the pool,
            // then take this one in their place. The count comes from the catalogue's
            // "associations"/"max"/<role-ability> constraint, defaulting to 1.
            val role = attachmentRoleOf(character)
            // The SWAP only applies to this game system. In other systems the attach goes ahead
            // without displacing anyone.
            if (resolvedGameSystem() == GameSystem.warhammer40k11thEdition) {
                val entry = _state.value.selectionEntry
                // The cap is the smallest resolved max. A missing, zero or negative value falls
                // back to 1.
                val cap = entry?.constraints
                    ?.filter { it.field == "associations" && it.type == "max" &&
                        it.childName.equals(role?.abilityName, ignoreCase = true) }
                    ?.map {
                        constraintResolver.resolveConstraintValue(it, entry, null, null, rosterContext, null, null, selection)
                    }
                    ?.minOrNull()
                    ?.takeIf { it > 0 } ?: 1
                // The character being toggled is excluded, so re-attaching never displaces itself.
                val hosted = siblings.filter {
                    it.id != character.id &&
                        LeaderAttachments.attachedUnitId(it) == selection.id &&
                        attachmentRoleOf(it) == role
                }
                // Displace the excess hosted character(s) so the cap holds after this attach.
                hosted.take((hosted.size - (cap - 1)).coerceAtLeast(0)).forEach {
                    // This detaches hosted.size - (cap - 1) characters, in list order. For
                    // example, with cap 2 and 3 hosted, 2 are detached, which leaves 1 plus the
                    // new one. With cap 1 and 1 hosted, 1 is detached.
                    LeaderAttachments.detach(it, siblings)
                }
            }
            // With a role, attach with the catalogue association; otherwise attach by unit id only.
            if (role != null) {
                // The association may be null, in which case the attach records the role without
                // an association id.
                val association = CatalogueAttachments.associationFor(
                    character, selection, role, getAttachmentResources(), siblings
                )
                LeaderAttachments.attach(character, selection, role, association?.id)
            } else {
                LeaderAttachments.attach(character, selection.id)
            }
        }
        ForcesLog.d("[toggleAttachment] '${character.name}' → ${LeaderAttachments.attachedUnitId(character) ?: "detached"}")
        // Regenerate views.
        loadSelectionDetails()
        analyzeAndInitializeState()
    }

    /**
     * Find parent group that contains the option's selectionEntryGroup and has includeChildSelections=true.
     * This traverses the selectionEntry hierarchy to find where this group is nested.
     */
    private fun findParentGroupWithIncludeChildSelections(option: SelectionOption): Triple<SelectionEntryGroupVO, Int, List<SelectionEntryGroupVO>>? {
        // The render group is embedded on the option.
        val optionGroup = option.selectionEntryGroup ?: return null
        
        // Search in current selectionEntry's selectionEntryGroups
        _state.value.selectionEntry?.selectionEntryGroups?.forEach { parentGroup ->
            val result = SelectionTreeSearch.searchGroupHierarchyForIncludeChildSelections(parentGroup, optionGroup.id)
            // The first match wins, and the entry's own groups are searched before any link
            // groups.
            if (result != null) return result
        }
        
        // Also check if this is a group nested inside a selectionEntryLink in the force tree
        // (the group belongs to a link, not directly to the selectionEntry)
        val targetId = selection.entryId.split("::").lastOrNull() ?: selection.entryId
        // The link matches either the last "::" segment of entryId or the entry's id.
        val entryLink = resources.rootSelectionEntryLinks.values.find { 
            it.targetId == targetId || it.targetId == _state.value.selectionEntry?.id 
        }
        
        // Only nested links of type "selectionEntryGroup" are followed, and targets that are not
        // registered as shared groups are skipped.
        entryLink?.entryLinks?.forEach { nestedLink ->
            if (nestedLink.type == "selectionEntryGroup") {
                val parentGroup = resources.sharedSelectionEntryGroups[nestedLink.targetId]
                if (parentGroup != null) {
                    val result = SelectionTreeSearch.searchGroupHierarchyForIncludeChildSelections(parentGroup, optionGroup.id)
                    if (result != null) return result
                }
            }
        }
        
        return null
    }
}
