package com.selvivia.forcescore.utils

/**
 * Set membership is exact, so spelling and case must match.
 */
internal val constructionKeywordScopes = setOf(
    "self",
    "parent",
    "ancestor",
    "force",
    "roster",
    "root-entry",
    "primary-catalogue",
    "upgrade",
    "unit",
    "model",
    "model-or-unit",
    "game",
    "primary-category",
    "current-entry",
    "any"
)
