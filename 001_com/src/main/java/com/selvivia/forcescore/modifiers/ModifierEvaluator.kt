package com.selvivia.forcescore.modifiers

private const val DEBUG_LOGGING = true

const val ANNOTATION_FIELD = "annotation"

/**
 * Exact, case-sensitive set membership.
 */
internal val AFFECTS_WALK_KEYWORDS: Set<String> = setOf("recursive", "forces", "group")
