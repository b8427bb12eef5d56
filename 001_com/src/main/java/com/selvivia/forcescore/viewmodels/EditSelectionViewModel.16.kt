package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.rickclephas.kmp.observableviewmodel.ViewModel

/**
 * Edits the selection tree rooted at [selection]. Public structural edits run through
 * [reconciled] and stamp the document dirty with [markDirty].
 */
open class EditSelectionViewModel(): ViewModel() {
    private var selection: SelectionVO

    /**
     * Splits a pooled model group into single-model sibling entries. The donor keeps one model;
     * each clone gets a fresh id and its per-model share of the donor's number and costs.
     */
    fun splitModelGroup(selectionId: String) = reconciled { splitModelGroupUnreconciled(selectionId) }

    private fun splitModelGroupUnreconciled(selectionId: String) {
        // The document is marked dirty before any lookup, so it stays dirty even when the method
        // returns early.
        markDirty()
        val donor = findSelectionById(selection, selectionId) ?: run {
            ForcesLog.d("  ERROR: splitModelGroup — selection $selectionId not found")
            return
        }
        val parent = parentOf(selection, donor.id) ?: run {
            ForcesLog.d("  ERROR: splitModelGroup — no parent for $selectionId")
            return
        }
        // A number that doesn't parse counts as one model, so nothing is split.
        val total = donor.number.toIntOrNull() ?: 1
        if (total <= 1) return  // not pooled — nothing to split

        // New units are models 2..N; the donor keeps model 1.
        val clones = (2..total).map { cloneSelectionTreeForSplit(donor, total) }
        if (parent.selections == null) parent.selections = ArrayList()
        // The +1 inserts the clones directly after the donor, keeping them next to it in the
        // parent's list.
        val at = parent.selections!!.indexOfFirst { it.id == donor.id } + 1
        parent.selections!!.addAll(at, clones)

        // The donor is reset only after cloning, so the clones are scaled from its pooled number
        // and costs.
        ForcesLog.d("  Split '${donor.name}': $total pooled -> 1 + ${clones.size} sibling(s)")
        // Reset the donor to a single model.
        updateModelGroupCount(donor.id, 1, null)
    }

    /**
     * Deep-clones [source] for a split: fresh id, and number and costs scaled to one model's
     * share of [sourceModelCount]. Recursive, so child selections are cloned alongside it.
     */
    private fun cloneSelectionTreeForSplit(source: SelectionVO, sourceModelCount: Int): SelectionVO {
        val n = source.number.toIntOrNull() ?: 1
        // A merged model's number is a multiple of the units sharing it; when that doesn't divide
        // evenly (defensive), keep the number rather than corrupt it.
        val share = if (sourceModelCount > 0 && n % sourceModelCount == 0) n / sourceModelCount else n
        // For example, n = 6 with a model count of 3 gives share 2 and factor 2/6, so costs drop
        // to a third. If the division isn't exact, share equals n and costs are kept.
        val factor = if (share != n && n != 0) share.toDouble() / n.toDouble() else 1.0
        // Each call makes its own generateId() call, so every clone and cloned child gets a
        // distinct id.
        return source.copy(
            id = generateId(),
            number = share.toString(),
            costs = if (share != n) scaledCosts(source.costs, factor) else source.costs,
            // Children are split by the same model count.
            selections = source.selections
                ?.map { cloneSelectionTreeForSplit(it, sourceModelCount) }
                ?.let { ArrayList(it) },
        )
    }

    /**
     * Merges the model group [selectionId] of [container] into the first other model group:
     * its selection is removed from its parent and its count is added to the survivor's.
     */
    private fun mergeFixedCountModelGroup(container: SelectionGroup, selectionId: String) {
        val source = container.modelGroupSelections
            .find { it.selectionId == selectionId } ?: return
        // Merge into the first sibling other than `source`.
        val target = container.modelGroupSelections
            .find { it.selectionId != selectionId } ?: return

        val movingSelection = findSelectionById(selection, selectionId) ?: return
        val sourceParent = parentOf(selection, movingSelection.id) ?: return

        // Remove the moving selection from its parent, and grow the target's count.
        sourceParent.selections = ArrayList((sourceParent.selections ?: emptyList())
            .filter { it.id != movingSelection.id })
        ForcesLog.d("  Merged '${movingSelection.name}' (${source.count}) into ${target.selectionId}")
        // For example, a target count of 2 plus a source count of 3 sets the target to 5.
        updateModelGroupCount(target.selectionId, target.count + source.count, null)
    }

    /**
     * Removes the model group whose id is [selectionId].
     */
    fun removeModelGroup(selectionId: String) = reconciled { removeModelGroupUnreconciled(selectionId) }
}
