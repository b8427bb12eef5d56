package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.SelectionVO

/**
 * Check if this selection is definitively filed under a different sibling group.
 * Returns false if there is no attribution, if the path already contains this group,
 * or if no segment names another sibling group.
 *
 * Uses entryGroupId (the selectionEntryGroup attribution) rather than
 * catalogueHierarchy (category membership) to determine which selection
 * group a selection belongs to.
 */
fun SelectionVO.isFiledUnderSiblingGroup(
    groupId: String,
    siblingGroupIds: Set<String>
): Boolean {
    // Empty segments from leading, trailing or doubled "::" are dropped; a null entryGroupId gives
    // false.
    val segments = entryGroupId
        ?.split("::")
        ?.filter { it.isNotEmpty() }
        ?: return false  // No attribution data

    // Filed under this group itself
    if (groupId in segments) return false

    // With groupId "c" and siblings {"b"}, path "a::b" gives true.
    return segments.any { it != groupId && it in siblingGroupIds }
}
