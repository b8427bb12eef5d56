package com.selvivia.forcescore.evaluation

import com.selvivia.bsparse.vo.CategoryLinkVO

/**
 * Result of evaluating a selection entry's modifiers.
 * Contains computed runtime state: hidden flag, added categories, constraint modifications.
 */
data class SelectionEntryEvaluationResult(
    val computedHidden: Boolean,
    val addedCategories: List<CategoryLinkVO>,
    val constraintModifications: Map<String, String>, // constraint ID -> new value
    val setPrimaryCategory: String? // New primary category ID if set by modifier
)
