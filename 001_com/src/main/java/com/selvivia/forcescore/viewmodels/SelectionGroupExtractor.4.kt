package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.SelectionEntryVO
import com.selvivia.bsparse.vo.SelectionVO
import com.selvivia.forcescore.helpers.ForcesLog
import com.selvivia.forcescore.utils.SelectionEntryClassifier

class SelectionGroupExtractor(private val classifier: SelectionEntryClassifier) {

  /**
   * Only the first selection matching any entry of a group is considered, so each group unwraps at
   * most one container.
   */
  fun unwrapCompositionContainers(
    selectionEntry: SelectionEntryVO?,
    selection: SelectionVO
  ): List<SelectionGroup> {
    val innerGroups = mutableListOf<SelectionGroup>()

    // A null entry yields an empty list rather than null.
    if (selectionEntry == null) return innerGroups

    for (group in selectionEntry.selectionEntryGroups ?: emptyList()) {
      // Skip groups whose entries are known and contain no composition container
      if (group.selectionEntries?.none { classifier.isCompositionContainerEntry(it) } == true) continue

      // Find the user's selection within this group's entries
      val selectedCompositionSel = selection.selections?.firstOrNull { sel ->
        group.selectionEntries?.any { entry -> sel.entryId.endsWith(entry.id) } == true
      } ?: continue

      // Find the matching entry for the selected selection
      val compositionEntry = group.selectionEntries?.firstOrNull { entry ->
        selectedCompositionSel.entryId?.endsWith(entry.id) == true
      } ?: continue

      // The first match may be an ordinary entry in a group that also holds containers, so skip
      // it.
      if (!classifier.isCompositionContainerEntry(compositionEntry)) continue

      ForcesLog.d(
        "  [COMPOSITION-CONTAINER] Unwrapping " +
            "'${compositionEntry.name}' (selId=${selectedCompositionSel.id})"
      )
      val inner = detectCompositionInnerGroups(selectedCompositionSel, compositionEntry)
      ForcesLog.d(
        "  [COMPOSITION-CONTAINER] Created ${inner.size} inner groups: ${inner.map { it.name }}"
      )
      // Inner groups from every group are kept in group order.
      innerGroups.addAll(inner)
    }
    return innerGroups
  }
}
