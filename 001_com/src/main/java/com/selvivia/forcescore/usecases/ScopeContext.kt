package com.selvivia.forcescore.usecases

import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.SelectionVO

/**
 * What a count condition sees when it is scoped to one unit: the unit, its force, and how many
 * selections in the unit's tree carry each category (keyword) name.
 */
data class ScopeContext(
    val unit: SelectionVO,
    val force: ForceVO?,
    val keywordCounts: Map<String, Int>
)
