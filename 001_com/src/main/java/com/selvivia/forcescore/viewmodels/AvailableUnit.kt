/*
 * Pairs a unit's entry link and selection entry with its category name, while resolved costs,
 * current count and maximum limit stay null unless supplied.
 */
package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.CostVO
import com.selvivia.bsparse.vo.EntryLinkVO
import com.selvivia.bsparse.vo.SelectionEntryVO
import java.util.ArrayList

data class AvailableUnit(
    val entryLink: EntryLinkVO,
    val selectionEntry: SelectionEntryVO,
    val categoryName: String,
    val resolvedCosts: ArrayList<CostVO>? = null,
    val currentCount: Int? = null,
    val maxLimit: Int? = null
)
