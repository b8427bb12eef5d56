package com.selvivia.forcescore.usecases

/**
 * Every scope in this set also appears in KEYWORD_SCOPES below.
 */
private val COST_TOTAL_SCOPES = setOf("root-entry", "unit", "model", "model-or-unit")

private val KEYWORD_SCOPES = setOf(
    "self", "parent", "ancestor", "force", "roster", "root-entry",
    "primary-catalogue", "upgrade", "unit", "model", "model-or-unit",
    "game", "primary-category", "current-entry", "any"
)
