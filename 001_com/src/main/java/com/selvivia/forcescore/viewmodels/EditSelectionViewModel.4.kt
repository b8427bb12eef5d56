package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.AssociationVO
import com.selvivia.bsparse.vo.ConstraintVO
import com.selvivia.bsparse.vo.CostVO
import com.selvivia.bsparse.vo.EntryLinkVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionEntryGroupVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.featureflags.RemoteFeatureFlags
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.helpers.RosterEditingResources
import com.selvivia.forcescore.usecases.EvaluateEntryVisibilityUseCase
import com.selvivia.forcescore.usecases.EvaluateGroupVisibilityUseCase
import com.selvivia.forcescore.usecases.EvaluateOptionScopedPrerequisitesUseCase
import com.selvivia.forcescore.usecases.EvaluateOptionVisibilityUseCase
import com.selvivia.forcescore.utils.GameSystemUtils
import com.selvivia.forcescore.utils.SelectionTreeSearch
import com.selvivia.forcesmodels.AppCopy
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.warhammer40k.CatalogueAttachments
import com.selvivia.forcesmodels.warhammer40k.LeaderAttachments
import com.rickclephas.kmp.observableviewmodel.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow

open class EditSelectionViewModel(
    private var selection: SelectionVO,
    val resources: RosterEditingResources,
    private val roster: RosterVO?,
    private val rosterContext: RosterVO? = null
) : ViewModel() {

    // Group collection state
    private val groupExtractor: SelectionGroupExtractor =
        SelectionGroupExtractor(resources.entryHelper, resources.prerequisiteViewModel, resources.constraintEngineViewModel)

    private val _unifiedState = MutableStateFlow(UnifiedSelectionState())

    private val evaluateOptionVisibilityUseCase = EvaluateOptionVisibilityUseCase(
        EvaluateEntryVisibilityUseCase(resources.prerequisiteViewModel),
        EvaluateGroupVisibilityUseCase(false),
        EvaluateOptionScopedPrerequisitesUseCase(resources.prerequisiteViewModel)
    )

    /**
     * Checks if an item should be visible in the UI.
     */
    private fun isOptionVisible(entry: SelectionEntryVO, link: EntryLinkVO? = null): Boolean {
        return evaluateOptionVisibilityUseCase.execute(
            entry = entry,
            link = link,
            selection = selection,
            rosterContext = rosterContext,
            containingForce = findContainingForce()
        )
    }

    /**
     * Finds the containing Force VO for the current selection.
     */
    private fun findContainingForce(): ForceVO? {
        // The force is searched afresh on every call, so visibility and group extraction always
        // see the current selection id.
        return SelectionTreeSearch.findContainingForce(rosterContext, selection.id)
    }

    /**
     * Delegates to the group extractor with this selection's context.
     */
    private fun processSelectionEntryGroup(
        group: SelectionEntryGroupVO,
        options: MutableList<SelectionOption>,
        selectedIds: MutableSet<String>,
        parentGroupName: String? = null,
        nestedGroupsMap: MutableMap<String, MutableList<SelectionOption>>? = null,
        linkConstraints: List<ConstraintVO>? = null
    ) {
        groupExtractor.processSelectionEntryGroup(
            group,
            options,
            selectedIds,
            parentGroupName,
            nestedGroupsMap,
            linkConstraints,
            selection,
            rosterContext,
            findContainingForce()
        )
    }

    private fun buildAssociationGroups(associations: List<AssociationVO>): List<SelectionGroup> {
        val groups = mutableListOf<SelectionGroup>()

        for (assoc in associations) {
            // Without a childId, only children of type "model" are offered as bearers.
            val childType = assoc.childId ?: "model"
            // A missing or unparseable max becomes 1, which makes the group single-select.
            val maxCount = assoc.max?.toIntOrNull() ?: 1

            // Find valid bearer candidates: child selections matching the association's childId type.
            val modelSelections = selection.selections?.filter { it.type == childType } ?: emptyList()

            // An association with no matching child selections produces no group at all.
            if (modelSelections.isEmpty()) continue

            // Resolve which bearer is currently active. Tracked counts take
            // priority; without them, fall back to the persisted `associations`
            // element on a model child.
            val trackedCounts = _unifiedState.value.selectionCounts
            // Once any tracked count exists for this association, the persisted data is ignored
            // entirely. A key with a count of zero still counts as tracked state, so clearing
            // every bearer is not overridden by the saved bearer.
            val hasTrackedState = trackedCounts.keys.any { it.startsWith("__assoc_bearer_${assoc.id}_") }
            val persistedBearerId = if (hasTrackedState) {
                null
            } else {
                // Scans every child selection and takes the first association entry whose id
                // matches. If several children carry one, only the first `to` is used as the
                // bearer.
                selection.selections
                    ?.flatMap { sel ->
                        sel.associations
                            ?.filter { it.associationId == assoc.id }
                            ?.map { it.to }
                            ?: emptyList()
                    }
                    ?.firstOrNull()
            }

            val options = modelSelections.map { modelSel ->
                val optionId = "__assoc_bearer_${assoc.id}_${modelSel.id}"
                val isSelected = if (hasTrackedState) {
                    (trackedCounts[optionId] ?: 0) > 0
                } else {
                    modelSel.id == persistedBearerId
                }
                SelectionOption(
                    optionId,
                    modelSel.name,
                    modelSel.name,
                    SelectionOptionType.GROUP_OPTION,
                    null,
                    null,
                    null,
                    isSelected,
                    false
                )
            }

            groups.add(
                SelectionGroup(
                    id = "__association_${assoc.id}",
                    title = assoc.name,
                    options = options,
                    required = false,
                    minSelections = assoc.min?.toIntOrNull(),
                    maxSelections = maxCount,
                    isSingleSelect = (maxCount == 1)
                )
            )

            ForcesLog.d("  [buildAssociationGroups] Created '${assoc.name}' group with ${options.size} model options (persistedBearer=$persistedBearerId)")
        }

        return groups
    }

    private fun resolvedGameSystem(): GameSystem? {
        // The editing resources' game system takes priority over the roster's name. With neither
        // available, the result is null and no attachment support applies.
        val gameSystemName = resources.gameSystem?.name ?: (roster ?: return null).gameSystemName
        return GameSystemUtils.gameSystemFromAssociatedRepo(gameSystemName)
    }

    private fun supportsLeaderAttachments(): Boolean {
        return when (resolvedGameSystem()) {
            GameSystem.warhammer40k10thEdition -> true
            GameSystem.warhammer40k11thEdition -> true
            else -> false
        }
    }

    /**
     * The catalogue-based rules apply only to 11th edition with the remote flag on. 10th edition
     * and a disabled flag use LeaderAttachments.
     */
    private fun useCatalogueAttachments(): Boolean =
        resolvedGameSystem() == GameSystem.warhammer40k11thEdition &&
            RemoteFeatureFlags.isEnabled("w40k.attachments.catalogue")

    /**
     * A new adapter is built on each access, so it always reads the resources' current shared
     * maps.
     */
    private val attachmentResources: CatalogueAttachments.Resources
        get() = object : CatalogueAttachments.Resources {
            override fun getSharedSelectionEntries(): Map<String, SelectionEntryVO> =
                resources.sharedSelectionEntries

            override fun getSharedAssociations(): Map<String, AssociationVO> =
                resources.sharedAssociations
        }

    private fun eligibleAttachersForUnit(
        unit: SelectionVO,
        siblings: List<SelectionVO>,
        role: LeaderAttachments.AttachmentRole
    ) = if (useCatalogueAttachments()) {
        CatalogueAttachments.eligibleAttachersForUnit(unit, siblings, role, attachmentResources)
    } else {
        LeaderAttachments.eligibleAttachersForUnit(unit, siblings, role)
    }

    private fun attachmentRoleOf(character: SelectionVO) =
        (if (useCatalogueAttachments()) {
            CatalogueAttachments.attachmentRole(character, attachmentResources)
        } else {
            // When the active rules give no role, the role stored on the character is used.
            LeaderAttachments.attachmentRole(character)
        }) ?: LeaderAttachments.persistedRole(character)

    private fun siblingForceSelections(): List<SelectionVO> =
        findContainingForce()?.selections ?: emptyList()

    private fun buildAttachmentGroup(
        role: LeaderAttachments.AttachmentRole,
        groupId: String,
        optionPrefix: String,
        title: String
    ): SelectionGroup? {
        // Attachment groups exist only when editing a unit and only for game systems that support
        // leaders.
        if (selection.type != "unit") return null
        if (!supportsLeaderAttachments()) return null

        val siblings = siblingForceSelections()
        val eligible = eligibleAttachersForUnit(selection, siblings, role)
        if (eligible.isEmpty()) return null

        val options = eligible.map { character ->
            val characterName = character.customName ?: character.name
            val attachedUnitId = LeaderAttachments.attachedUnitId(character)
            // An attachment to this unit is not "elsewhere". Only an attachment to a different
            // unit disables the option.
            val attachedElsewhereUnitId = attachedUnitId?.takeIf { it != selection.id }
            // If the other unit is not among this force's selections, the option is still disabled
            // but has no reason text.
            val attachedElsewhereUnitName = attachedElsewhereUnitId?.let { otherId ->
                siblings.firstOrNull { it.id == otherId }?.let { it.customName ?: it.name }
            }
            SelectionOption(
                "$optionPrefix${character.id}",
                characterName,
                characterName,
                SelectionOptionType.GROUP_OPTION,
                selected = LeaderAttachments.isAttachedTo(character, selection.id),
                costs = listOf(CostVO().apply {
                    name = "pts"
                    // Each character's option shows its full computed cost as a single "pts"
                    // entry.
                    value = calculateSelectionCost(character).toString()
                }),
                profiles = character.profiles?.toList(),
                maxSelections = 1,
                isDisabled = attachedElsewhereUnitId != null,
                disabledReason = attachedElsewhereUnitName?.let { AppCopy.attachedElsewhereLabel(it) }
            )
        }

        return SelectionGroup(
            id = groupId,
            title = title,
            options = options,
            required = false
        )
    }

    /**
     * Group ids and option prefixes differ between leaders and support, so their option ids never
     * collide for the same character.
     */
    private fun buildLeadersGroup(): SelectionGroup? =
        buildAttachmentGroup(
            role = LeaderAttachments.AttachmentRole.LEADER,
            groupId = "__leaders__",
            optionPrefix = "__leader_",
            title = "Leaders"
        )

    private fun buildSupportGroup(): SelectionGroup? =
        buildAttachmentGroup(
            role = LeaderAttachments.AttachmentRole.SUPPORT,
            groupId = "__support__",
            optionPrefix = "__support_",
            title = "Support"
        )

    private fun buildSelectedIds(): Set<String> =
        SelectionTreeSearch.buildSelectedIds(selection)

    private fun findSelectionByEntryGroupId(groupId: String): SelectionVO? =
        SelectionTreeSearch.findSelectionByEntryGroupId(selection, groupId)
}
