package com.selvivia.forcescore.validation

/**
 * Where a validation issue applies: the whole roster, one force, one selection, or one category
 * (optionally within a force).
 */
sealed class ValidationScope {
    object Roster : ValidationScope()

    data class Force(val forceId: String, val forceName: String) : ValidationScope()

    data class Selection(
        val selectionId: String,
        val selectionName: String,
        val forceId: String?
    ) : ValidationScope()

    data class Category(
        val categoryId: String,
        val categoryName: String,
        val forceId: String?
    ) : ValidationScope()
}
