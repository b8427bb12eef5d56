package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcescore.thumbnails.ThumbnailGroupConfig
import com.selvivia.forcesmodels.EmojiTags
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.cost.CostDisplay
import com.rickclephas.kmp.nativecoroutines.NativeCoroutinesState
import com.rickclephas.kmp.observableviewmodel.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Shared ViewModel for displaying a single unit/upgrade in the selection tree.
 * It holds the node's selection, its expanded state and the derived costs and
 * display values.
 */
class SharedUnitViewModel(
    initialSelection: SelectionVO,
    private val gameSystem: GameSystem? = null
) : ViewModel() {
    // Store the selection as a StateFlow for NativeCoroutinesState compatibility
    private val _selection = MutableStateFlow(initialSelection)

    @NativeCoroutinesState
    val selectionState: StateFlow<SelectionVO> = _selection.asStateFlow()

    /**
     * Get the current selection value, synchronized with selectionState.
     * This is the primary way to access the selection data.
     */
    var selection: SelectionVO = initialSelection
        /**
         * Only updateSelection writes this, which keeps it equal to the value in _selection.
         */
        private set
    // Cost calculations, summed over the whole subtree
    val totalCost: Int
        get() = calculateTotalCost(selection, CostDisplay.Kind.Primary)

    val totalSecondaryCost: Int?
        get() {
            // Null when no game system was supplied or the system has no secondary cost.
            val gs = gameSystem ?: return null
            if (!gs.hasSecondaryCost()) return null
            val value = calculateTotalCost(selection, CostDisplay.Kind.Secondary)
            // A zero secondary total is reported as null, the same as having no secondary cost, so
            // the UI shows nothing rather than a zero.
            return if (value == 0) null else value
        }

    val primaryCostDisplay: String?
        get() = if (totalCost > 0) {
            CostDisplay.formatCost(totalCost, gameSystem, CostDisplay.Kind.Primary)
        } else {
            null
        }

    /**
     * Nodes start collapsed.
     */
    private val _isExpanded = MutableStateFlow(false)

    @NativeCoroutinesState
    val isExpanded: StateFlow<Boolean> = _isExpanded.asStateFlow()

    // Computed properties
    val hasChildren: Boolean
        get() {
            val children = selection.selections
            // A null list and an empty list both mean no children.
            return children != null && children.isNotEmpty()
        }

    val childCount: Int
        get() {
            val children = selection.selections
            return children?.size ?: 0
        }

    // Display properties
    val displayName: String
        get() = selection.name

    val customName: String?
        get() = selection.customName

    val customNotes: String?
        get() = selection.customNotes

    data class ChildSelectionInfo(val name: String, val cost: Int?, val type: String?)

    /**
     * Covers direct children only. Each cost comes from that child's own costs, not its subtree,
     * and may be null.
     */
    val childrenInfo: List<ChildSelectionInfo>
        get() = getChildren().map { child ->
            ChildSelectionInfo(
                name = child.name,
                cost = CostDisplay.findCostValue(child.costs, gameSystem, CostDisplay.Kind.Primary),
                type = child.type
            )
        }

    // Extract emoji tags from notes
    val noteTag: String?
        get() = EmojiTags.extractTag(customNotes)

    // Strip emoji tags from notes for display
    val notesText: String?
        get() = EmojiTags.stripTag(customNotes)

    // Selection item type (unit, upgrade, model, etc.)
    val unitType: String
        get() = selection.type

    // Check if this selection should show a detail preview button
    val canShowPreview: Boolean
        get() = canShowPreview(selection)

    // Check if this item should have its thumbnails suppressed because it's part of a thumbnail group
    val suppressThumbnail: Boolean
        get() = ThumbnailGroupConfig.shouldSuppressThumbnail(selection)

    /**
     * Toggle the expanded/collapsed state of this node.
     * When expanded, children are visible in the tree.
     */
    fun toggleExpanded() {
        _isExpanded.value = !_isExpanded.value
    }

    /**
     * Set the expanded state directly (useful for programmatic expansion).
     */
    fun setExpanded(expanded: Boolean) {
        _isExpanded.value = expanded
    }

    /**
     * Get all children of this selection for display in a group.
     */
    fun getChildren(): List<SelectionVO> = selection.selections ?: emptyList()

    /**
     * Update the selection data. Call this when the underlying data changes
     * (e.g., after an edit operation or data refresh).
     */
    fun updateSelection(newSelection: SelectionVO) {
        // The plain field is assigned before the flow emits, so collectors reading the computed
        // properties on emission already see the new selection. Skipping either assignment leaves
        // selection and selectionState out of step.
        selection = newSelection
        _selection.value = newSelection
    }

    /**
     * Sums this node's own costs plus every descendant's, depth first. For example, a unit costing
     * 100 with children costing 10 and 15, one of which has a 5-cost child, totals 130.
     */
    private fun calculateTotalCost(selection: SelectionVO, kind: CostDisplay.Kind): Int {
        var total = CostDisplay.sumCostValue(selection.costs, gameSystem, kind)

        selection.selections?.forEach { child ->
            total += calculateTotalCost(child, kind)
        }

        return total
    }

    companion object {
        /**
         * Check if this selection should show a preview/detail button.
         * Units and models always do. Upgrades do only if they contain
         * at least one model. Everything else does not.
         */
        fun canShowPreview(selection: SelectionVO): Boolean {
            // Units and models always have detail views
            if (selection.type == "unit" || selection.type == "model") return true

            // Upgrades do NOT have detail views for themselves,
            // BUT if an upgrade contains models, those models need
            // detail views accessible from the upgrade node
            if (selection.type == "upgrade") {
                // An upgrade with no child list counts as having no models.
                val hasModelChildren = selection.selections?.any { it.type == "model" } ?: false
                return hasModelChildren
            }

            // Any other type, including an unrecognised one, never shows a preview.
            return false
        }
    }
}
