package com.selvivia.forcescore.viewmodels

/**
 * Holds the result type of group detection; addedGroupIds defaults to empty when callers omit it.
 */
object SelectionGroupExtractor {

    /**
     * Groups detected from the selection entries.
     * @param groups The list of SelectionGroups found.
     * @param handledEntryIds The set of entry IDs that were placed into groups.
     * @param addedGroupIds Group IDs already added during detection.
     */
    data class DetectedGroups(
        val groups: List<SelectionGroup>,
        val handledEntryIds: Set<String>,
        val addedGroupIds: Set<String> = emptySet()
    )
}
