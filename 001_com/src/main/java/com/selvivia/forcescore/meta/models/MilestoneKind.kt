package com.selvivia.forcescore.meta.models

/**
 * The closed set of milestone kinds (lowercase string values on the wire). [UNKNOWN] is a
 * defensive fallback so an unrecognised kind decodes instead of throwing.
 */
enum class MilestoneKind {
    BALANCE,
    ERRATA,
    EDITION,
    RELEASE,
    MARKETING,
    UNKNOWN;

    companion object {
        /**
         * Matching is exact and case-sensitive, so "Balance" or " balance" falls to UNKNOWN rather
         * than throwing.
         */
        fun from(raw: String): MilestoneKind = when (raw) {
            "balance" -> BALANCE
            "errata" -> ERRATA
            "edition" -> EDITION
            "release" -> RELEASE
            "marketing" -> MARKETING
            else -> UNKNOWN
        }
    }
}
